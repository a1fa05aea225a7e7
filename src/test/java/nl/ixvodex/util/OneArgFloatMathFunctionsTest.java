/*
 * Runs one-argument float functions from a source range into a destination range, also in place on
 * one array, with NaN passing through ABS and INV.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class OneArgFloatMathFunctionsTest {
	@Test
	public void resultsGoToTheFirstArray() {
		final float[] values = {-4, 0.5f, Float.NaN};
		final float[] res = new float[4];
		// Writes into res[1] to res[3], so res[0] keeps its 0.
		OneArgFloatMathFunctions.ABS.run(res, 1, 3, values, 0, 3);
		assertArrayEquals(new float[]{0, 4, 0.5f, Float.NaN}, res, 0f);
		OneArgFloatMathFunctions.INV.run(values, 0, 2, values, 0, 2);
		assertArrayEquals(new float[]{-0.25f, 2, Float.NaN}, values, 0f);
		OneArgFloatMathFunctions.ZERO_FOR_NAN_ONE_FOR_NON_NAN.run(values, 0, 3, values, 0, 3);
		assertArrayEquals(new float[]{1, 1, 0}, values, 0f);
	}
}
