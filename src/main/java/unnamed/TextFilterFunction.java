package unnamed;

public final class TextFilterFunction extends LambdaBase implements Mapper {
  public final CharSequence text;

  public TextFilterFunction(CharSequence text) {
    super(1);
    this.text = text;
  }

  /**
   * The range's end is inclusive, so 0..2 yields the first three characters of text.
   */
  @Override
  public Object apply(Object item) {
    IntRange range = (IntRange) item;
    return StringsKt.substring(text, range);
  }
}
