/*
 * An inclusive integer range with step 1 that compares by value. All empty ranges are equal to
 * each other and hash to -1, and non-empty ranges are equal when their first and last values
 * match. The shared empty instance is (1, 0), returned by the nested a object.
 */
package unnamed;

import kotlin.ranges.IntProgression;

public final class eu extends IntProgression implements SortableItem<Integer> {

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof eu)) {
            return false;
        }

        if (isEmpty() && ((eu) other).isEmpty()) {
            return true;
        }

        return (getFirst() == ((eu) other).getFirst()) && (getLast() == ((eu) other).getLast());
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // For 2..5 the hash is 31 * 2 + 5 = 67.
        return 31 * getFirst() + getLast();
    }

    @Override
    public boolean isEmpty() {
        return (getFirst() > getLast());
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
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
    public static final eu f = new eu(1, 0);
}
