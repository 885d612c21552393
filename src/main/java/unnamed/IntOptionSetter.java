/*
 * Provides nine shared two-argument actions that each write one String into a BaseConnection
 * target. The kind is fixed when the instance is built, and accept switches on it. Kinds 0 to 5, 7
 * and 8 each use their own int key in the target's OptionMap view, and kind 6 calls setStringValue
 * instead. A first argument that is not a BaseConnection makes every kind do nothing.
 */
package unnamed;

// Stores a string option under a fixed int key, or removes it when the value is null
public final class IntOptionSetter<T> implements Action2 {
    /**
     * KEY_n carries opType n. For example, KEY_3 writes under 10310, KEY_7 writes under 10210, and
     * KEY_6 goes to setStringValue rather than to a key.
     */
    public static final IntOptionSetter KEY_0 = new IntOptionSetter(0);
    public static final IntOptionSetter KEY_1 = new IntOptionSetter(1);
    public static final IntOptionSetter KEY_2 = new IntOptionSetter(2);
    public static final IntOptionSetter KEY_3 = new IntOptionSetter(3);
    public static final IntOptionSetter KEY_4 = new IntOptionSetter(4);
    public static final IntOptionSetter KEY_5 = new IntOptionSetter(5);
    public static final IntOptionSetter KEY_6 = new IntOptionSetter(6);
    public static final IntOptionSetter KEY_7 = new IntOptionSetter(7);
    public static final IntOptionSetter KEY_8 = new IntOptionSetter(8);
    /**
     * Selects the case in accept, and it never changes after construction, so one instance always
     * performs the same write.
     */
    public final int opType;

    /**
     * There is no range check here, so a kind outside 0 to 8 is only rejected when accept runs.
     */
    public IntOptionSetter(int kind) { opType = kind; }

    @Override
    public final void accept(Object o, Object o1) {

        // Every case casts the second argument to String before looking at the target, so a
        // non-String value throws ClassCastException even when the target is not a BaseConnection,
        // while null passes the cast.
        switch (opType) {
            case 0:
                String value = (String) o1;
                // The instanceof test turns any other target, null included, into null, so the
                // write is skipped silently; the result is held through OptionMap, which
                // BaseConnection must implement or extend for this to compile.
                OptionMap options = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options != null) {
                    // A null value removes key 10250 instead of storing null, so callers clear an
                    // option by passing null.
                    if (value == null) {
                        options.remove(10250);
                    } else {
                        options.putString(10250, value);
                    }
                }

                return;
            case 1:
                String value1 = (String) o1;
                OptionMap options1 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options1 != null) {
                    if (value1 == null) {
                        options1.remove(10270);
                    } else {
                        options1.putString(10270, value1);
                    }
                }

                return;
            case 2:
                String value2 = (String) o1;
                OptionMap options2 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options2 != null) {
                    if (value2 == null) {
                        options2.remove(10280);
                    } else {
                        options2.putString(10280, value2);
                    }
                }

                return;
            case 3:
                String value3 = (String) o1;
                OptionMap options3 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options3 != null) {
                    if (value3 == null) {
                        options3.remove(10310);
                    } else {
                        options3.putString(10310, value3);
                    }
                }

                return;
            case 4:
                String value4 = (String) o1;
                OptionMap options4 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options4 != null) {
                    if (value4 == null) {
                        options4.remove(10320);
                    } else {
                        options4.putString(10320, value4);
                    }
                }

                return;
            case 5:
                String value5 = (String) o1;
                OptionMap options5 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options5 != null) {
                    if (value5 == null) {
                        options5.remove(10370);
                    } else {
                        options5.putString(10370, value5);
                    }
                }

                return;
            case 6:
                String value6 = (String) o1;
                // Kind 6 needs the BaseConnection type itself for setStringValue and forwards null
                // unchanged rather than removing anything.
                BaseConnection options6 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options6 != null) {
                    options6.setStringValue(value6);
                }

                return;
            case 7:
                String value7 = (String) o1;
                OptionMap options7 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options7 != null) {
                    if (value7 == null) {
                        options7.remove(10210);
                    } else {
                        options7.putString(10210, value7);
                    }
                }

                return;
            case 8:
                String value8 = (String) o1;
                OptionMap options8 = (BaseConnection) (!(o instanceof BaseConnection) ? null : o);
                if (options8 != null) {
                    if (value8 == null) {
                        options8.remove(10240);
                    } else {
                        options8.putString(10240, value8);
                    }
                }

                return;
            default:
                // throw null raises a NullPointerException, so a kind with no case fails on first
                // use instead of quietly doing nothing.
                throw null;
        }
    }
}
