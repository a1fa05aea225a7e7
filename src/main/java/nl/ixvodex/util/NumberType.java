package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Binary number types used to store values in byte arrays.
 * <p>
 * An integer type keeps one code out of its valid range for missing values: the lowest value for
 * signed types (INT8 -128) and the highest for unsigned types (UINT8 255). The int id is written
 * to files and streams and must never change; it is not the ordinal.
 */
public enum NumberType {
	/**
	 * Arguments: persisted id, bytes per value, integer, signed.
	 */
	INT8(1, 1, true, true),
	UINT8(2, 1, true, false),
	INT16(3, 2, true, true),
	UINT16(4, 2, true, false),
	INT24(5, 3, true, true),
	UINT24(6, 3, true, false),
	INT32(7, 4, true, true),
	UINT32(8, 4, true, false),
	INT64(9, 8, true, true),
	FLOAT(10, 4, false, true),
	DOUBLE(11, 8, false, true);

	public static final int INT32_SIZE = 4;
	public static final int FLOAT_SIZE = 4;
	public static final int DOUBLE_SIZE = 8;

	public static final List<NumberType> SIGNED_INTEGER_TYPES = Collections.unmodifiableList(Arrays.asList(INT8, INT16, INT24, INT32, INT64));
	public static final List<NumberType> UNSIGNED_INTEGER_TYPES = Collections.unmodifiableList(Arrays.asList(UINT8, UINT16, UINT24, UINT32));
	// all integer types, smallest size first
	public static final List<NumberType> INTEGER_LIST = Collections.unmodifiableList(Arrays.asList(INT8, UINT8, INT16, UINT16, INT24, UINT24, INT32, UINT32, INT64));

	private final int intId;
	private final int size;
	private final boolean integer;
	private final long defaultMissingValue;
	private final long minAllowedValue;
	private final long maxAllowedValue;

	NumberType(final int intId, final int size, final boolean integer, final boolean signed) {
		this.intId = intId;
		this.size = size;
		this.integer = integer;
		if (!integer) {
			// the missing value is the bit pattern of NaN, every other value is valid
			defaultMissingValue = size == 4 ? Float.floatToIntBits(Float.NaN) : Double.doubleToLongBits(Double.NaN);
			// Float types accept every long, so getBestSuitableIntType must skip them explicitly.
			minAllowedValue = Long.MIN_VALUE;
			maxAllowedValue = Long.MAX_VALUE;
		} else if (signed) {
			// e.g. INT16: missing -32768, valid -32767..32767
			defaultMissingValue = Long.MIN_VALUE >> (64 - size * 8);
			// For INT64 the shift is 0: missing is Long.MIN_VALUE and valid is the rest of the
			// long range. For INT24: missing -8388608, valid -8388607..8388607.
			minAllowedValue = defaultMissingValue + 1;
			maxAllowedValue = Long.MAX_VALUE >> (64 - size * 8);
		} else {
			// e.g. UINT16: missing 65535, valid 0..65534
			defaultMissingValue = -1L >>> (64 - size * 8);
			minAllowedValue = 0;
			// UINT32: missing 4294967295, valid 0..4294967294. There is no UINT64, so this shift
			// never needs a width of 64.
			maxAllowedValue = defaultMissingValue - 1;
		}
	}

	/**
	 * Persisted id, fits in a byte.
	 */
	public int getIntId() {
		return intId;
	}

	/**
	 * @return null when no type has this id
	 */
	public static NumberType getByIntId(final int intId) {
		for (final NumberType numberType : values()) {
			// Linear search over 11 constants; id 0 or an unknown id gives null.
			if (numberType.intId == intId) return numberType;
		}
		return null;
	}

	/**
	 * @return bytes per value
	 */
	public int getSize() {
		return size;
	}

	public boolean isInteger() {
		return integer;
	}

	/**
	 * The code stored for a missing value. Callers of the types up to 32 bits cast it to int, for
	 * UINT32 that gives -1, the same bits.
	 */
	public long getDefaultMissingValue() {
		return defaultMissingValue;
	}

	/**
	 * Lowest valid code, the missing value excluded.
	 */
	public long getMinAllowedValue() {
		return minAllowedValue;
	}

	/**
	 * Highest valid code, the missing value excluded.
	 */
	public long getMaxAllowedValue() {
		return maxAllowedValue;
	}

	public static NumberType getSignedIntType(final int bits) {
		for (final NumberType numberType : SIGNED_INTEGER_TYPES) {
			// Only 8, 16, 24, 32 and 64 bits match; any other bit count throws.
			if (numberType.size * 8 == bits) return numberType;
		}
		throw new IllegalArgumentException("No signed int type of " + bits + " bits");
	}

	public static NumberType getUnsignedIntType(final int bits) {
		for (final NumberType numberType : UNSIGNED_INTEGER_TYPES) {
			// There is no unsigned 64-bit type, so 64 bits throws here.
			if (numberType.size * 8 == bits) return numberType;
		}
		throw new IllegalArgumentException("No unsigned int type of " + bits + " bits");
	}

	/**
	 * Same as getBestSuitableIntType(numberTypes, min, max, true).
	 */
	public static NumberType getBestSuitableIntType(final List<NumberType> numberTypes, final long min, final long max) {
		return getBestSuitableIntType(numberTypes, min, max, true);
	}

	/**
	 * Returns the first integer type of the list whose valid codes hold min..max, or, when
	 * allowOffset is set, hold 0..max - min (the values are then stored minus min, see
	 * requiredOffset). For example, 200..300 with offset fits INT8 as 0..100.
	 *
	 * @return null when no type of the list fits
	 */
	public static NumberType getBestSuitableIntType(final List<NumberType> numberTypes, final long min, final long max, final boolean allowOffset) {
		if (min > max) throw new IllegalArgumentException("min > max:" + min + " > " + max);
		for (final NumberType numberType : numberTypes) {
			// Float types are skipped; their allowed range is the whole long range.
			if (!numberType.integer) continue;
			// A direct fit is tried before an offset fit for each type, so the list order alone
			// decides. INTEGER_LIST yields the smallest type.
			if (numberType.containsDirectly(min, max)) return numberType;
			if (allowOffset && numberType.containsWithOffset(min, max)) return numberType;
		}
		return null;
	}

	/**
	 * The offset to subtract from the values before they are stored: 0 when min..max fits this
	 * type directly, else min.
	 */
	public long requiredOffset(final long min, final long max) {
		if (min > max) throw new IllegalArgumentException("min > max:" + min + " > " + max);
		if (containsDirectly(min, max)) return 0;
		// With offset min, the stored code is value - min, which lies in 0..max - min. For
		// 200..300 in INT8: 300 is stored as 100.
		if (containsWithOffset(min, max)) return min;
		throw new IllegalArgumentException(min + ".." + max + " does not fit in " + this);
	}

	private boolean containsDirectly(final long min, final long max) {
		return min >= minAllowedValue && max <= maxAllowedValue;
	}

	private boolean containsWithOffset(final long min, final long max) {
		// E.g. Long.MIN_VALUE..Long.MAX_VALUE gives range -1, which fits no type.
		final long range = max - min;
		// a negative range means max - min overflowed
		return range >= 0 && range <= maxAllowedValue;
	}
}
