/*
 * Passes each line of a Reader to a callback in order, then closes the reader whether the loop
 * ends normally or by an exception.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.Reader;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class ReaderLinesKt {
    public static final void forEachLine(Reader reader, Function1<? super String, Unit> action) {
        // A reader that is already buffered is used as is. Any other reader is wrapped with an
        // 8192-char buffer, and closing the wrapper closes the given reader too.
        BufferedReader r = (reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader(reader, 8192));
        Closeable closeable = (Closeable)r;
        Throwable cause = (Throwable)null;

        try {
            BufferedReader it = (BufferedReader)closeable;
            Sequence lines = TextStreamsKt.lineSequence(it);
            // The line sequence may be iterated only once
            Iterator iterator = SequencesKt.constrainOnce(lines).iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                ((Function1) action).invoke(element);
            }
        } catch (Throwable e) {
            // Keeping the exception lets closeFinally attach a failure from close to it as
            // suppressed instead of replacing it.
            cause = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(closeable, cause);
        }

    }
}
