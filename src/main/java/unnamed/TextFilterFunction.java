/*
 * Maps an IntRange to that slice of the captured text with both ends inclusive: for text "hello"
 * and range 1..3 it returns "ell".
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class TextFilterFunction extends Lambda implements Function1 {
  public final CharSequence text;

  public TextFilterFunction(CharSequence text) {
    super(1);
    this.text = text;
  }

  @Override
  public Object invoke(Object item) {
    IntRange range = (IntRange) item;
    return StringsKt.substring(text, range);
  }
}
