/*
 * Tests two-argument float functions in array-array, array-scalar, scalar-array and scalar forms,
 * with their NaN handling, flags and names.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import static nl.ixvodex.util.TwoArgFloatMathFunctions.*;

public class TwoArgFloatMathFunctionsTest {
	private static final float NaN = Float.NaN;

	@Test
	public void scalarAndArrayForms() {
		final float[] a = {1, NaN, 6};
		final float[] b = {NaN, NaN, 2};
		final float[] res = new float[3];
		// A single NaN counts as absent: 1 + NaN gives 1, NaN + NaN stays NaN, 6 + 2 gives 8.
		ADD_SKIP_NAN.run(res, 0, 3, a, 0, 3, b, 0, 3);
		assertArrayEquals(new float[]{1, NaN, 8}, res, 0f);
		// Dividing by 0 gives NaN for each element here, not infinity: 1 / 0 and 6 / 0 both become
		// NaN.
		DIVIDE.run(res, 0, 3, a, 0, 3, 0f);
		assertArrayEquals(new float[]{NaN, NaN, NaN}, res, 0f);
		// The scalar comes first: 10 - a gives 9, NaN and 4.
		SUBTRACT.run(res, 0, 3, 10f, a, 0, 3);
		assertArrayEquals(new float[]{9, NaN, 4}, res, 0f);
		// Only b[2] = 2 is not NaN, so only that element of the fours gains 1.
		ADD_ONE_FOR_NON_MISSING.run(res, 0, 3, new float[]{4, 4, 4}, 0, 3, b, 0, 3);
		assertArrayEquals(new float[]{4, 4, 5}, res, 0f);
		assertEquals(6f, MAX_SKIP_NAN.run(NaN, 6f), 0f);
		assertEquals(3f, ABSOLUTE_DIFFERENCE.run(2f, 5f), 0f);
	}

	@Test
	public void flagsAndNamesDescribeTheFunction() {
		// |a - b| is not a shift of a, so Floats must not take its offset shortcut
		assertFalse(ABSOLUTE_DIFFERENCE.bIsIncrementer());
		assertEquals("maxSkipNaN", MAX_SKIP_NAN.toString());
		assertEquals("addOneForNonMissing", ADD_ONE_FOR_NON_MISSING.toString());
	}
}
