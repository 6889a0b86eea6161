package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Set backed by two parallel arrays kept sorted by hash. A lookup is a binary search plus a scan
 * over entries with equal hashes, and each insert or remove shifts the tail of both arrays.
 */
public final class SmallArraySet<E> implements Collection<E>, java.util.Set<E> {
  private static final int BASE_SIZE = 4;
  private static final int CACHE_SIZE = 10;

  public static final int[] EMPTY_INTS = new int[0];
  public static final Object[] EMPTY_OBJECTS = new Object[0];

  // hash codes of the elements, sorted ascending; the first mSize entries are in use
  public int[] mHashes;

  public MapCollections<E, E> mCollections;
  public static Object[] cachedBaseArrays; // recycled arrays of capacity BASE_SIZE * 2, chained through index 0
  public static int cachedBaseArraysSize; // number of arrays in cachedBaseArrays
  public static Object[] cachedSmallArrays; // recycled arrays of capacity BASE_SIZE, chained through index 0
  public static int cachedSmallArraysSize; // number of arrays in cachedSmallArrays

  // elements, kept in the same order as their hashes in mHashes
  public Object[] mArray;
  public int mSize;

  // returns the set size
  public int size() {
    return mSize;
  }

  public SmallArraySet() {
    this(0);
  }

  // expectedSize is the initial capacity
  public SmallArraySet(int expectedSize) {
    if (expectedSize == 0) {
      mHashes = EMPTY_INTS;
      mArray = EMPTY_OBJECTS;
    } else {
      allocArrays(expectedSize);
    }
    mSize = 0;
  }

  // returns the index of the element, or a negative value if it is not in the set
  public int indexOf(Object e) {
    // null is stored with hash 0.
    return e == null ? indexOfNull() : indexOfHash(e, e.hashCode());
  }

  public boolean isEmpty() {
    return mSize <= 0;
  }

  public boolean contains(Object e) {
    return indexOf(e) >= 0;
  }
  
  /**
   * The adapter and its KeySet are created on first use and reused for every later iterator.
   */
  public Iterator<E> iterator() {
    if (mCollections == null) {
      mCollections = new SetCollectionAdapter<>(this);
    }
    MapCollections<E, E> collections = mCollections;
    if (collections.keySet == null) {
      collections.keySet = collections.new KeySet();
    }
    return collections.keySet.iterator();
  }
  
  public boolean containsAll(Collection<?> collection) {
    Iterator<?> it = collection.iterator();
    while (it.hasNext()) {
      if (!contains(it.next())) {
        return false;
      }
    }
    return true;
  }

  // inserts the element at its sorted hash position; returns false if it is already present
  public boolean add(E e) {
    int index;
    int hash;
    if (e == null) {
      hash = 0;
      index = indexOfNull();
    } else {
      hash = e.hashCode();
      index = indexOfHash(e, hash);
    }
    if (index >= 0) {
      return false;
    }

    // Recovers the insertion point from the complement; for example, -3 gives 2.
    int acquiredIndex = ~index;

    if (mSize >= mHashes.length) {
      // Capacity grows 0→4, 4→8, then by half: 8→12, 12→18.
      final int newSize = mSize >= BASE_SIZE * 2 ? mSize + (mSize >> 1)
          : (mSize >= BASE_SIZE ? (BASE_SIZE * 2) : BASE_SIZE);
      final int[] oldHashes = mHashes;
      final Object[] oldArray = mArray;
      allocArrays(newSize);
      if (mHashes.length > 0) {
        System.arraycopy(oldHashes, 0, mHashes, 0, oldHashes.length);
        System.arraycopy(oldArray, 0, mArray, 0, oldArray.length);
      }

      // This runs after the copy because recycling overwrites slots 0 and 1 of the old element
      // array. Only arrays of length 4 or 8 are actually cached.
      recycleArrays(oldHashes, oldArray, mSize);
    }

    // Shifts the tail right by one to open the sorted slot.
    if (acquiredIndex < mSize) { // if an insertion is required
      System.arraycopy(mHashes, acquiredIndex, mHashes, acquiredIndex + 1, mSize - acquiredIndex);
      System.arraycopy(mArray, acquiredIndex, mArray, acquiredIndex + 1, mSize - acquiredIndex);
    }

    mHashes[acquiredIndex] = hash;
    mArray[acquiredIndex] = e;
    mSize++;

    return true;
  }

  public boolean addAll(Collection<? extends E> collection) {
    // Pre-sizes for every incoming element; duplicates leave spare capacity.
    final int expected = mSize + collection.size();
    if (mHashes.length < expected) {
      int[] oldHashes = mHashes;
      Object[] oldArray = mArray;
      allocArrays(expected);
      if (mSize > 0) {
        System.arraycopy(oldHashes, 0, mHashes, 0, mSize);
        System.arraycopy(oldArray, 0, mArray, 0, mSize);
      }
      recycleArrays(oldHashes, oldArray, mSize);
    }
    
    boolean changed = false;
    for (E e : collection) {
      changed |= add(e);
    }
    
    return changed;
  }

