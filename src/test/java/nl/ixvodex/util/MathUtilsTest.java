/*
 * Checks MathUtils rounding, flooring, snapping to a resolution, comparing within a resolution,
 * atan2 and hypot against exact values or the JDK's own results.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilsTest {
	@Test
	public void roundingAndComparingWithAResolution() {
		assertEquals(-2, MathUtils.round(-2.5f));
		assertEquals(3, MathUtils.round(2.5));
		assertEquals(-3, MathUtils.floor(-2.1));
		assertEquals(0.3f, MathUtils.roundToResolution(0.26f, 0.1f), 1e-7f);
		// The gap alone does not decide: 0.14 and 0.1, 0.04 apart, count as equal, while 0.14 and
		// 0.16, only 0.02 apart, do not; two NaN values count as equal.
		assertTrue(MathUtils.equals(0.14f, 0.1f, 0.1f));
		assertFalse(MathUtils.equals(0.14f, 0.16f, 0.1f));
		assertTrue(MathUtils.equals(Float.NaN, Float.NaN, 0.1f));
		assertEquals(Math.atan2(1, -2), MathUtils.atan2(1, -2), 1e-4);
		assertEquals(5e200, MathUtils.hypot(3e200, 4e200), 1e188);
	}
}
