/*
 * Provides seven shared two-argument actions that write one String into a VpnProfile, with the
 * setter chosen by the kind fixed at construction. accept casts the value, skips the call when the
 * target is not a VpnProfile, and otherwise hands the value, null included, to the matching
 * setter. Kinds 0 to 4 use numbered string options, kind 5 uses setUsername and kind 6 uses
 * setPassword.
 */
package unnamed;

public final class SetterOperation<T> implements Action2 {
    /**
     * KIND_TEXT_n carries opType n; for example, KIND_TEXT_2 calls setStringOption50190 and
     * KIND_TEXT_6 calls setPassword.
     */
    public static final SetterOperation KIND_TEXT_0 = new SetterOperation(0);
    public static final SetterOperation KIND_TEXT_1 = new SetterOperation(1);
    public static final SetterOperation KIND_TEXT_2 = new SetterOperation(2);
    public static final SetterOperation KIND_TEXT_3 = new SetterOperation(3);
    public static final SetterOperation KIND_TEXT_4 = new SetterOperation(4);
    public static final SetterOperation KIND_TEXT_5 = new SetterOperation(5);
    public static final SetterOperation KIND_TEXT_6 = new SetterOperation(6);
    public final int opType;

    public SetterOperation(int kind) { opType = kind; }

    @Override
    public final void accept(Object o, Object o1) {
        // The String cast runs before the target check, so a non-String value throws
        // ClassCastException even for a non-VpnProfile target.
        switch(opType) {
            case 0:
                String value2 = (String)o1;
                VpnProfile profile2 = (VpnProfile)(!(o instanceof VpnProfile) ? null : o);
                if(profile2 != null) {
                    profile2.setStringOption30100(value2);
                }

                return;
            case 1:
                String value1 = (String)o1;
                VpnProfile tar1 = (VpnProfile)(!(o instanceof VpnProfile) ? null : o);
                if(tar1 != null) {
                    tar1.setStringOption30110(value1);
                }

                return;
            case 2:
                String value4 = (String)o1;
                VpnProfile tar4 = (VpnProfile)(!(o instanceof VpnProfile) ? null : o);
                if(tar4 != null) {
                    tar4.setStringOption50190(value4);
                }

                return;
            case 3:
                String value = (String)o1;
                VpnProfile tar = (VpnProfile)(!(o instanceof VpnProfile) ? null : o);
                if(tar != null) {
                    tar.setStringOption50200(value);
                }

                return;
            case 4:
                String value5 = (String)o1;
                VpnProfile tar5 = (VpnProfile)(!(o instanceof VpnProfile) ? null : o);
                if(tar5 != null) {
                    tar5.setStringOption50210(value5);
                }

                return;
            case 5:
                String value7 = (String)o1;
                VpnProfile tar7 = (VpnProfile)(!(o instanceof VpnProfile) ? null : o);
                if(tar7 != null) {
                    tar7.setUsername(value7);
                }

                return;
            case 6:
                String value6 = (String)o1;
                VpnProfile tar6 = (VpnProfile)(!(o instanceof VpnProfile) ? null : o);
                if(tar6 != null) {
                    tar6.setPassword(value6);
                }

                return;
            default:
                // Any kind outside 0 to 6 throws a NullPointerException through throw null.
                throw null;
        }
    }
}
