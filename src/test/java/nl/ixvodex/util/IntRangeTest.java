package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntRangeTest {
	@Test
	public void overlapJoinAndCommonPart() {
		final IntRange a = IntRange.create(1, 5);
		final IntRange b = IntRange.create(4, 9);
		assertTrue(IntRange.overlaps(1, 5, 5, 9));
		assertFalse(IntRange.overlaps(1, 5, 6, 9));
		assertEquals(IntRange.create(1, 9), a.join(b));
		assertEquals(IntRange.create(4, 5), a.getCommon(b));
		assertTrue(a.compareTo(b) < 0);
	}
}
