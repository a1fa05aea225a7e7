/*
 * Checks that FloatRange equality and hashing follow both bounds, and that getCommon on FloatRange
 * and DoubleRange returns the overlap or the EMPTY constant when the ranges are disjoint.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class FloatRangeTest {
	@Test
	public void hashFollowsBothBounds() {
		// The upper bounds 0f and -0f must count as equal bounds.
		assertEquals(new FloatRange(-1, 0f), new FloatRange(-1, -0f));
		assertNotEquals(new FloatRange(1, 5).hashCode(), new FloatRange(2, 5).hashCode());
	}

	@Test
	public void commonPartOfRangesThatDoNotOverlapIsEmpty() {
		assertEquals(new FloatRange(3, 4), new FloatRange(1, 4).getCommon(new FloatRange(3, 6)));
		// The ranges [1, 2] and [3, 4] share no point, so the expected result is the EMPTY
		// constant.
		assertEquals(FloatRange.EMPTY, new FloatRange(1, 2).getCommon(new FloatRange(3, 4)));
		assertEquals(new DoubleRange(3, 4), new DoubleRange(1, 4).getCommon(new DoubleRange(3, 6)));
		assertEquals(DoubleRange.EMPTY, new DoubleRange(1, 2).getCommon(new DoubleRange(3, 4)));
	}
}
