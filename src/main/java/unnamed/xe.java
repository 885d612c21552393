/*
 * Raw SQL query for the AndroidX SQLite API, holding the statement text and an optional argument
 * array. bindTo maps each argument by its runtime type. Null gives bindNull and byte[] gives
 * bindBlob. Float and Double give bindDouble, and Long, Integer, Short, Byte and Boolean give
 * bindLong. String gives bindString, and any other type throws. The only constructor leaves the
 * argument array null, so bindTo binds nothing and getArgCount returns 0.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public final class xe implements SupportSQLiteQuery
{
    public final Object[] c;
    public final String b;
    
    /**
     * Arguments are null here, so the query must carry no placeholders needing values.
     */
    public xe(final String sql) {
        this.b = sql;
        this.c = null;
    }
    
    @Override
    public void bindTo(final SupportSQLiteProgram program) {
        final Object[] bindArgs = this.c;
        if (bindArgs != null) {
            // Positions are bound in array order, so argument i fills placeholder i + 1.
            for (int length = bindArgs.length, i = 0; i < length; ++i) {
                final Object o = bindArgs[i];
                // bind indices are 1-based
                final int index = i + 1;
                if (o == null) {
                    program.bindNull(index);
                }
                else {
                    if (o instanceof byte[]) {
                        program.bindBlob(index, (byte[])o);
                    }
                    else {
                        double doubleValue;
                        if (o instanceof Float) {
                            // A Float is widened to double here and bound after the else branch,
                            // at the shared bindDouble call.
                            final double floatValue = (double)(float)o;
                            doubleValue = floatValue;
                        }
                        else {
                            if (o instanceof Double) {
                                program.bindDouble(index, (double)o);
                                // continue skips the shared bindDouble below, since this value is
                                // already bound.
                                continue;
                            }
                            long longValue = 0L;
                            // Integral types and Boolean break out of this labeled block into the
                            // single bindLong call below; String binds itself and continues.
                            resolved: {
                                if (o instanceof Long) {
                                    final long fromLong = (long)o;
                                    longValue = fromLong;
                                }
                                else if (o instanceof Integer) {
                                    final long fromInt = (int)o;
                                    longValue = fromInt;
                                }
                                else if (o instanceof Short) {
                                    final long fromShort = (short)o;
                                    longValue = fromShort;
                                }
                                else {
                                    if (o instanceof Byte) {
                                        final long fromByte = (byte)o;
                                        longValue = fromByte;
                                        break resolved;
                                    }
                                    if (o instanceof String) {
                                        program.bindString(index, (String)o);
                                        continue;
                                    }
                                    if (o instanceof Boolean) {
                                        // true binds as 1 and false as 0.
                                        final long fromBoolean = (boolean)o ? 1 : 0;
                                        longValue = fromBoolean;
                                        break resolved;
                                    }
                                    // For example, a Character as the third argument throws with
                                    // index 3, and binding stops there.
                                    throw new IllegalArgumentException("Cannot bind " + o + " at index " + index + " Supported types: null, byte[], float, double, long, int, short, byte, string");
                                }
                            }
                            // For example, an Integer 7 as the first argument becomes bindLong(1,
                            // 7).
                            program.bindLong(index, longValue);
                            continue;
                        }
                        program.bindDouble(index, doubleValue);
                    }
                }
            }
        }
    }
    
    @Override
    public String getSql() {
        return this.b;
    }

    @Override
    public int getArgCount() {
        // Matches the number of values bindTo would bind.
        return this.c == null ? 0 : this.c.length;
    }
}
