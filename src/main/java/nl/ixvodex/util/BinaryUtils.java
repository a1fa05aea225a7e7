/*
 * Encodes and decodes numbers in byte arrays, as single values at a position or as ranges of whole
 * arrays. The public methods rest on the private getBits and putBits, which read and write size
 * bytes in the chosen order, and on getCode, which adds sign extension for signed NumberTypes.
 * Array copies first pass checkArgs, which checks both ranges and that the byte length equals
 * element count times element size, before any byte is touched. The scaled real copies then either
 * hand FLOAT and DOUBLE to ByteBuffer or convert each value through offset, reciprocal resolution
 * and missing code.
 */
package nl.ixvodex.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes numbers in byte arrays. Methods without a byte order and without the LE suffix
 * are big-endian, as DataOutput writes them.
 * <p>
 * The copy methods with a NumberType, an offset and a resolution store a value v as the integer
 * code round((v - offset) / resolution) and NaN as missingValue; they read a code back as
 * offset + code * resolution and missingValue as NaN. For FLOAT and DOUBLE the raw IEEE values
 * are stored and offset, resolution and missingValue are ignored. Lengths of byte arrays are in
 * bytes, lengths of other arrays in elements.
 */
public final class BinaryUtils {

	private BinaryUtils() {
	}

	public static int indexOfLowestSetBit(final long bits) {
		// Gives 64 when bits is 0, and 3 for 0b1000.
		return Long.numberOfTrailingZeros(bits);
	}

	public static int indexOfHighestSetBit(final long bits) {
		// Gives -1 when bits is 0; for 0b1000 it is 63 - 60 = 3.
		return 63 - Long.numberOfLeadingZeros(bits);
	}

	//--- single values ---------------------------------------------------------------------------------------------

	public static int getUnsignedShort(final byte[] src, final int pos) {
		// Read as unsigned, so bytes FF FF give 65535, never a negative number.
		return (int) getBits(src, pos, 2, true);
	}

	public static void putUnsignedShort(final byte[] dst, final int pos, final int value) {
		// Only the lowest 16 bits of value are written; higher bits are dropped without a check.
		putBits(dst, pos, 2, true, value);
	}

	public static int getInt(final byte[] src, final int pos) {
		// The four bytes fill the low 32 bits of the long and the int cast turns 0xFFFFFFFF into
		// -1.
		return (int) getBits(src, pos, 4, true);
	}

	public static void putInt(final byte[] dst, final int pos, final int value) {
		putBits(dst, pos, 4, true, value);
	}

	public static int getIntLE(final byte[] src, final int pos) {
		return (int) getBits(src, pos, 4, false);
	}

	public static void putIntLE(final byte[] dst, final int pos, final int value) {
		putBits(dst, pos, 4, false, value);
	}

	public static long getLong(final byte[] src, final int pos) {
		return getBits(src, pos, 8, true);
	}

	public static double getDouble(final byte[] src, final int pos) {
		// The eight bytes are taken as raw IEEE bits, the counterpart of putDouble, which writes
		// doubleToRawLongBits.
		return Double.longBitsToDouble(getBits(src, pos, 8, true));
	}

	public static void putDouble(final byte[] dst, final int pos, final double value) {
		putBits(dst, pos, 8, true, Double.doubleToRawLongBits(value));
	}

	public static double getDoubleLE(final byte[] src, final int pos) {
		return Double.longBitsToDouble(getBits(src, pos, 8, false));
	}

	public static void putDoubleLE(final byte[] dst, final int pos, final double value) {
		putBits(dst, pos, 8, false, Double.doubleToRawLongBits(value));
	}

	/**
	 * Reads an integer of numberType.getSize() bytes; signed types are sign-extended. The missing
	 * value is returned as stored, e.g. -128 for INT8 and 255 for UINT8.
	 */
	public static long getLong(final byte[] src, final int pos, final NumberType numberType, final ByteOrder byteOrder) {
		checkInteger(numberType);
		// Any byte order other than BIG_ENDIAN, null included, is read as little-endian.
		return getCode(src, pos, numberType, byteOrder == ByteOrder.BIG_ENDIAN);
	}

	public static int getInt(final byte[] src, final int pos, final NumberType numberType, final ByteOrder byteOrder) {
		// Narrowing cast: a UINT32 code above Integer.MAX_VALUE comes back negative, e.g.
		// 4294967295 as -1.
		return (int) getLong(src, pos, numberType, byteOrder);
	}

