/*
 * Holds shared empty arrays and a binary search over a sorted prefix of an int array that returns
 * either a match index or an encoded insertion point.
 */
package app.arrays;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtils {
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final int[] EMPTY_INTS = new int[0];

    /* Binary search over the first size elements; returns the index, or the complement of the insertion point. */
    public static final int binarySearch(int[] array, int size, int value) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        // A miss always comes back negative; searching [1,3,7] for 5 ends with low=2 and returns
        // ~2 = -3, and callers recover 2 with ~result.
        return ~low;
    }
}
