/*
 * Lets MapCollections walk and remove from a SmallArraySet by index. It reads the set's size field
 * and backing array directly, so entries run from 0 up to mSize.
 */
package unnamed;

/**
 * Exposes a SmallArraySet to MapCollections: its elements serve as the keys.
 */
public final class SetCollectionAdapter<E> extends MapCollections<E, E> {
    private final SmallArraySet<E> set;

    public SetCollectionAdapter(SmallArraySet<E> set) {
        this.set = set;
    }

    @Override
    protected int colGetSize() {
        return set.mSize;
    }

    @Override
    protected Object colGetEntry(int index) {
        return set.mArray[index];
    }

    @Override
    protected void colRemoveAt(int index) {
        set.removeAt(index);
    }
}
