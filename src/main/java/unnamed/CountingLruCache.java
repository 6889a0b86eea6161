package unnamed;

import android.util.LruCache;

/**
 * A LruCache that measures each entry by its size field.
 */
public class CountingLruCache extends LruCache {
    /**
     * Entries are weighed by their size field against maxMemory rather than counted. A non-String
     * key or a value that is not an Entry throws ClassCastException.
     */
    @Override
    public int sizeOf(Object key, Object value) {
        final String query = (String) key;
        final EntryCache.Entry entry = (EntryCache.Entry) value;
        return entry.size;
    }

    public CountingLruCache(EntryCache owner, int maxMemory) {
        super(maxMemory);
    }
}
