/*
 * Passes an Integer to one of eight single-letter methods of a BaseConnection, chosen by the kind
 * fixed at construction. The shared constants cover kinds 0 to 7, and each can be handed over
 * wherever an Action2 taking a target and a value is expected.
 */
package unnamed;

public final class IntegerSetter<T> implements Action2 {

    public final int kind;

    public IntegerSetter(int kind) {
        this.kind = kind;
    }

    /**
     * Kinds map to calls in accept: SET_K calls k, SET_I i, SET_J j, SET_H h, SET_L l, SET_A a,
     * SET_C c and SET_F f.
     */
    public static final IntegerSetter SET_K = new IntegerSetter(0);
    public static final IntegerSetter SET_I = new IntegerSetter(1);
    public static final IntegerSetter SET_J = new IntegerSetter(2);
    public static final IntegerSetter SET_H = new IntegerSetter(3);
    public static final IntegerSetter SET_L = new IntegerSetter(4);
    public static final IntegerSetter SET_A = new IntegerSetter(5);
    public static final IntegerSetter SET_C = new IntegerSetter(6);
    public static final IntegerSetter SET_F = new IntegerSetter(7);

    @Override
    public final void accept(Object target, Object value) {

        Integer v;
        BaseConnection n;

        switch (kind) {

            case 0:
                // The value is cast before the target is checked, so a non-Integer value throws
                // ClassCastException even for a foreign target; a target that is not a
                // BaseConnection, null included, is ignored.
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.k(v);
                return;

            case 1:
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.i(v);
                return;

            case 2:
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.j(v);
                return;

            case 3:
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.h(v);
                return;

            case 4:
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.l(v);
                return;

            case 5:
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.a(v);
                return;

            case 6:
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.c(v);
                return;
                
            case 7:
                v = (Integer)value;
                n = null;
                if (target instanceof BaseConnection) n = (BaseConnection) target;
                if (n != null) n.f(v);
                return;
        }

        // Reached only for a kind outside 0 to 7, where throw null raises NullPointerException.
        throw null;
    }
}
