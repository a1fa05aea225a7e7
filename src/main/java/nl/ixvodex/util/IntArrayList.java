/*
 * A list of ints kept in a plain array, of which only the first size slots are in use.
 */
package nl.ixvodex.util;

import java.util.Arrays;

/**
 * Growable list of primitive ints.
 */
public final class IntArrayList {

	private int[] values;
	private int size = 0;

	public IntArrayList() {
		this(10);
	}

	public IntArrayList(final int capacity) {
		if (capacity < 0) throw new IllegalArgumentException("capacity < 0: " + capacity);
		values = new int[capacity];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int get(final int index) {
		checkIndex(index);
		return values[index];
	}

	public void add(final int value) {
		ensureCapacity(size + 1);
		values[size++] = value;
	}

	public void addAll(final int[] array) {
		ensureCapacity(size + array.length);
		System.arraycopy(array, 0, values, size, array.length);
		size += array.length;
	}

	/**
	 * Removes the element at index; later elements move one place down.
	 *
	 * @return the removed element
	 */
	public int remove(final int index) {
		checkIndex(index);
		final int res = values[index];
		// Moves the size - index - 1 later elements down one place. Removing the last element
		// moves none.
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		size--;
		return res;
	}

	/**
	 * @return a new array of exactly size() elements
	 */
	public int[] toArray() {
		return Arrays.copyOf(values, size);
	}

	private void ensureCapacity(final int capacity) {
		if (capacity <= values.length) return;
		// Grows to at least double the old length, so repeated adds copy rarely. For example, a
		// list made with capacity 0 grows to 1, then 2, then 4 as elements are added one by one.
		values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
	}

	private void checkIndex(final int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
	}
}
