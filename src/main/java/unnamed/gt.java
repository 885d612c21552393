/*
 * Walks an array from index 0 in order, giving one element per next call and refusing removal.
 */
package unnamed;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over an array.
 */
public final class gt<T> implements Iterator<T>, KMappedMarker {
    public gt(T[] array) {
        this.array = array;
    }

    public final T[] array;
    public int index = 0;

    @Override
    public boolean hasNext() {
        return index < array.length;
    }

    @Override
    public T next() {
        try {
            return array[index++];
        } catch (ArrayIndexOutOfBoundsException e) {
            // Undoes the increment from the failed read, so the index stays at array.length and
            // hasNext keeps returning false.
            index--;
            throw new NoSuchElementException(e.getMessage());
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
