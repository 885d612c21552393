package unnamed;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.Reader;
import java.util.Iterator;

public final class ReaderLinesKt {
    public static final void forEachLine(Reader reader, et<? super String, rs> action) {
        // An existing BufferedReader is used as is; any other reader is wrapped with an 8192-char
        // buffer.
        BufferedReader r = (reader instanceof BufferedReader ? (BufferedReader)reader : new BufferedReader(reader, 8192));
        Closeable closeable = (Closeable)r;
        Throwable cause = (Throwable)null;

        try {
            BufferedReader it = (BufferedReader)closeable;
            nu lines = new at(it);
            // The line sequence may be iterated only once
            Iterator iterator = (!(lines instanceof mu) ? new mu<>(lines) : lines).iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                ((et) action).a(element);
            }
        } catch (Throwable e) {
            // The failure is kept as cause for the closing step, then rethrown unchanged.
            cause = e;
            throw e;
        } finally {
            c2.a(closeable, cause);
        }

    }
}
