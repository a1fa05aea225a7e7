/*
 * Wraps an array as a hash key with element-wise equality; the hash is computed once from the
 * elements when the key is built.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class ArrayKey<K> {
    private final K[] array;
    private final int hashCode;

    private ArrayKey(K... array) {
        // The array is kept by reference, so changing it later makes the cached hash disagree with
        // equality.
        this.array = array;
        this.hashCode = Arrays.hashCode(array);
    }


    /**
     * Typed overload that skips the runtime class check done by equals(Object).
     */
    public boolean equals(ArrayKey<?> arrayKey) {
        if (this == arrayKey) return true;
        if (arrayKey == null) return false;
        if (hashCode != arrayKey.hashCode) return false;
        return Arrays.equals(array, arrayKey.array);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArrayKey<?> arrayKey = (ArrayKey<?>) o;

        if (hashCode != arrayKey.hashCode) return false;

        return Arrays.equals(array, arrayKey.array);
    }

    public int hashCode() {
        return hashCode;
    }

    public static <T> ArrayKey<T> asKey(T... array) {
        return new ArrayKey<T>(array);
    }
}
