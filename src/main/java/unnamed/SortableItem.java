/*
 * Memberless marker type whose parameter must be self-comparable.
 */
package unnamed;

public interface SortableItem<T extends Comparable<? super T>> {
}
