/*
 * Each iterator call on keySet gives a fresh ArrayIterator over the subclass's storage, which
 * reads entries by index and deletes through colRemoveAt.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Views over an array-backed container. Subclasses expose the container's size, its entries by
 * index and removal by index; the key set view iterates them in index order.
 */
public abstract class MapCollections<K, V> {
    public KeySet keySet;

    protected abstract int colGetSize();

    protected abstract Object colGetEntry(int index);

    protected abstract void colRemoveAt(int index);

    public final class KeySet {
        public Iterator<K> iterator() {
            return new ArrayIterator();
        }
    }

    // Walks the entries by index; remove() deletes the entry last returned by next().
    final class ArrayIterator implements Iterator<K> {
        /**
         * Read once when the iterator is made; only removals through this iterator keep it
         * current.
         */
        private int size = colGetSize();
        private int index;
        private boolean canRemove;

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @SuppressWarnings("unchecked")
        @Override
        public K next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object entry = colGetEntry(index);
            index++;
            canRemove = true;
            return (K) entry;
        }

        @Override
        public void remove() {
            if (!canRemove) {
                throw new IllegalStateException();
            }
            // Stepping back lets the entry that slides into the freed slot come next: with three
            // entries, after next returned index 1, remove deletes index 1 and the former index 2
            // is read at index 1.
            index--;
            size--;
            canRemove = false;
            colRemoveAt(index);
        }
    }
}