  public Object[] toArray() {
    Object[] ret = new Object[mSize];
    System.arraycopy(mArray, 0, ret, 0, mSize);
    return ret;
  }

  @SuppressWarnings("BadGeneric")
  public <T> T[] toArray(T[] array) {
    // Allocate a T[size] array if the given array does not fit.
    if (array.length < mSize) {
      Class<?> clazz = array.getClass().getComponentType();
      array = (T[]) Array.newInstance(clazz, mSize);
    }

    System.arraycopy(mArray, 0, array, 0, mSize);
    if (array.length > mSize) {
      // A null after the last element marks the end when the given array is larger than the set.
      array[mSize] = null;
    }

    return array;
  }

  // Arrays of capacity BASE_SIZE or BASE_SIZE * 2 are kept in a small cache for reuse.
  public static void recycleArrays(int[] hashes, Object[] array, int size) {
    if (hashes.length == (BASE_SIZE * 2)) { // capacity BASE_SIZE * 2
      synchronized (SmallArraySet.class) {
        if (cachedBaseArraysSize < CACHE_SIZE) {
          // Slot 0 links to the previously cached array and slot 1 carries this array's hashes. At
          // most CACHE_SIZE (10) arrays are kept per capacity.
          array[0] = cachedBaseArrays;
          array[1] = hashes;
          for (int i = size - 1; i >= 2; i--) { // clear the stale elements
            array[i] = null;
          }
          cachedBaseArrays = array;
          cachedBaseArraysSize++;
        }
      }
    } else if (hashes.length == BASE_SIZE) { // capacity BASE_SIZE
      synchronized (SmallArraySet.class) {
        if (cachedSmallArraysSize < CACHE_SIZE) {
          array[0] = cachedSmallArrays;
          array[1] = hashes;
          for (int i = size - 1; i >= 2; i--) { // clear the stale elements
            array[i] = null;
          }
          cachedSmallArrays = array;
          cachedSmallArraysSize++;
        }
      }
    }
  }

  // allocates a new hash and element array with the specified size.
  public final void allocArrays(final int size) {
    // A reused hash array keeps its old values; only the first mSize entries are ever read.
    if (size == (BASE_SIZE * 2)) { // take a recycled BASE_SIZE * 2 array if one is cached
      synchronized (SmallArraySet.class) {
        if (cachedBaseArrays != null) {
          final Object[] array = cachedBaseArrays; // recycle the array
          mArray = array;
          cachedBaseArrays = (Object[]) array[0];
          mHashes = (int[]) array[1];
          // clear the chain link and the hash reference
          array[0] = array[1] = null;
          cachedBaseArraysSize--;
          return;
        }
      }
    } else if (size == BASE_SIZE) { // take a recycled BASE_SIZE array if one is cached
      synchronized (SmallArraySet.class) {
        if (cachedSmallArrays != null) {
          final Object[] array = cachedSmallArrays; // recycle the array
          mArray = array;
          cachedSmallArrays = (Object[]) array[0];
          mHashes = (int[]) array[1];
          // clear the chain link and the hash reference
          array[0] = array[1] = null;
          cachedSmallArraysSize--;
          return;
        }
      }
    }

    // no cache: allocate
    mHashes = new int[size];
    mArray = new Object[size];
  }

  // Searches for value and returns its index, or if not found, a negative value whose
  // complement is the index at which the value would be inserted.
  public final int indexOfHash(final Object value, final int hash) {
    // ~-1 is 0, so an empty set inserts at index 0.
    if (mSize == 0) return -1;

    int index = ContainerHelpers.binarySearch(mHashes, mSize, hash); // find an entry with the same hash
    if (index < 0) return index; // no entry with this hash
    if (value.equals(mArray[index])) return index;

    // several elements may share the hash; search both directions
    int end; // end of the search space (case of value not found)

    // search from index in index++ direction
    for (end = index + 1; end < mSize && mHashes[end] == hash; end++) {
      if (value.equals(mArray[end])) {
        return end;
      }
    }

    // search from index in index-- direction
    for (index --; index >= 0 && mHashes[index] == hash; index--) {
      if (value.equals(mArray[index])) {
        return index;
      }
    }

    // not found
    return ~end;
  }

