/*
 * Tests IntSet and LongSet: add, remove, contains, minimum, and clones that change without
 * affecting the original. It also checks that the extreme int values are stored and found
 * correctly.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class IntSetTest {
	/**
	 * toArray gives no order, so the result is sorted before comparing.
	 */
	private static int[] sorted(final IntSet set) {
		final int[] res = set.toArray();
		Arrays.sort(res);
		return res;
	}

	@Test
	public void addRemoveContainsAndCloneStayApart() {
		// The repeated 3 is stored once.
		final IntSet set = new IntSet(new int[]{3, -70, 64, 3, 1000});
		assertTrue(set.add(-1));
		// add returns false for a value already present.
		assertFalse(set.add(64));
		assertTrue(set.remove(3));
		assertFalse(set.contains(3));
		assertEquals(-70, set.getMin());
		// the clone has its own blocks: changing one set leaves the other as it was
		final IntSet clone = set.clone();
		assertTrue(clone.add(65));
		assertTrue(set.remove(64));
		assertArrayEquals(new int[]{-70, -1, 64, 65, 1000}, sorted(clone));
		assertArrayEquals(new int[]{-70, -1, 1000}, sorted(set));

		// LongSet keeps whole hours, minutes and seconds, ints and longs in IntSets and a HashSet
		final LongSet times = new LongSet(new long[]{7_200_000L, 90_000L, 5_000L, 7L, 1L << 40});
		final LongSet timesClone = times.clone();
		// 7 is already present, so add returns false.
		assertFalse(times.add(7L));
		assertTrue(times.remove(5_000L));
		assertTrue(timesClone.add(-3_600_000L));
		// Values of all sizes, up to 2 to the 40th, come back in ascending order.
		assertArrayEquals(new long[]{7L, 90_000L, 7_200_000L, 1L << 40}, times.toSortedArray());
		assertArrayEquals(new long[]{-3_600_000L, 7L, 5_000L, 90_000L, 7_200_000L, 1L << 40}, timesClone.toSortedArray());
	}

	@Test
	public void extremeValuesKeepTheirOwnPlace() {
		final IntSet set = new IntSet(new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE});
		// A value near MAX_VALUE that was never added is not reported as present.
		assertFalse(set.contains(Integer.MAX_VALUE - 63));
		assertArrayEquals(new int[]{Integer.MIN_VALUE, Integer.MAX_VALUE}, sorted(set));
		assertEquals(Integer.MIN_VALUE, set.getMin());
	}
}
