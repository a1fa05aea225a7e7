package nl.ixvodex.util;

/**
 * Implementations read one input range and write an output range whose length is given separately.
 */
public interface OneArgFloatMathFunction
{
	/** Applies the math function to inLength values of in1 starting at in1Pos and stores the result in out starting at outPos */
	void run(float[] out, int outPos, int outLength, float[] in1, int in1Pos, int inLength);
}