  // Searches for a null value and returns its index, or if not found, a negative value whose
  // complement is the index at which null would be inserted.
  public final int indexOfNull() {
    if (mSize == 0) return -1;

    int index = ContainerHelpers.binarySearch(mHashes, mSize, 0); // find an entry with hash 0
    if (index < 0) return index; // no entry with hash 0
    if (mArray[index] == null) return index;

    // several elements may have hash 0; search both directions
    int end; // end of the search space (case of value not found)

    // search from index in index++ direction
    for (end = index + 1; end < mSize && mHashes[end] == 0; end++) {
      if (mArray[end] == null) {
        return end;
      }
    }

    // search from index in index-- direction
    for (index--; index >= 0 && mHashes[index] == 0; index--) {
      if (mArray[index] == null) {
        return index;
      }
    }

    // not found
    return ~end;
  }

  public boolean remove(Object value) {
    final int index = indexOf(value);
    if (index >= 0) {
      removeAt(index);
      return true;
    }
    return false;
  }

  public boolean removeAll(Collection<?> collection) {
    boolean changed = false;
    for (Object e : collection) {
      changed |= remove(e);
    }
    return changed;
  }
  
  public boolean retainAll(Collection<?> collection) {
    boolean changed = false;
    // Walks backwards so the shifting inside removeAt does not skip elements.
    for (int i = mSize - 1; i >= 0; i--) {
      if (!collection.contains(mArray[i])) {
        removeAt(i);
        changed = true;
      }
    }
    return changed;
  }
  
  @SuppressWarnings("unchecked")
  public E removeAt(int index) {
    E item = (E) mArray[index];

    // Removing the last element hands the arrays to the cache and switches back to the shared
    // empty arrays.
    if (mSize <= 1) {
      // Now empty.
      recycleArrays(mHashes, mArray, mSize);
      mHashes = EMPTY_INTS;
      mArray = EMPTY_OBJECTS;
      mSize = 0;
    } else {
      int[] oldHashes = mHashes;
      Object[] oldArray = mArray;
      // mSize is still the pre-removal count here. For example, capacity 18 with mSize 5 shrinks
      // to 8, and capacity 36 with mSize 10 shrinks to 15.
      if (mHashes.length > (BASE_SIZE * 2) && mSize < mHashes.length / 3) {
        // Shrunk enough to reduce size of arrays, but never below (BASE_SIZE*2).
        int n = mSize > (BASE_SIZE * 2) ? mSize + (mSize >> 1) : (BASE_SIZE * 2);

        // Now make new arrays.
        allocArrays(n);

        mSize--;
        if (index > 0) {
          System.arraycopy(oldHashes, 0, mHashes, 0, index);
          System.arraycopy(oldArray, 0, mArray, 0, index);
        }
        if (index < mSize) {
          System.arraycopy(oldHashes, index + 1, mHashes, index, mSize - index);
          System.arraycopy(oldArray, index + 1, mArray, index, mSize - index);
        }
      } else {
        mSize--;
        if (index < mSize) {
          System.arraycopy(mHashes, index + 1, mHashes, index, mSize - index);
          System.arraycopy(mArray, index + 1, mArray, index, mSize - index);
        }
        // Clears the freed slot so the removed element is no longer referenced.
        mArray[mSize] = null;
      }
    }
    return item;
  }

  public void clear() {
    // Clearing an empty set does nothing, so the shared empty arrays are never recycled.
    if (mSize != 0) {
      recycleArrays(mHashes, mArray, mSize);
      mHashes = EMPTY_INTS;
      mArray = EMPTY_OBJECTS;
      mSize = 0;
    }
  }

  @Override public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof Set) {
      Set<?> set = (Set<?>) object;
      if (mSize != set.size()) {
        return false;
      }

      // contains on another set may throw for null or foreign types; either exception means the
      // sets are not equal.
      try {
        for (int i = 0; i < mSize; i++) {
          if (!set.contains(mArray[i])) {
            return false;
          }
        }
      } catch (NullPointerException unused) {
        return false;
      } catch (ClassCastException unused) {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override public int hashCode() {
    final int[] hashes = mHashes;
    int result = 0;
    // Sum of element hashes, with null counting as 0, which matches the Set.hashCode contract;
    // overflow wraps.
    for (int i = 0, s = mSize; i < s; i++) {
      result += hashes[i];
    }
    return result;
  }

  /**
   * Returns the set elements, comma-separated, inside curly brackets.
   */
  @Override public String toString() {
    if (isEmpty()) {
      return "{}";
    }

    // Initial capacity assumes about 14 characters per element.
    StringBuilder buffer = new StringBuilder(mSize * 14);
    buffer.append('{');
    for (int i = 0; i < mSize; i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      Object e = mArray[i];
      // A self reference is printed as text to avoid infinite recursion.
      if (e != this) {
        buffer.append(e);
      } else {
        buffer.append("(this Set)");
      }
    }
    buffer.append('}');
    return buffer.toString();
  }
}
