package unnamed;

/**
 * Inclusive range b..c with step 1. It is empty when b is greater than c.
 */
public final class eu extends cu implements SortableItem<Integer> {

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof eu)) {
            return false;
        }

        // All empty ranges are equal and hash to -1, whatever their bounds.
        if (isEmpty() && ((eu) other).isEmpty()) {
            return true;
        }

        return (b == ((eu) other).b) && (c == ((eu) other).c);
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return 31 * b + c;
    }

    @Override
    public boolean isEmpty() {
        return (b > c);
    }

    @Override
    public String toString() {
        return b + ".." + c;
    }

    public eu(final int start, final int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final class a {
        public final eu a() {
            return eu.f;
        }

        private a() {
        }

    }

    public static final eu.a g = new eu.a();
    /**
     * 1..0 is empty, and a.a() returns this shared instance.
     */
    public static final eu f = new eu(1, 0);
}
