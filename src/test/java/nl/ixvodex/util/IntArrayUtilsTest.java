/*
 * Tests the sorted-array helpers for int, long, short, byte and char: binary searches, which
 * return -(insertion point) - 1 when the key is absent, merges of sorted arrays, and removal of
 * duplicates, values or indices. It also covers arrays holding a type's largest value and empty
 * ranges at the end of an array, including the searches that take an extra hint argument.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The integer array toolkits: int, long, short, byte and char.
 */
public class IntArrayUtilsTest {
	@Test
	public void intArrays() {
		final int[] sorted = {1, 3, 3, 7, 9};
		// The overload with a hint argument finds 7 at index 3.
		assertEquals(3, IntArrayUtils.binarySearch(sorted, 0, 5, 7, 4));
		// 2 would go at index 1, giving -1 - 1 = -2.
		assertEquals(-2, IntArrayUtils.binarySearch(sorted, 0, 5, 2));
		// range encoding: a negative value ends a run, so 12 lies inside 10..-13
		assertEquals(-3, IntArrayUtils.binarySearchIgnoreSign(new int[]{2, 10, -13}, 0, 3, 12));
		// The 3 from the second array is not added again, while the pair of 3s already in sorted
		// stays.
		assertArrayEquals(new int[]{1, 2, 3, 3, 7, 9}, IntArrayUtils.merge(sorted, new int[]{2, 3}));
		// removeDuplicates compacts in place, so it comes last
		assertArrayEquals(new int[]{1, 3, 7, 9}, IntArrayUtils.removeDuplicates(sorted));
	}

	@Test
	public void longArrays() {
		final long[] times = {0L, 3_600_000L, 7_200_000L, 7_200_000L};
		// 3,000,000 is 600,000 from index 1 and 3,000,000 from index 0, so index 1 wins.
		assertEquals(1, LongArrayUtils.binarySearchClosest(times, 3_000_000L));
		// 7,200,000 lies in both arrays and appears once.
		assertArrayEquals(new long[]{0L, 1L, 3_600_000L, 7_200_000L}, LongArrayUtils.merge(new long[]{0L, 3_600_000L, 7_200_000L}, new long[]{1L, 7_200_000L}));
		assertArrayEquals(new long[]{0L, 3_600_000L, 7_200_000L}, LongArrayUtils.removeDuplicates(times));
	}

	@Test
	public void shortByteAndCharArrays() {
		assertEquals(3, ShortArrayUtils.binarySearch(new short[]{-4, 0, 0, 12}, 0, 4, (short) 12));
		assertArrayEquals(new short[]{-4, 0, 5, 12}, ShortArrayUtils.merge(new short[]{-4, 0, 12}, new short[]{0, 5}));
		assertArrayEquals(new byte[]{-128, 0, 1, 127}, ByteArrayUtils.merge(new byte[]{-128, 1, 127}, new byte[]{0, 1}));
		assertArrayEquals(new byte[]{-1, 9}, ByteArrayUtils.removeDuplicates(new byte[]{-1, 9, 9}));
		// 'd' would go at index 4, after "aabc", giving -5.
		assertEquals(-5, CharArrayUtils.binarySearch("aabcx".toCharArray(), 0, 5, 'd'));
		assertArrayEquals("bcx".toCharArray(), CharArrayUtils.removeAll("aabcx".toCharArray(), 'a'));
	}

	@Test
	public void removeAllEmptiesASingleMatch() {
		// A single matching element leaves an empty array of each type.
		assertArrayEquals(new int[0], IntArrayUtils.removeAll(new int[]{5}, 5));
		assertArrayEquals(new long[0], LongArrayUtils.removeAll(new long[]{5}, 5));
		assertArrayEquals(new char[0], CharArrayUtils.removeAll(new char[]{'a'}, 'a'));
	}

	@Test
	public void largestShortIsNotTakenForAnEnd() {
		// 32767, the largest short, is merged as an ordinary value and ends up last.
		assertArrayEquals(new short[]{1, 32767}, ShortArrayUtils.merge(new short[]{32767}, new short[]{1}));
		assertArrayEquals(new short[]{1, 2, 32767}, ShortArrayUtils.merge(new short[]{1, 32767}, new short[]{2}));
		// With -9 as the second argument the element -9 does not count, so 32767 is the minimum.
		assertEquals(32767, ShortArrayUtils.min(new short[]{32767, -9}, (short) -9));
	}

	@Test
	public void largestValuesRemovalsAndEmptyRanges() {
		assertArrayEquals(new int[]{1, Integer.MAX_VALUE}, IntArrayUtils.merge(new int[]{Integer.MAX_VALUE}, new int[]{1}));
		assertArrayEquals(new long[]{1, 2, Long.MAX_VALUE}, LongArrayUtils.merge(new long[]{1, Long.MAX_VALUE}, new long[]{2}));
		// Indices given out of order still remove both elements.
		assertArrayEquals(new byte[0], ByteArrayUtils.remove(new byte[]{1, 2}, new int[]{1, 0}));
		// an index past the end is ignored
		assertArrayEquals(new byte[]{1}, ByteArrayUtils.remove(new byte[]{1, 2, 3}, new int[]{1, 2, 5}));
		// a repeated index removes its element once
		assertArrayEquals(new byte[]{1, 3}, ByteArrayUtils.remove(new byte[]{1, 2, 3}, new int[]{1, 1}));
		// empty ranges at the end of the array
		assertTrue(IntArrayUtils.isAscending(new int[]{1, 2}, 2, 0));
		// A range starting at index 2 with nothing in it counts as ascending.
		assertTrue(IntArrayUtils.isAscendingIgnoreSign(new int[]{1, -2}, 2, 0));
		assertTrue(CharArrayUtils.isAscending(new char[]{'a', 'b'}, 2, 0));
		// An empty range returns insertion point 0, so -1.
		assertEquals(-1, LongArrayUtils.binarySearch(new long[]{5}, 0, 0, 5));
		assertTrue(IntArrayUtils.isSorted(new int[]{1, 2}, 2, 0));
		// the hint overloads give the insertion point of an empty range too
		assertEquals(-1, IntArrayUtils.binarySearch(new int[0], 0, 0, 5, 0));
		// An empty range at index 1 returns insertion point 1, so -2.
		assertEquals(-2, IntArrayUtils.binarySearchIgnoreSign(new int[]{1, 2, 3}, 1, 0, 0, 0));
		assertEquals(-2, LongArrayUtils.binarySearch(new long[]{1, 2, 3}, 1, 0, 0, 0));
	}
}
