/*
 * Yields integers from first toward last in jumps of step, last included, as a Kotlin primitive
 * int iterator.
 */
package unnamed;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    public final int step;
    public int next;
    public final int end;
    public boolean hasMore;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean z = false;
        // The range is empty when the step points away from last. For example, (5, 1, 1) yields
        // nothing, while (1, 5, 2) yields 1, 3 and 5.
        if (this.step > 0 ? first <= last : first >= last) {
            z = true;
        }
        this.hasMore = z;
        // For an empty range, next starts at end with hasMore false, so the first nextInt call
        // throws NoSuchElementException.
        this.next = this.hasMore ? first : this.end;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // end is matched exactly, so last must equal first plus a whole number of steps. Reaching
        // end returns it and clears hasMore.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.next = value + this.step;
        }
        return value;
    }
}
