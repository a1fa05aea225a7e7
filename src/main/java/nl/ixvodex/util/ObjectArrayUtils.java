package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * This class contains static methods for handling object arrays.
 */
public final class ObjectArrayUtils
{
	///////////////////////////////////////////////////////////////////////////
	// STATIC DATA
	///////////////////////////////////////////////////////////////////////////

	public static final Object[] EMPTY_ARRAY = new Object[0];

	///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	///////////////////////////////////////////////////////////////////////////

	/** Private constructor to avoid instance creation. */
	private ObjectArrayUtils()
	{
	}

	///////////////////////////////////////////////////////////////////////////
	// SEARCH METHODS
	///////////////////////////////////////////////////////////////////////////

	public static <T, V extends T> int indexOf(T[] array, V object)
	{
		// Searches the whole array; a null array throws NullPointerException here rather than
		// IllegalArgumentException.
		return indexOf(array, 0, array.length, object);
	}

	/**
	 * Returns the first index in [pos, pos + length) holding an element equal to object, or -1. A
	 * null object matches null elements only.
	 */
	public static <T, V extends T> int indexOf(T[] array, int pos, int length, V object)
	{
		checkArg("array", array, pos, length);

		if (object == null)
		{
			for (int i = pos, n = pos + length; i < n; i++)
				if (array[i] == null) return i;
		}
		else
		{
			for (int i = pos, n = pos + length; i < n; i++)
			{
				T o = array[i];
				// hashCode() is checked before equals() to reject quickly, so the element type's
				// hashCode() must agree with equals(). Otherwise an equal element with a different
				// hash code is never found.
				if (o != null && o.hashCode() == object.hashCode() && o.equals(object)) return i;
			}
		}
		return -1;
	}

	public static <T, V extends T> int lastIndexOf(T[] array, V object)
	{
		return lastIndexOf(array, 0, array.length, object);
	}

	/**
	 * Like indexOf but scans backwards, so the highest matching index in the range is returned.
	 */
	public static <T, V extends T> int lastIndexOf(T[] array, int pos, int length, V object)
	{
		checkArg("array", array, pos, length);

		if (object == null)
		{
			for (int i = pos + length - 1; i >= pos; i--)
				if (array[i] == null) return i;
		}
		else
		{
			for (int i = pos + length - 1; i >= pos; i--)
			{
				T o = array[i];
				if (o != null && o.hashCode() == object.hashCode() && o.equals(object)) return i;
			}
		}
		return -1;
	}

	public static <T> int lastIndexOfNonNull(T[] array, int pos, int length)
	{
		checkArg("array", array, pos, length);

		for (int i = pos + length - 1; i >= pos; i--)
			if (array[i] != null) return i;

		return -1;
	}

	public static <T, V extends T> int indexOfReference(T[] array, V object)
	{
		return indexOfReference(array, 0, array.length, object);
	}

	/**
	 * Compares with ==, so an equal but distinct object is not found.
	 */
	public static <T, V extends T> int indexOfReference(T[] array, int pos, int length, V object)
	{
		checkArg("array", array, pos, length);

		for (int i = pos, n = pos + length; i < n; i++)
			if (array[i] == object) return i;

		return -1;
	}

	public static int indexOfNonNull(Object[] array, int pos, int length)
	{
		checkArg("array", array, pos, length);

		for (int i = pos, n = pos + length; i < n; i++)
			if (array[i] != null) return i;

		return -1;
	}

	public static int countNonNull(Object[] array, int pos, int length)
	{
		checkArg("array", array, pos, length);

		int res = 0;
		for (int i = pos, n = pos + length; i < n; i++)
			if (array[i] != null) res++;
		return res;
	}

	/** Counts the null values from pos (included) up to pos + length (excluded). */
	public static int countNull(Object[] array, int pos, int length)
	{
		checkArg("array", array, pos, length);

		int res = 0;
		for (int i = pos, n = pos + length; i < n; i++)
			if (array[i] == null) res++;
		return res;
	}

