/*
 * Holds a static int-array helper; the private constructor keeps the class from being
 * instantiated.
 */
package unnamed;

public final class ContainerHelpers {
    private ContainerHelpers() {
    }

    /**
     * Binary search over the first size entries of a sorted array. Returns the index of value, or
     * the complement of the index at which it would be inserted.
     */
    public static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps mid non-negative even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // For example, with [1, 3, 5] and value 4, lo ends at 2 and the result is ~2 = -3. A size
        // of 0 gives -1.
        return ~lo;
    }
}
