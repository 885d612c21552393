/*
 * One static test that treats two nulls as equal and never calls equals on a null receiver.
 */
package unnamed;

/**
 * Null-safe equality, as the generated data classes compare their fields.
 */
public final class Equality {

    private Equality() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
