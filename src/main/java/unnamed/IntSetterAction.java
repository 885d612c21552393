/*
 * Writes an Integer into one of three int options of a VpnProfile, the option chosen by kind; the
 * three shared instances cover kinds 0, 1 and 2. A target that is not a VpnProfile is ignored.
 */
package unnamed;

public final class IntSetterAction<T> implements Action2 {
    public static final IntSetterAction PRIMARY;
    public static final IntSetterAction SECONDARY;
    public static final IntSetterAction TERTIARY;
    /**
     * 0 selects setIntOption50310, 1 setIntOption50320 and 2 setIntOption30050.
     */
    public final int kind;

    @Override
    public final void accept(Object object, Object val) {
        Integer n;
        VpnProfile profile;
        switch (kind) {
            case 2:
                // A non-Integer value fails this cast with a ClassCastException; null passes
                // through to the setter.
                n = (Integer) val;
                profile = object instanceof VpnProfile ? (VpnProfile) object : null;
                if (profile != null) {
                    profile.setIntOption30050(n);
                }
                return;

            case 1:
                n = (Integer) val;
                profile = object instanceof VpnProfile ? (VpnProfile) object : null;
                if (profile != null) {
                    profile.setIntOption50320(n);
                }
                return;

            case 0:
                n = (Integer) val;
                profile = object instanceof VpnProfile ? (VpnProfile) object : null;
                if (profile != null) {
                    profile.setIntOption50310(n);
                }
                return;

            default:
                // Any kind outside 0 to 2, possible through the public constructor, throws a
                // NullPointerException here.
                throw null;
        }
    }

    public IntSetterAction(int v) {
        kind = v;
    }

    static {
        PRIMARY = new IntSetterAction<>(0);
        SECONDARY = new IntSetterAction<>(1);
        TERTIARY = new IntSetterAction<>(2);
    }
}
