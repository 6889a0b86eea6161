/*
 * Defines cache entries that record their own size, fixed at construction.
 */
package unnamed;

/**
 * Owner of a CountingLruCache; its entries carry their own size.
 */
public class EntryCache {
    public static class Entry {
        public final int size;

        public Entry(int size) {
            this.size = size;
        }
    }
}
