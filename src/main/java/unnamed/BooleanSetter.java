/*
 * Writes a Boolean into one of six boolean options of a VpnProfile, with the option picked by the
 * kind fixed at construction. The shared constants cover kinds 0 to 5, and each can be passed
 * wherever an Action2 taking a target and a value is expected.
 */
package unnamed;

public final class BooleanSetter<T> implements Action2 {

    public final int kind;

    public BooleanSetter(int kind) {
        this.kind = kind;
    }

    /**
     * Kinds map to setters in accept: SET_J calls setBoolOption20010, SET_D 50300, SET_V 50170,
     * SET_M 50100, SET_U 50180 and SET_A 50330.
     */
    public static final BooleanSetter SET_J = new BooleanSetter(0);
    public static final BooleanSetter SET_D = new BooleanSetter(1);
    public static final BooleanSetter SET_V = new BooleanSetter(2);
    public static final BooleanSetter SET_M = new BooleanSetter(3);
    public static final BooleanSetter SET_U = new BooleanSetter(4);
    public static final BooleanSetter SET_A = new BooleanSetter(5);

    @Override
    public final void accept(Object target, Object value) {

        VpnProfile n;
        Boolean v;

        switch (kind) {

            case 0:
                // The cast happens before the target check, so a non-Boolean value throws
                // ClassCastException even when the target is not a VpnProfile; a target of any
                // other type, null included, is ignored.
                v = (Boolean)value;
                n = null;
                if (target instanceof VpnProfile) n = (VpnProfile) target;
                if (n != null) n.setBoolOption20010(v);
                return;

            case 1:
                v = (Boolean)value;
                n = null;
                if (target instanceof VpnProfile) n = (VpnProfile) target;
                if (n != null) n.setBoolOption50300(v);
                return;

            case 2:
                v = (Boolean)value;
                n = null;
                if (target instanceof VpnProfile) n = (VpnProfile) target;
                if (n != null) n.setBoolOption50170(v);
                return;

            case 3:
                v = (Boolean)value;
                n = null;
                if (target instanceof VpnProfile) n = (VpnProfile) target;
                if (n != null) n.setBoolOption50100(v);
                return;

            case 4:
                v = (Boolean)value;
                n = null;
                if (target instanceof VpnProfile) n = (VpnProfile) target;
                if (n != null) n.setBoolOption50180(v);
                return;

            case 5:
                v = (Boolean)value;
                n = null;
                if (target instanceof VpnProfile) n = (VpnProfile) target;
                if (n != null) n.setBoolOption50330(v);
                return;
        }

        // Reached only for a kind outside 0 to 5, where throw null raises NullPointerException.
        throw null;
    }
}