	/**
	 * Maps each value to an index in array, or -1 when it is absent. The search resumes after the
	 * previous match, so repeated values map to successive equal elements. With array [a, b, a],
	 * values [a, a] give [0, 2] and values [b, a] give [1, 2].
	 */
	public static <T> int[] indicesOf(T[] array, T[] values)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		if (values == null) throw new IllegalArgumentException("values == null");

		int[] res = new int[values.length];
		for (int i = 0, k = 0; i < res.length; i++)
		{
			// After a value was not found, k stays -1 and only the whole-array search below is
			// used.
			if (k != -1) k = indexOf(array, k, array.length - k, values[i]);

			// support unordered values
			if (k == -1) k = indexOf(array, values[i]);
			res[i] = k;

			// next search not before this value, support duplicates
			if (k != -1) k++;
		}
		return res;
	}

	public static boolean containsNonNull(Object[] array)
	{
		return indexOfNonNull(array, 0, array.length) != -1;
	}

	public static boolean containsNonNull(Object[] array, int pos, int length)
	{
		return indexOfNonNull(array, pos, length) != -1;
	}

	public static <T, V extends T> boolean contains(T[] array, V object)
	{
		return indexOf(array, object) != -1;
	}

	public static <T, V extends T> boolean containsReference(T[] array, V object)
	{
		return indexOfReference(array, object) != -1;
	}

	///////////////////////////////////////////////////////////////////////////
	// OTHER METHODS
	///////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("unchecked")
	public static <T> T clone(T object)
	{
		// Object.clone() is protected, so the method is looked up by reflection. getMethod only
		// finds a public clone(); anything else is rejected as not supporting clone().
		if (object == null) throw new IllegalArgumentException("object == null");

		T res = null;
		Method method;
		try
		{
			method = object.getClass().getMethod("clone", (Class[])null);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("object should support clone()");
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}

		try
		{
			// InvocationTargetException below wraps any exception thrown inside clone(), so such
			// failures also end in a null result.
			res = (T) method.invoke(object, (Object[]) null);
		}
		catch (IllegalAccessException e)
		{
			// ignored, null is returned
		}
		catch (InvocationTargetException e)
		{
			// ignored, null is returned
		}
		catch (IllegalArgumentException e)
		{
			// ignored, null is returned
		}

		return res;
	}

	/**
	 * Removes all null values from the specified array (it's a shorthand for <code>ArrayUtils.pack()</code> plus
	 * <code>ArrayUtils.resize()</code>).
	 *
	 * @param array the array from which remove the null values
	 * @return the removed array, it can be the same as the specified array
	 * @see #pack
	 * @see #resize
	 */
	public static <T> T[] removeNull(T[] array)
	{
		// pack() rearranges the given array in place, so the caller's array is altered even when a
		// shorter copy is returned.
		int size = pack(array);
		// With no nulls, the same instance is returned, not a copy.
		if (array.length == size) return array;
		return resize(array, size);
	}

	/**
	 * Removes all null values from the specified array moving them the end (ex: array == [1, 2, null, 4, null] will
	 * become array == [1, 2, 4, ?, ?]. The method returns the valid size of the array, this is, the first null value
	 * found.
	 *
	 * @param array the array from which remove the null values
	 * @return the valid size of the array
	 */
	public static int pack(Object[] array)
	{
		// Stable: non-null elements keep their relative order. Slots from the returned size on are
		// not cleared, so [1, 2, null, 4, null] becomes [1, 2, 4, 4, null] and 3 is returned.
		if (array == null) throw new IllegalArgumentException("array == null");

		int j = 0;
		for (int i = 0; i < array.length; i++)
		{
			Object o = array[i];

			if (o == null) continue;
			if (i != j) array[j] = o;
			j++;
		}
		return j;
	}

	/**
	 * Removes from <code>array</code> all the values that are equals to <code>elementToRemove</code>.
	 *
	 * @param array           the data array
	 * @param elementToRemove the element to remove from the array
	 * @return a new array
	 */
	public static <T, V extends T> T[] removeAll(T[] array, V elementToRemove)
	{
		// Null elements of array are kept, since equals(null) is false for a non-null receiver.
		// The result is always a new array with array's runtime component type.
		if (array == null) throw new IllegalArgumentException("array == null");
		if (elementToRemove == null) throw new IllegalArgumentException("elementToRemove == null");

		ArrayList<T> res = new ArrayList<>();
		for (T e : array)
		{
			if (!elementToRemove.equals(e)) res.add(e);
		}

		return res.toArray(newInstance(array, res.size()));
	}

	/**
	 * Replaces each instance of <code>oldValue</code> in this array with <code>newValue</code>
	 *
	 * @param array    the data array
	 * @param oldValue the value to replace
	 * @param newValue the new value for oldValue
	 */
	public static <T, V extends T> void replace(T[] array, V oldValue, V newValue)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		if (array.length == 0) return;

		T v;

		// newValue may be null. With a null oldValue, every null element is replaced.
		if (oldValue == null)
		{
			for (int i = 0; i < array.length; i++)
				if (array[i] == null) array[i] = newValue;
		}
		else
		{
			for (int i = 0; i < array.length; i++)
			{
				v = array[i];
				if (oldValue.equals(v)) array[i] = newValue;
			}
		}
	}

	/**
	 * Removes all equal value from the specified (ordered) array.
	 * You can't use this method for unordered arrays.
	 *
	 * @param array the data array
	 * @return a new array
	 */
	public static <T> T[] removeDuplicates(T[] array)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		// Only neighbouring equal elements are merged, hence the sorted precondition; the assert
		// runs only with assertions enabled. Unsorted [a, b, a] comes back unchanged.
		assert isSorted(array);

		ArrayList<T> list = new ArrayList<>();
		T last = null; // using null as first "last" is fine, null values are rejected
		for (T o : array)
		{
			if (o == null) throw new IllegalArgumentException("array contains null");
			if (!o.equals(last))
			{
				list.add(o);
				last = o;
			}
		}

		return list.toArray(newInstance(array, list.size()));
	}

	/**
	 * Returns true if this array contains values in increasing order.
	 * <p>
	 * Array is also considered sorted when
	 * pairs of consecutive elements compare equal.
	 *
	 * @param array the array to be checked
	 * @return true if this array is sorted, false otherwise
	 */
	public static boolean isSorted(Object[] array)
	{
		return isSorted(array, 0, array.length);
	}

	/**
	 * Elements must be non-null and mutually Comparable, otherwise ClassCastException or
	 * NullPointerException results.
	 */
	public static boolean isSorted(Object[] array, int pos, int length)
	{
		if (array == null) throw new IllegalArgumentException("array == null");

		// A range of zero or one element is sorted without reading the array.
		if (length <= 1) return true;

		@SuppressWarnings("unchecked")
		// assume elements are comparable
				Comparable previous = (Comparable) array[pos];
		for (int i = pos + 1, n =  pos + length; i < n; i++)
		{
			@SuppressWarnings("unchecked")
			Comparable object = (Comparable) array[i];
			// Only a strict decrease fails, so [1, 1, 2] is sorted.
			if (object.compareTo(previous) < 0) return false;
			previous = object;
		}

		return true;
	}

	/**
	 * Returns true if this array contains values in increasing order.
	 *
	 * @param array the the array to be checked
	 * @return true if this array is sorted, false otherwise
	 */
	public static boolean isAscending(Object[] array)
	{
		if (array == null) throw new IllegalArgumentException("array == null");

		if (array.length <= 1) return true;

		@SuppressWarnings("unchecked")
		// assume elements are comparable
				Comparable previous = (Comparable) array[0];
		for (int i = 1; i < array.length; i++)
		{
			@SuppressWarnings("unchecked")
			Comparable object = (Comparable) array[i];
			// Equal neighbours fail here, so [1, 1, 2] is not ascending although isSorted accepts
			// it.
			if (object.compareTo(previous) <= 0) return false;
			previous = object;
		}

		return true;
	}

	/**
	 * Removes from <code>array</code> all the values that are equals to any of the <code>elementsToRemove</code>.
	 *
	 * @param array            the data array
	 * @param elementsToRemove the elements to remove from the array
	 * @return a new array
	 */
	public static <T> T[] removeAll(T[] array, T[] elementsToRemove)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		if (elementsToRemove == null) throw new IllegalArgumentException("elementsToRemove == null");

		ArrayList<T> res = new ArrayList<>();
		for (T e : array)
		{
			// Each element costs a linear scan of elementsToRemove. Null elements are removed only
			// when elementsToRemove holds null.
			if (!contains(elementsToRemove, e)) res.add(e);
		}

		return res.toArray(newInstance(array, res.size()));
	}

	/**
	 * Removes from <code>array</code> all the values that are not equals to any of the <code>elementsToRetain</code>.
	 *
	 * @param array            the data array
	 * @param elementsToRetain the elements to retain in the array
	 * @return a new array
	 */
	public static <T> T[] retainAll(T[] array, T[] elementsToRetain)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		if (elementsToRetain == null) throw new IllegalArgumentException("elementsToRetain == null");

		ArrayList<T> res = new ArrayList<>();
		for (T e : array)
		{
			// Null elements are kept only when elementsToRetain holds null; duplicates in array
			// are all kept.
			if (contains(elementsToRetain, e)) res.add(e);
		}

		return res.toArray(newInstance(array, res.size()));
	}

	/**
	 * Removes from <code>array</code> all the null values.
	 *
	 * @param array the data array
	 * @return a new array
	 */
	public static <T> T[] retainNonNull(T[] array)
	{
		if (array == null) throw new IllegalArgumentException("array == null");

		ArrayList<T> res = new ArrayList<>();
		for (T e : array)
		{
			if (e != null) res.add(e);
		}

		return res.toArray(newInstance(array, res.size()));
	}

	/**
	 * Checks if the specified (ordered) array contains equals values.
	 * You can't use this method for unordered arrays.
	 *
	 * @param array the data array
	 * @return true if two consecutive elements are equal, false otherwise
	 */
	public static <T> boolean containsDuplicates(T[] array)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		assert isSorted(array);

		if (array.length <= 1) return false;

		// Only consecutive elements are compared, so on unsorted input a duplicate separated by
		// another value is missed. A null element after the first throws NullPointerException.
		T previous = array[0];
		for (int i = 1; i < array.length; i++)
		{
			T object = array[i];
			if (object.equals(previous)) return true;
			previous = object;
		}

		return false;
	}

	/**
	 * Two null arrays are equal and ranges of different length never are. A null element matches
	 * only null.
	 */
	public static <T> boolean equals(T[] a, int aPos, int aLength, T[] b, int bPos, int bLength)
	{
		if (a == null && b == null) return true;
		if (a == null || b == null) return false;
		checkArg("a", a, aPos, aLength);
		checkArg("b", b, bPos, bLength);

		if (aLength != bLength) return false;
		// Same array, same start and equal length means the ranges are identical.
		if (a == b && aPos == bPos) return true;

		for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++)
		{
			T ao = a[i];
			T bo = b[j];
			if (ao == null ? bo != null : !ao.equals(bo)) return false;
		}
		return true;
	}

	public static <T> boolean referencesEquals(T[] a, T[] b)
	{
		if (a == null && b == null) return true;
		if (a == null || b == null) return false;
		return referencesEquals(a, 0, a.length, b, 0, b.length);
	}

	/**
	 * Same as equals but compares element references with ==.
	 */
	public static <T> boolean referencesEquals(T[] a, int aPos, int aLength, T[] b, int bPos, int bLength)
	{
		if (a == null && b == null) return true;
		if (a == null || b == null) return false;
		checkArg("a", a, aPos, aLength);
		checkArg("b", b, bPos, bLength);

		if (aLength != bLength) return false;
		if (a == b && aPos == bPos) return true;

		for (int i = aPos, j = bPos, n = aPos + aLength; i < n; i++, j++)
		{
			if (a[i] != b[j]) return false;
		}
		return true;
	}

	public static <T> int hashCode(T[] a, int pos, int length)
	{
		if (a == null) return 0;
		int result = 1;
		for (int i = pos, n = pos + length; i < n; i++)
		{
			T element = a[i];
			result = 31 * result + (element == null ? 0 : element.hashCode());
		}
		return result;
	}

	public static boolean containsNull(Object[] array)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		for (Object e : array)
			if (e == null) return true;
		return false;
	}

	/**
	 * indices may repeat or come in any order. Each must lie in [0, array.length), otherwise
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static <T> T[] select(T[] array, int[] indices)
	{
		if (array == null) throw new IllegalArgumentException("array == null");
		if (indices == null) throw new IllegalArgumentException("indices == null");

		T[] res = newInstance(array, indices.length);
		for (int i = 0; i < res.length; i++) res[i] = array[indices[i]];
		return res;
	}

	/**
	 * An empty range at the very end is accepted, e.g. pos 5 with length 0 on a 5-element array.
	 */
	public static void checkArg(String arrayName, Object[] array, int pos, int length)
	{
		if (array == null) throw new IllegalArgumentException(arrayName + " == null");
		if (pos < 0) throw new IllegalArgumentException(arrayName + " pos < 0 " + pos + " < 0");
		if (length < 0) throw new IllegalArgumentException(arrayName + " length < 0 " + length + " < 0");
		if (pos + length > array.length)
			throw new IllegalArgumentException(arrayName + " pos + " + arrayName + " length > " +
					arrayName + ".length " + pos + " + " + length + " > " + array.length);
	}

	/**
	 * The same size returns the very same instance. Growing pads with null and shrinking drops the
	 * tail: [a, b, c] resized to 5 gives [a, b, c, null, null].
	 */
	public static <T> T[] resize(T[] array, int size)
	{
		int oldSize = array.length;
		if (oldSize == size) return array;

		int preservedSize = size < oldSize ? size : oldSize;
		return copyOfRange(array, 0, preservedSize, size);
	}

	/**
	 * Copies the elements of <code>array</code> into <code>newArray</code> as far as both lengths allow.
	 * Elements that don't fit in <code>newArray</code> are not copied.
	 *
	 * @param array    the source array
	 * @param newArray the target array
	 * @return newArray
	 */
	public static <T> T[] resize(T[] array, T[] newArray)
	{
		int oldSize = array.length;
		int size = newArray.length;
		int preservedSize = size < oldSize ? size : oldSize;
		if (preservedSize > 0) arraycopy(array, 0, newArray, 0, preservedSize);
		return newArray;
	}

	public static <T> T[] copy(T[] src, T[] dest)
	{
		// Lengths must match exactly; a mismatch throws before anything is copied.
		if (src.length != dest.length) throw new IllegalArgumentException("src.length != dst.length");
		arraycopy(src, 0, dest, 0, src.length);
		return dest;
	}

	/**
	 * The result takes array1's component type, so array2's elements must be storable in it,
	 * otherwise ArrayStoreException is thrown. A single null argument yields a copy of the other
	 * array; two nulls yield null.
	 */
	public static <T> T[] join(T[] array1, T[] array2)
	{
		if (array1 == null && array2 == null) return null;
		if (array1 == null) return copyOf(array2);
		if (array2 == null) return copyOf(array1);
		T[] res = newInstance(array1, array1.length + array2.length);
		return copy(array1, array2, res);
	}

	public static <T> T[] copy(T[] array1, T[] array2, T[] res)
	{
		arraycopy(array1, 0, res, 0, array1.length);
		arraycopy(array2, 0, res, array1.length, array2.length);
		return res;
	}

	/**
	 * Joins the specified array of arrays.<br> It's as example:<br> <blockquote>
	 * <pre>
	 * <code>
	 * String[][] data = new String[][] { { "A1", "B1" }, { "A3", "B3" }, { }, { "A5", "B5" } };
	 * ObjectArrayUtils.join(data);
	 * </code>
	 * </pre>
	 * </blockquote>
	 * that gives as result:
	 * <blockquote>
	 * <pre>
	 * <code>["A1", "B1", "A3", "B3", "A5", "B5"]</code>
	 * </pre>
	 * </blockquote>
	 *
	 * @param arrays the arrays to join
	 * @return the resulting array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] join(T[]... arrays)
	{
		// Null inner arrays are skipped both in the count and in the copy.
		if (arrays == null) throw new IllegalArgumentException("arrays == null");

		// varargs is an array of arrays, so the element type is the component type of its component type
		T[] res = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), countElements(arrays));

		arraycopy(arrays, res);
		return res;
	}

	/**
	 * dst must hold at least countElements(arrays) elements. Arrays are appended in order and null
	 * entries are skipped.
	 */
	public static <T> void arraycopy(T[][] arrays, T[] dst)
	{
		for (int i = 0, j = 0; i < arrays.length; i++)
		{
			T[] array = arrays[i];
			if (array == null) continue;
			arraycopy(array, 0, dst, j, array.length);
			j += array.length;
		}
	}

	/**
	 * Splits this array into multiple arrays which are guaranteed to not be longer
	 * than the given <code>maxArrayLength</code>.
	 * <p>
	 * All resulting arrays have length <code>maxArrayLength</code>, except the last one which holds the rest.
	 * <p>
	 * This method never returns an empty array of arrays.
	 *
	 * @param array          the array to split
	 * @param maxArrayLength maximum length of each array of the resulting array
	 * @return the split array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[][] split(T[] array, int maxArrayLength)
	{
		// An array that already fits is returned itself as the single element, not as a copy.
		// Length 7 with maxArrayLength 3 gives 7 / 3 = 2 full pieces plus one for the remainder 1.
		if (array == null) throw new IllegalArgumentException("array == null");

		if (array.length <= maxArrayLength)
		{
			T[][] res = (T[][]) Array.newInstance(array.getClass(), 1);
			res[0] = array;
			return res;
		}

		int arrayCount = array.length / maxArrayLength;
		int restArrayLength = array.length % maxArrayLength;
		if (restArrayLength != 0) arrayCount++;

		T[][] res = (T[][]) Array.newInstance(array.getClass(), arrayCount);

		for (int i = 0, n = array.length / maxArrayLength; i < n; i++)
		{
			T[] subArray = newInstance(array, maxArrayLength);
			arraycopy(array, i * maxArrayLength, subArray, 0, maxArrayLength);
			res[i] = subArray;
		}

		if (restArrayLength != 0)
		{
			T[] subArray = newInstance(array, restArrayLength);
			// The remainder starts right after the full pieces: (3 - 1) * 3 = 6 in the example
			// above.
			arraycopy(array, (arrayCount - 1) * maxArrayLength, subArray, 0, restArrayLength);
			res[arrayCount - 1] = subArray;
		}

		return res;
	}

	/**
	 * Returns the same instance when it is already large enough. Otherwise returns a new array
	 * sized by newCapacity(), with the old elements first and nulls after them.
	 */
	public static <T> T[] ensureCapacity(T[] array, int minCapacity)
	{
		int oldCapacity = array.length;
		if (oldCapacity >= minCapacity) return array;
		T[] res = newInstance(array, newCapacity(minCapacity));
		arraycopy(array, 0, res, 0, oldCapacity);
		return res;
	}

	/**
	 * Example: minCapacity 10 gives 16, and minCapacity 0 gives 1.
	 */
	public static int newCapacity(int minCapacity)
	{
		// grows to 3/2 of the requested capacity plus one
		int res = (minCapacity * 3) / 2 + 1;
		// When minCapacity * 3 exceeds Integer.MAX_VALUE, the wrapped result falls below
		// minCapacity, so minCapacity itself is returned.
		if (res < minCapacity) return minCapacity; // overflow
		return res;
	}

	/**
	 * Counts the total number of elements in a two dimensional array.
	 */
	public static int countElements(Object[][] arrays)
	{
		if (arrays == null) throw new IllegalArgumentException("arrays == null");

		int res = 0;
		for (Object[] array : arrays)
			if (array != null) res += array.length;
		return res;
	}

	/**
	 * arrayClass is the component type of the result; String.class yields a String[].
	 */
	public static <T> T[] toArray(Iterable<T> elements, Class<T> arrayClass)
	{
		ArrayList<T> arrayElements = new ArrayList<>();
		for (T element : elements)
		{
			arrayElements.add(element);
		}
		return arrayElements.toArray(newInstance(arrayClass, arrayElements.size()));
	}

	/**
	 * The component type comes from the runtime class of arrayType, so a String[] passed as
	 * Object[] still yields a String[]. Its elements are not read.
	 */
	public static <T> T[] newInstance(T[] arrayType, int size)
	{
		@SuppressWarnings("unchecked")
		T[] res = (T[]) Array.newInstance(arrayType.getClass().getComponentType(), size);
		return res;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] newInstance(Class<T> componentType, int size)
	{
		return (T[]) Array.newInstance(componentType, size);
	}

	public static String[] toStringArray(Object[] array)
	{
		if (array == null) throw new IllegalArgumentException("array == null");

		String[] res = new String[array.length];
		for (int i = 0; i < array.length; i++)
		{
			Object o = array[i];
			// Null elements stay null instead of becoming the text "null".
			if (o == null) continue;
			res[i] = o.toString();
		}
		return res;
	}

	public static <T, V extends T> int countReference(T[] array, V value)
	{
		return countReference(array, 0, array.length, value);
	}

	public static <T, V extends T> int countReference(T[] array, int pos, int length, V value)
	{
		checkArg("array", array, pos, length);

		int res = 0;
		for (int i = pos, n = pos + length; i < n; i++)
		{
			if (array[i] == value) res++;
		}
		return res;
	}

	public static <T, V extends T> int countInstanceOf(T[] array, Class<V> clz)
	{
		return countInstanceOf(array, 0, array.length, clz);
	}

	public static <T, C extends T> int countInstanceOf(T[] array, int pos, int length, Class<C> clz)
	{
		checkArg("array", array, pos, length);

		int res = 0;
		for (int i = pos, n = pos + length; i < n; i++)
		{
			// Null elements are never counted, since isInstance(null) is false.
			if (clz.isInstance(array[i])) res++;
		}
		return res;
	}

	public static <T> T[] copyOf(T[] array)
	{
		return copyOfRange(array, 0, array.length);
	}

	public static <T> T[] copyOf(T[] array, T[] newArray)
	{
		return copyOfRange(array, 0, array.length, newArray);
	}

	/**
	 * length is a count, not an end index: copyOfRange(a, 2, 3) copies a[2], a[3] and a[4].
	 */
	public static <T> T[] copyOfRange(T[] array, int pos, int length)
	{
		return copyOfRange(array, pos, length, length);
	}

	/**
	 * newCapacity must be at least length; slots beyond length stay null.
	 */
	public static <T> T[] copyOfRange(T[] array, int pos, int length, int newCapacity)
	{
		// A zero capacity returns an empty array without reading pos or length.
		if (newCapacity == 0) return newInstance(array, 0);
		T[] res = newInstance(array, newCapacity);
		arraycopy(array, pos, res, 0, length);
		return res;
	}

	public static <T> T[] copyOfRange(T[] array, int pos, int length, T[] newArray)
	{
		arraycopy(array, pos, newArray, 0, length);
		return newArray;
	}

	/**
	 * Copies an array from the specified source array, beginning at the specified position, to the specified position of
	 * the destination array.
	 */
	public static <T> void arraycopy(T[] src, int srcPos, T[] dest, int destPos, int length)
	{
		// longer ranges are copied with System.arraycopy()
		if (length > 10)
		{
			System.arraycopy(src, srcPos, dest, destPos, length);
			return;
		}

		// the naive version
		if (src == dest && destPos > srcPos)
		{
			// An overlapping move to a higher index runs backwards, so no source element is
			// overwritten before it is read. Moving [a, b, c, d] from 0 to 1 with length 3 gives
			// [a, a, b, c]; a forward loop would give [a, a, a, a].
			for (int i = srcPos + length - 1, j = destPos + length - 1; i >= srcPos; i--, j--)
				dest[j] = src[i];
		}
		else
		{
			for (int i = srcPos, j = destPos, n = srcPos + length; i < n; i++, j++)
				dest[j] = src[i];
		}
	}

	/**
	 * Searches the specified array for the specified object using the binary search algorithm. The array must be sorted
	 * into ascending order according to the <code>Comparable</code> implementation of its elements prior to making this
	 * call. If it is not sorted, the results are undefined.
	 *
	 * @param sortedArray the sorted array
	 * @param pos         start search position
	 * @param length      data array length
	 * @param key         the object to search
	 * @return index of the search key, if it is contained in the array within the specified range; otherwise,
	 * <code>(-(<i>insertion point</i>) - 1)</code>. The <i>insertion point</i> is defined as the point at which the key
	 * would be inserted into the array: the index of the first element in the range greater than the key, or
	 * <code>pos + length</code> if all elements in the range are less than the specified key. Note that this guarantees that
	 * the return value will be &gt;= 0 if and only if the key is found.
	 */
	@SuppressWarnings("unchecked")
	public static <T, V extends T> int binarySearch(T[] sortedArray, int pos, int length, V key)
	{
		// Elements must be non-null and Comparable with key. With duplicates, any matching index
		// may be returned. Searching [1, 3, 5] for 4 ends with low 2 and returns -3.
		checkArg("sortedArray", sortedArray, pos, length);
		int low = pos;
		int high = pos + length - 1;

		while (low <= high)
		{
			// The unsigned shift keeps the midpoint correct even when low + high exceeds
			// Integer.MAX_VALUE.
			int mid = (low + high) >>> 1;
			Comparable midVal = (Comparable) sortedArray[mid];
			int cmp = midVal.compareTo(key);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1);  // key not found.
	}

	///////////////////////////////////////////////////////////////////////////
	// JAVA 8 METHODS
	///////////////////////////////////////////////////////////////////////////

	public static <T> void reverse(T[] array)
	{
		// Only length / 2 pairs are swapped, so the middle element of an odd-length array stays in
		// place.
		for (int i = 0, n = array.length >> 1, j = array.length - 1; i < n; i++, j--)
		{
			T temp = array[j];
			array[j] = array[i];
			array[i] = temp;
		}
	}

	public static <T> boolean isTrueForAny(T[] array, Predicate<T> predicate)
	{
		// An empty array gives false without calling the predicate.
		for (T t : array)
			if (predicate.test(t))
				return true;
		return false;
	}

	public static <T> boolean isTrueForAny(T[] array, int pos, int length, Predicate<T> predicate)
	{
		checkArg("array", array, pos, length);

		for (int i = pos, n = pos + length; i < n; i++)
			if (predicate.test(array[i]))
				return true;
		return false;
	}

	/** As compareTo but supports nulls: null is the minimum. */
	@SuppressWarnings("unchecked")
	public static int compare(Object[] as, Object[] bs)
	{
		// Lexicographic: the first differing element decides. When one array is a prefix of the
		// other, the shorter sorts first, so [1, 2] precedes [1, 2, 0]. Elements of as must be
		// Comparable.
		for (int i = 0, n = Math.min(as.length, bs.length); i < n; i++)
		{
			Comparable a = (Comparable) as[i];
			Object b = bs[i];

			// The same reference, including two nulls, counts as equal without calling compareTo.
			if (a != b)
			{
				if (a == null) return -1;
				if (b == null) return 1;

				int res = a.compareTo(b);
				if (res != 0) return res;
			}
		}
		if (as.length < bs.length) return -1;
		if (as.length > bs.length)return 1;
		return 0;
	}
}
