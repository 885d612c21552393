/*
 * One class stands in for nine two-argument actions. Each is a shared static instance with a kind
 * number from 0 to 8. accept casts the value to Boolean and, if the option object is a VpnProfile,
 * hands it to one boolean setter chosen by kind. A null option, or an option of any other type, is
 * skipped without error. A kind outside 0..8 makes accept throw.
 */
package unnamed;

public final class FlagSetter<T> implements Action2 {
    /**
     * One shared instance for each kind from 0 through 8, in that order.
     */
    public static final FlagSetter firstSetter = new FlagSetter(0);
    public static final FlagSetter secondSetter = new FlagSetter(1);
    public static final FlagSetter thirdSetter = new FlagSetter(2);
    public static final FlagSetter fourthSetter = new FlagSetter(3);
    public static final FlagSetter fifthSetter = new FlagSetter(4);
    public static final FlagSetter sixthSetter = new FlagSetter(5);
    public static final FlagSetter seventhSetter = new FlagSetter(6);
    public static final FlagSetter eighthSetter = new FlagSetter(7);
    public static final FlagSetter ninthSetter = new FlagSetter(8);
    /**
     * Selects the branch in accept. Any value outside 0..8 reaches default, where throw null
     * raises a NullPointerException.
     */
    public final int kind;

    @Override
    public final void accept(Object option, Object value) {
        switch (kind) {
            case 0: {
                // The cast throws ClassCastException if value is not a Boolean. A null value
                // passes through to the setter unchanged.
                Boolean boolValue = (Boolean) value;
                // A null option, or one that is not a VpnProfile, becomes null here. The branch
                // then does nothing instead of failing on a cast.
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption20010(boolValue);
                    break;
                }
                break;
            }
            case 1: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption50180(boolValue);
                    break;
                }
                break;
            }
            case 2: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption30200(boolValue);
                    break;
                }
                break;
            }
            case 3: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption30210(boolValue);
                    break;
                }
                break;
            }
            case 4: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption30220(boolValue);
                    break;
                }
                break;
            }
            case 5: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption30230(boolValue);
                    break;
                }
                break;
            }
            case 6: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption50100(boolValue);
                    break;
                }
                break;
            }
            case 7: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption50180(boolValue);
                    break;
                }
                break;
            }
            case 8: {
                Boolean boolValue = (Boolean) value;
                VpnProfile settings = (VpnProfile) (!(option instanceof VpnProfile) ? null : option);
                if (settings != null) {
                    settings.setBoolOption50330(boolValue);
                    break;
                }
                break;
            }
            default:
                throw null;
        }
    }

    public FlagSetter(int kind) {
        this.kind = kind;
    }
}
