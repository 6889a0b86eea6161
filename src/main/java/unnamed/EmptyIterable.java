/*
 * A for-each over it runs zero times, sharing one stateless iterator.
 */
package unnamed;

import java.util.Iterator;

/**
 * Iterable over nothing; every pass gets the shared empty iterator.
 */
public final class EmptyIterable implements Iterable<Object> {
    @Override
    public Iterator<Object> iterator() {
        return EmptyIterators.EMPTY_ITERATOR;
    }
}
