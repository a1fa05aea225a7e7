/*
 * Tests IntRange: overlap of two inclusive ranges, joining two ranges into the range spanning
 * both, their common part, ordering by position, and removing a set of ranges from an array.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class IntRangeTest {
	@Test
	public void overlapJoinAndCommonPart() {
		final IntRange a = IntRange.create(1, 5);
		final IntRange b = IntRange.create(4, 9);
		// The ranges touch at 5 and count as overlapping, so both ends are inclusive.
		assertTrue(IntRange.overlaps(1, 5, 5, 9));
		assertFalse(IntRange.overlaps(1, 5, 6, 9));
		assertEquals(IntRange.create(1, 9), a.join(b));
		assertEquals(IntRange.create(4, 5), a.getCommon(b));
		// a starts at 1, before b at 4, so it sorts first.
		assertTrue(a.compareTo(b) < 0);
	}

	@Test
	public void removeIgnoresRangesThatAreNotInTheArray() {
		final IntRange[] all = {IntRange.create(1, 2), IntRange.create(3, 4)};
		// 7..9 is not in the array and is ignored; only 3..4 is removed.
		final IntRange[] res = IntRange.remove(all, new HashSet<>(Arrays.asList(IntRange.create(3, 4), IntRange.create(7, 9))));
		assertArrayEquals(new IntRange[]{IntRange.create(1, 2)}, res);
	}
}
