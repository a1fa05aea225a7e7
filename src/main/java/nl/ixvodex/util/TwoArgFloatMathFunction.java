/*
 * Declares a binary float operation with a scalar form and array forms. Each array form reads its
 * arrays from an offset with a step per array, and the last two take b or c as a single float.
 */
package nl.ixvodex.util;

public interface TwoArgFloatMathFunction {
	boolean isSkippingNaN();
	boolean aIsIncrementer();
	boolean bIsIncrementer();
	boolean aIsMultiplier();
	boolean bIsMultiplier();
	float run(float a, float b);
	void run(
			float[] a, int aOffset, int aStep,
			float[] b, int bOffset, int bStep,
			float[] c, int cOffset, int cStep
	);
	void run(
			float[] a, int aOffset, int aStep,
			float b,
			float[] c, int cOffset, int cStep
	);
	void run(
			float[] a, int aOffset, int aStep,
			float[] b, int bOffset, int bStep,
			float c
	);
}
