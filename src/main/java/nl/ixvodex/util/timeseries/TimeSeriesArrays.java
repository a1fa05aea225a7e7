/*
 * Holds time series arrays in insertion order in a growable array, of which only the first size
 * slots are in use; null elements are rejected both on construction and on add.
 */
package nl.ixvodex.util.timeseries;

import java.util.Arrays;

/**
 * Ordered group of time series arrays.
 */
public final class TimeSeriesArrays {
	private TimeSeriesArray[] arrays;
	private int size;

	public TimeSeriesArrays(final TimeSeriesArray... arrays) {
		if (arrays == null) throw new IllegalArgumentException("arrays == null");
		for (final TimeSeriesArray array : arrays) {
			if (array == null) throw new IllegalArgumentException("array == null");
		}
		// Cloned so later writes to the caller's array do not change this group.
		this.arrays = arrays.clone();
		this.size = arrays.length;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public TimeSeriesArray get(final int index) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		return arrays[index];
	}

	public void add(final TimeSeriesArray array) {
		if (array == null) throw new IllegalArgumentException("array == null");
		// Grows when full, e.g. from 0 to 4 slots, then from 4 to 12.
		if (size == arrays.length) arrays = Arrays.copyOf(arrays, size * 2 + 4);
		arrays[size++] = array;
	}
}