	/**
	 * Writes the lowest numberType.getSize() bytes of value.
	 */
	public static void putLong(final byte[] dst, final int pos, final NumberType numberType, final ByteOrder byteOrder, final long value) {
		checkInteger(numberType);
		// No range check: for INT8, value 300 stores only its low byte, 44.
		putBits(dst, pos, numberType.getSize(), byteOrder == ByteOrder.BIG_ENDIAN, value);
	}

	public static void putInt(final byte[] dst, final int pos, final NumberType numberType, final ByteOrder byteOrder, final int value) {
		putLong(dst, pos, numberType, byteOrder, value);
	}

	//--- raw arrays ------------------------------------------------------------------------------------------------

	public static void copy(final int[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final ByteOrder byteOrder) {
		checkArgs(src.length, srcPos, srcLen, dst.length, dstPos, dstLen, 4, false);
		// The wrapped buffer spans exactly dstLen bytes and checkArgs has made dstLen equal 4 *
		// srcLen, so the put fills it exactly.
		ByteBuffer.wrap(dst, dstPos, dstLen).order(byteOrder).asIntBuffer().put(src, srcPos, srcLen);
	}

	public static void copy(final float[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final ByteOrder byteOrder) {
		checkArgs(src.length, srcPos, srcLen, dst.length, dstPos, dstLen, 4, false);
		ByteBuffer.wrap(dst, dstPos, dstLen).order(byteOrder).asFloatBuffer().put(src, srcPos, srcLen);
	}

	public static void copy(final double[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final ByteOrder byteOrder) {
		checkArgs(src.length, srcPos, srcLen, dst.length, dstPos, dstLen, 8, false);
		ByteBuffer.wrap(dst, dstPos, dstLen).order(byteOrder).asDoubleBuffer().put(src, srcPos, srcLen);
	}

	public static void copy(final byte[] src, final int srcPos, final int srcLen, final double[] dst, final int dstPos, final int dstLen, final ByteOrder byteOrder) {
		checkArgs(dst.length, dstPos, dstLen, src.length, srcPos, srcLen, 8, true);
		// Reading goes the other way: dstLen doubles are taken from srcLen == 8 * dstLen bytes
		// starting at srcPos.
		ByteBuffer.wrap(src, srcPos, srcLen).order(byteOrder).asDoubleBuffer().get(dst, dstPos, dstLen);
	}

	//--- integer arrays --------------------------------------------------------------------------------------------

	public static void copy(final byte[] src, final int srcPos, final int srcLen, final int[] dst, final int dstPos, final int dstLen, final NumberType numberType, final ByteOrder byteOrder) {
		checkInteger(numberType);
		final int size = numberType.getSize();
		checkArgs(dst.length, dstPos, dstLen, src.length, srcPos, srcLen, size, true);
		final boolean bigEndian = byteOrder == ByteOrder.BIG_ENDIAN;
		// i steps through the bytes by size while j counts elements; the loop ends on the element
		// count, which checkArgs ties to srcLen.
		for (int i = srcPos, j = dstPos, n = dstPos + dstLen; j < n; i += size, j++) {
			// For UINT32 the int cast makes codes above Integer.MAX_VALUE negative; the long[]
			// variant below keeps them.
			dst[j] = (int) getCode(src, i, numberType, bigEndian);
		}
	}

	public static void copy(final byte[] src, final int srcPos, final int srcLen, final long[] dst, final int dstPos, final int dstLen, final NumberType numberType, final ByteOrder byteOrder) {
		checkInteger(numberType);
		final int size = numberType.getSize();
		checkArgs(dst.length, dstPos, dstLen, src.length, srcPos, srcLen, size, true);
		final boolean bigEndian = byteOrder == ByteOrder.BIG_ENDIAN;
		for (int i = srcPos, j = dstPos, n = dstPos + dstLen; j < n; i += size, j++) {
			dst[j] = getCode(src, i, numberType, bigEndian);
		}
	}

	/**
	 * Stores value - offset, big-endian. Every code of the type can be used, the missing value
	 * included, so INT32 with offset 0 holds any int.
	 */
	public static void copy(final int[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final NumberType numberType, final int offset) {
		checkInteger(numberType);
		final int size = numberType.getSize();
		checkArgs(src.length, srcPos, srcLen, dst.length, dstPos, dstLen, size, false);
		// full range of the type, e.g. -128..127 for INT8, 0..255 for UINT8
		final long min = numberType.getMinAllowedValue() < 0 ? numberType.getMinAllowedValue() - 1 : 0;
		// For a signed type the extra code lies one below the minimum, for an unsigned type one
		// above the maximum, so the missing code is usable too; INT8 with offset 10 takes values
		// -118..137.
		final long max = numberType.getMinAllowedValue() < 0 ? numberType.getMaxAllowedValue() : numberType.getMaxAllowedValue() + 1;
		for (int i = srcPos, j = dstPos, n = srcPos + srcLen; i < n; i++, j += size) {
			// Subtracting in long keeps int extremes from wrapping before the range check, e.g.
			// Integer.MIN_VALUE - 1.
			final long code = (long) src[i] - offset;
			if (code < min || code > max) throw new IllegalArgumentException("value " + src[i] + " - offset " + offset + " does not fit in " + numberType);
			// Always big-endian; the reverse methods below read with the same order.
			putBits(dst, j, size, true, code);
		}
	}

	/**
	 * Reverse of copy(int[], .., NumberType, int offset): code + offset.
	 */
	public static void copy(final byte[] src, final int srcPos, final int srcLen, final int[] dst, final int dstPos, final int dstLen, final NumberType numberType, final int offset) {
		checkInteger(numberType);
		final int size = numberType.getSize();
		checkArgs(dst.length, dstPos, dstLen, src.length, srcPos, srcLen, size, true);
		for (int i = srcPos, j = dstPos, n = dstPos + dstLen; j < n; i += size, j++) {
			// The sum is formed in long and then cast, so code + offset outside the int range
			// wraps.
			dst[j] = (int) (getCode(src, i, numberType, true) + offset);
		}
	}

	public static void copy(final byte[] src, final int srcPos, final int srcLen, final long[] dst, final int dstPos, final int dstLen, final NumberType numberType, final int offset) {
		checkInteger(numberType);
		final int size = numberType.getSize();
		checkArgs(dst.length, dstPos, dstLen, src.length, srcPos, srcLen, size, true);
		for (int i = srcPos, j = dstPos, n = dstPos + dstLen; j < n; i += size, j++) {
			// Here the long sum is kept, so no result wraps as in the int[] variant.
			dst[j] = getCode(src, i, numberType, true) + offset;
		}
	}

	//--- scaled real arrays ----------------------------------------------------------------------------------------

	/**
	 * Codes outside the valid range of the type (see NumberType.getMinAllowedValue) are clamped to
	 * it, so a value never turns into the missing code.
	 */
	public static void copy(final float[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen,
	                        final NumberType numberType, final float offset, final float resolution, final int missingValue, final ByteOrder byteOrder) {
		final int size = numberType.getSize();
		checkArgs(src.length, srcPos, srcLen, dst.length, dstPos, dstLen, size, false);
		// FLOAT ignores offset, resolution and missingValue and copies the raw floats; dstLen was
		// already checked against 4 bytes per value.
		if (numberType == NumberType.FLOAT) {
			copy(src, srcPos, srcLen, dst, dstPos, dstLen, byteOrder);
			return;
		}
		if (numberType == NumberType.DOUBLE) {
			final ByteBuffer buffer = ByteBuffer.wrap(dst, dstPos, dstLen).order(byteOrder);
			// Each float is widened to double, so a NaN is stored as a double NaN, not as the
			// missing code.
			for (int i = srcPos, n = srcPos + srcLen; i < n; i++) buffer.putDouble(src[i]);
			return;
		}
		// Throws before anything is written if the resolution gives a NaN or infinite reciprocal.
		final float reciprocalResolution = getReciprocalResolution(resolution);
		final boolean bigEndian = byteOrder == ByteOrder.BIG_ENDIAN;
		final long min = numberType.getMinAllowedValue();
		final long max = numberType.getMaxAllowedValue();
		for (int i = srcPos, j = dstPos, n = srcPos + srcLen; i < n; i++, j += size) {
			final float value = src[i];
			// in double, a float product loses the fraction from about 2^23 on
			final long code = value != value ? missingValue : clamp(MathUtils.roundToLong(((double) value - offset) * reciprocalResolution), min, max);
			// missingValue is written as its low size bytes, like any other code.
			putBits(dst, j, size, bigEndian, code);
		}
	}

	/**
	 * Reverse of the float copy above; gives the same values as IndexMap.expand.
	 */
	public static void copy(final byte[] src, final int srcPos, final int srcLen, final float[] dst, final int dstPos, final int dstLen,
	                        final NumberType numberType, final float offset, final float resolution, final int missingValue, final ByteOrder byteOrder) {
		final int size = numberType.getSize();
		checkArgs(dst.length, dstPos, dstLen, src.length, srcPos, srcLen, size, true);
		if (numberType == NumberType.FLOAT) {
			ByteBuffer.wrap(src, srcPos, srcLen).order(byteOrder).asFloatBuffer().get(dst, dstPos, dstLen);
			return;
		}
		if (numberType == NumberType.DOUBLE) {
			final ByteBuffer buffer = ByteBuffer.wrap(src, srcPos, srcLen).order(byteOrder);
			// Each double is narrowed to float, so values beyond the float range become infinite.
			for (int j = dstPos, n = dstPos + dstLen; j < n; j++) dst[j] = (float) buffer.getDouble();
			return;
		}
		final float reciprocalResolution = getReciprocalResolution(resolution);
		final boolean bigEndian = byteOrder == ByteOrder.BIG_ENDIAN;
		// Missing detection compares the raw stored bytes, not the decoded code, so for UINT8 a
		// missingValue of -1 or 255 both match byte FF.
		final long missingBits = getMissingBits(missingValue, size);
		for (int i = srcPos, j = dstPos, n = dstPos + dstLen; j < n; i += size, j++) {
			if (getBits(src, i, size, bigEndian) == missingBits) {
				dst[j] = Float.NaN;
				continue;
			}
			// Divides by the reciprocal instead of multiplying by the resolution; with offset 10
			// and reciprocal 2, code 7 gives 13.5.
			dst[j] = offset + getCode(src, i, numberType, bigEndian) / reciprocalResolution;
		}
	}

	/**
	 * Big-endian; codes outside the valid range of the type are clamped to it.
	 */
	public static void copy(final double[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen,
	                        final NumberType numberType, final double offset, final double resolution, final int missingValue) {
		final int size = numberType.getSize();
		checkArgs(src.length, srcPos, srcLen, dst.length, dstPos, dstLen, size, false);
		if (numberType == NumberType.DOUBLE) {
			// This overload takes no byte order: DOUBLE and FLOAT data are big-endian, like the
			// integer codes.
			copy(src, srcPos, srcLen, dst, dstPos, dstLen, ByteOrder.BIG_ENDIAN);
			return;
		}
		if (numberType == NumberType.FLOAT) {
			final ByteBuffer buffer = ByteBuffer.wrap(dst, dstPos, dstLen);
			// ByteBuffer.wrap starts big-endian, so no order call is needed to match.
			for (int i = srcPos, n = srcPos + srcLen; i < n; i++) buffer.putFloat((float) src[i]);
			return;
		}
		final double reciprocalResolution = getReciprocalResolution(resolution);
		final long min = numberType.getMinAllowedValue();
		final long max = numberType.getMaxAllowedValue();
		for (int i = srcPos, j = dstPos, n = srcPos + srcLen; i < n; i++, j += size) {
			final double value = src[i];
			// Same encoding as the float version, computed in double throughout.
			final long code = value != value ? missingValue : clamp(MathUtils.roundToLong((value - offset) * reciprocalResolution), min, max);
			putBits(dst, j, size, true, code);
		}
	}

	/**
	 * Reverse of the double copy above.
	 */
	public static void copy(final byte[] src, final int srcPos, final int srcLen, final double[] dst, final int dstPos, final int dstLen,
	                        final NumberType numberType, final double offset, final double resolution, final int missingValue) {
		final int size = numberType.getSize();
		checkArgs(dst.length, dstPos, dstLen, src.length, srcPos, srcLen, size, true);
		if (numberType == NumberType.DOUBLE) {
			copy(src, srcPos, srcLen, dst, dstPos, dstLen, ByteOrder.BIG_ENDIAN);
			return;
		}
		if (numberType == NumberType.FLOAT) {
			final ByteBuffer buffer = ByteBuffer.wrap(src, srcPos, srcLen);
			for (int j = dstPos, n = dstPos + dstLen; j < n; j++) dst[j] = buffer.getFloat();
			return;
		}
		final double reciprocalResolution = getReciprocalResolution(resolution);
		// Computed once; for INT16 a missingValue of -32768 becomes 0x8000.
		final long missingBits = getMissingBits(missingValue, size);
		for (int i = srcPos, j = dstPos, n = dstPos + dstLen; j < n; i += size, j++) {
			if (getBits(src, i, size, true) == missingBits) {
				dst[j] = Double.NaN;
				continue;
			}
			// With offset 10 and reciprocal 2, code -3 gives 8.5.
			dst[j] = offset + getCode(src, i, numberType, true) / reciprocalResolution;
		}
	}

	//--- helpers ---------------------------------------------------------------------------------------------------

	// unsigned value of size bytes
	private static long getBits(final byte[] src, final int pos, final int size, final boolean bigEndian) {
		long res = 0;
		if (bigEndian) {
			// res collects bytes most significant first, so big-endian bytes 01 02 give 0x0102 =
			// 258; the little-endian loop walks from the last byte back to get the same order.
			for (int i = pos, n = pos + size; i < n; i++) res = (res << 8) | (src[i] & 0xFF);
		} else {
			for (int i = pos + size - 1; i >= pos; i--) res = (res << 8) | (src[i] & 0xFF);
		}
		return res;
	}

	private static void putBits(final byte[] dst, final int pos, final int size, final boolean bigEndian, long bits) {
		if (bigEndian) {
			// Writes the lowest byte last in the range and shifts right unsigned, so only the low
			// size bytes of bits are used; putInt of 0x01020304 stores 01 02 03 04.
			for (int i = pos + size - 1; i >= pos; i--, bits >>>= 8) dst[i] = (byte) bits;
		} else {
			for (int i = pos, n = pos + size; i < n; i++, bits >>>= 8) dst[i] = (byte) bits;
		}
	}

	// value of an integer type, sign-extended for signed types
	private static long getCode(final byte[] src, final int pos, final NumberType numberType, final boolean bigEndian) {
		final int size = numberType.getSize();
		final long bits = getBits(src, pos, size, bigEndian);
		// Eight bytes need no extension since the 64 bits already carry the sign; unsigned types
		// return the bits as read.
		if (size == 8 || numberType.getMinAllowedValue() >= 0) return bits;
		final int shift = 64 - size * 8;
		// Shifting the top stored bit into bit 63 and back arithmetically copies it into the high
		// bits; INT16 bytes FF FE give 0xFFFE, shift 48, result -2.
		return bits << shift >> shift;
	}

	// the stored bytes of missingValue, as getBits reads them; e.g. 0xFFFFFFFF for UINT32 (-1 as int)
	private static long getMissingBits(final int missingValue, final int size) {
		// At 8 bytes the int is sign-extended to a long, matching all 64 bits getBits reads; -1
		// gives all ones.
		if (size >= 8) return missingValue;
		// Smaller types keep only the low size * 8 bits, matching the unsigned value getBits
		// returns.
		return missingValue & ((1L << (size * 8)) - 1);
	}

	private static long clamp(final long code, final long min, final long max) {
		if (code < min) return min;
		// Values inside the range pass through unchanged.
		return Math.min(code, max);
	}

	private static float getReciprocalResolution(final float resolution) {
		final float res = MathUtils.getReciprocalResolution(resolution);
		// res != res is the NaN test.
		if (res != res || Float.isInfinite(res)) throw new IllegalArgumentException("Invalid resolution for an integer type " + resolution);
		return res;
	}

	private static double getReciprocalResolution(final double resolution) {
		final double res = MathUtils.getReciprocalResolution(resolution);
		if (res != res || Double.isInfinite(res)) throw new IllegalArgumentException("Invalid resolution for an integer type " + resolution);
		return res;
	}

	private static void checkInteger(final NumberType numberType) {
		// Rejects any type whose isInteger is false before any byte is read or written.
		if (!numberType.isInteger()) throw new IllegalArgumentException(numberType + " is not an integer type");
	}

	/**
	 * Checks both ranges and that the byte range holds exactly the elements.
	 */
	private static void checkArgs(final int arrayLength, final int pos, final int length, final int bytesLength, final int bytesPos, final int bytesLen, final int elementSize, final boolean fromBytes) {
		final String arrayName = fromBytes ? "dst" : "src";
		final String bytesName = fromBytes ? "src" : "dst";
		checkArg(arrayName, arrayLength, pos, length);
		checkArg(bytesName, bytesLength, bytesPos, bytesLen);
		// Multiplied in long so a large length times 8 cannot overflow into a false match; 3 INT16
		// values need bytesLen 6.
		if ((long) length * elementSize != bytesLen)
			throw new IllegalArgumentException(bytesName + "Len != " + arrayName + "Len * " + elementSize + ": " + bytesLen + " != " + length + " * " + elementSize);
	}

	private static void checkArg(final String arrayName, final int arrayLength, final int pos, final int length) {
		if (pos < 0) throw new IllegalArgumentException(arrayName + "Pos < 0: " + pos);
		if (length < 0) throw new IllegalArgumentException(arrayName + "Len < 0: " + length);
		// pos + length in long, so values near Integer.MAX_VALUE cannot wrap to a small sum and
		// pass.
		if ((long) pos + length > arrayLength)
			throw new IllegalArgumentException(arrayName + "Pos + " + arrayName + "Len > " + arrayName + ".length: " + pos + " + " + length + " > " + arrayLength);
	}
}
