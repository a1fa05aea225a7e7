/*
 * Round-trips float, double, int and byte arrays through CompressUtils. Each case sizes the buffer
 * with getMaxCompressedSize, compresses into it, expands with a scratch buffer and compares the
 * result with the input. Lossy number types must come back within half their resolution, with NaN
 * kept as NaN.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CompressUtilsTest {
	@Test
	public void floatsComeBackWithinResolutionAndMissingStaysMissing() throws Exception {
		final float[] values = {1.25f, Float.NaN, -3.5f, 10.75f, 0f, Float.NaN, 7.5f};
		// The buffer is sized from the count, range and resolution; -3.5 to 10.75 at 0.25 spans 57
		// steps.
		final byte[] compressed = new byte[CompressUtils.getMaxCompressedSize(values.length, -3.5f, 10.75f, 0.25f)];
		// Returns the end offset of the written data, which then bounds the expand call.
		final int end = CompressUtils.compress(values, 0, values.length, compressed, 0, compressed.length, -3.5f, 10.75f, 0.25f, null);
		final float[] expanded = new float[values.length];
		// The last argument is a scratch buffer of 8 bytes per value.
		CompressUtils.expand(compressed, 0, end, expanded, 0, expanded.length, new byte[values.length * 8]);
		// The tolerance is half the resolution. JUnit counts NaN as equal to NaN here, so missing
		// positions must come back as NaN.
		assertArrayEquals(values, expanded, 0.125f);
		// The resolution is read back from the compressed bytes themselves.
		assertEquals(0.25, CompressUtils.getValueResolution(compressed, 0, end), 0d);
	}

	@Test
	public void doublesComeBackWithinResolution() throws Exception {
		final double[] values = {1000.001, Double.NaN, -2.5, 123456.789};
		final byte[] compressed = new byte[CompressUtils.getMaxCompressedSize(values.length, -2.5, 123456.789, 0.001)];
		final int end = CompressUtils.compress(values, 0, values.length, compressed, 0, compressed.length, -2.5, 123456.789, 0.001, null);
		final double[] expanded = new double[values.length];
		CompressUtils.expand(compressed, 0, end, expanded, 0, expanded.length, new byte[values.length * 8]);
		// The tolerance 0.0005 is half the resolution 0.001.
		assertArrayEquals(values, expanded, 0.0005);
	}

	@Test
	public void intsComeBackExactlyForSmallAndWideRanges() throws Exception {
		// The second set spans MAX_VALUE - (MIN_VALUE + 1) = 2^32 - 2, more than an int can hold,
		// yet it must round-trip exactly.
		for (final int[] values : new int[][]{{100, 101, 150, 355}, {Integer.MIN_VALUE + 1, 0, Integer.MAX_VALUE}}) {
			final int min = IntArrayUtils.min(values);
			final int max = IntArrayUtils.max(values);
			final byte[] compressed = new byte[CompressUtils.getMaxCompressedSize(values.length, min, max)];
			final int end = CompressUtils.compress(values, 0, values.length, compressed, 0, compressed.length, min, max);
			final int[] expanded = new int[values.length];
			CompressUtils.expand(compressed, 0, end, expanded, 0, expanded.length, new byte[values.length * 4]);
			assertArrayEquals(values, expanded);
		}
	}

	@Test
	public void bytesThatDoNotCompressStayInsideTheGivenLength() throws Exception {
		// no two neighbours are equal, so the compressed form is longer than the raw one
		final byte[] raw = new byte[64];
		for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 37);
		final int length = CompressUtils.getMaxCompressedSize(raw.length, 1);
		final byte[] compressed = new byte[length + 16];
		// With output capped at the maximum size, compress fills exactly that many bytes.
		assertEquals(length, CompressUtils.compress(raw, 0, raw.length, compressed, 0, length, 1));
		// The 16 bytes past the given length stay zero, so nothing is written beyond it.
		assertArrayEquals(new byte[16], Arrays.copyOfRange(compressed, length, compressed.length));
	}
}
