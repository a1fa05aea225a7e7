package nl.ixvodex.util;

import java.util.Set;

/**
 * An immutable Range of integers.
 * It can represent any range of integers and ranges which might have a constraint only for the minimum or only the maximum
 */
public final class IntRange implements Comparable<IntRange>

{
    // Constants  ======================================================================================================
    public static final long MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(IntRange.class);
    /**
     * Canonical full range. create returns this instance for (Integer.MIN_VALUE,
     * Integer.MAX_VALUE), so identity checks such as toString's "any" hold for ranges made by
     * create. join, shift, extendTo and getCommon go through the constructor and can return an
     * equal but distinct instance.
     */
    public static final IntRange ANY = new IntRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
    /**
     * NONE holds the inverted pair (Integer.MAX_VALUE, Integer.MIN_VALUE), which the other
     * constructor rejects, so it is the only instance with those bounds.
     */
    public static final IntRange NONE = new IntRange();
    public static final IntRange ZERO_TO_ZERO = new IntRange(0, 0);
    public static final IntRange[] EMPTY_ARRAY = new IntRange[0];

    // Fields ==========================================================================================================
    private final int min;
    private final int max;

    // Constructors ====================================================================================================
    /**
     * The None instance
     */
    private IntRange()
    {
        // Inverted bounds: no int satisfies min <= value <= max, so contains(int) is false for
        // NONE without a special case.
        this.min = Integer.MAX_VALUE;
        this.max = Integer.MIN_VALUE;
    }

    /**
     * Creates a new instance of IntRange with the provided min and max
     * @param min The minimum
     * @param max The maximum
     * @throws IllegalArgumentException when this interface is inconsistent (min > max)
     * @throws IllegalArgumentException if min = {@link Integer#MAX_VALUE}=
     * @throws IllegalArgumentException if max = {@link Integer#MIN_VALUE}=
     */
    private IntRange(int min, int max)
    {
        if (max < min) {
            throw new IllegalArgumentException("min < max " + max + "  < " + min);
        }
        // Integer.MAX_VALUE as minimum and Integer.MIN_VALUE as maximum are reserved for NONE.
        // Integer.MIN_VALUE as minimum and Integer.MAX_VALUE as maximum mean that side is
        // unbounded.
        if (min == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("min == Integer.MAX_VALUE, min == " + max);
        }
        if (max == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("max == Integer.MIN_VALUE, min == " + min);
        }
        this.min = min;
        this.max = max;
    }

    /**
     * Returns the minimum. When {@link #hasMin()}, this method always returns a value other than {@link Integer#MIN_VALUE}.
     * Otherwise it returns {@link Integer#MIN_VALUE}.
     * @return the minimum
     */
    public int getMinInt()
    {
        return min;
    }

    /**
     * Returns the maximum. When {@link #hasMax()}, this method always returns a value other than {@link Integer#MAX_VALUE}.
     * Otherwise it returns {@link Integer#MAX_VALUE}.
     * @return the maximum
     */
    public int getMaxInt()
    {
        return max;
    }

    /**
     * Returns a human readable representation of this IntRange.
     * Sometimes a more compact representation is returned:
     * <pre>
     * if any : "any"
     * if none: "none"
     * 0 to 0 : "0"
     * if singular : min (=max)
     * if open min : "to max"
     * if open max : "from min"
     * otherwise "min to max"
     * </pre>
     * @return a human readable string such as: 0 to 10
     */
    @Override
    public String toString()
    {
        if (this == ANY) return "any";
        if (this == NONE) return "none";
        if (this == ZERO_TO_ZERO) return "0";
        // Reached for single values other than the shared zero range, e.g. create(7) gives "7".
        if (min == max) return TextUtils.toString(min);
        // An open side is recognised by its sentinel value. NONE is already handled above, so its
        // sentinels never reach here.
        if (min == Integer.MIN_VALUE) return "to " + max;
        if (max == Integer.MAX_VALUE) return "from " + TextUtils.toString(min);
        return min + " to " + TextUtils.toString(max);
    }

    /**
     * Returns the number of values that are covered by this range.
     * The value is {@link Integer#MAX_VALUE} when the range has no min or no max or is theoretically of infinite size.
     * @return the number of values within this range
     */
    public int size()
    {
        if (this == NONE) return 0;
        // Either unbounded side counts as infinite.
        if (min == Integer.MIN_VALUE || max == Integer.MAX_VALUE) return Integer.MAX_VALUE;
        // The subtraction can wrap. For -2,000,000,000 to 2,000,000,000 the true width
        // 4,000,000,000 wraps to -294,967,296, which the next check maps to Integer.MAX_VALUE.
        final int delta = max - min;
        if (delta < 0) return Integer.MAX_VALUE;
        // Bounds are inclusive: 3 to 5 holds 3 values.
        return delta + 1;
    }

    /**
     * Returns true when this range equals only one value; when min = max
     * @return true when this range equals only one value when min = max
     */
    public boolean containsSingleValue()
    {
        // NONE never matches because its min and max differ.
        return min == max;
    }

    /**
     * Returns true whether the provided value is exactly within this range
     * @param value The value to check
     * @return true when value &gt;= min and value &lt;= max
     */
    public boolean contains(int value)
    {
        return min <= value && value <= max;
    }

    /**
     * Returns true whether the provided range is exactly within this range
     * @param range The range to check
     * @return this.min &lt;= Range.min and Range.max &lt;= this.max
     * @throws IllegalArgumentException when range == null
     */
    public boolean contains(IntRange range)
    {
        if (range == null) throw new IllegalArgumentException(" range == null");
        // Needed because NONE's inverted bounds would satisfy both comparisons, so every range
        // would appear to contain NONE.
        if (range == NONE) return false;
        return min <= range.min && range.max <= max;
    }

    /**
     * Returns true when this Range is equal or more comprehensive than the min max range
     * @param min the minimum
     * @param max the maximum
     * @return true when this.min &lt;= min and max &lt;= this.max
     */
    public boolean contains(int min, int max)
    {
        // There is no check that min <= max, so an inverted pair such as (5, 3) counts as
        // contained in 0 to 10.
        return this.min <= min && max <= this.max;
    }

    /**
     * Returns the join (the minimum and the maximum) of this range and the specified range.
	 * <pre>
	 * join(ANY): ANY
	 * join(NONE): this
	 * </pre>
     * @param range The range to joi
     * @return The merged range
     * @throws IllegalArgumentException when r == null
     */
    public IntRange join(IntRange range)
    {
        if (range == null) throw new IllegalArgumentException("range == null");
        // The NONE checks return an existing instance. Without them, joining NONE with NONE would
        // pass inverted bounds to the constructor and throw.
        if (range == NONE) return this;
        if (this == NONE) return range;
		// Takes the smallest min and the largest max. For example, 1 to 3 joined with 7 to 9 gives
		// 1 to 9, which includes the gap 4..6.
		return new IntRange(Math.min(min, range.min), Math.max(max, range.max));
    }

    /**
     * Returns the common range (intersection) between this range and the provided range.
     * If this range does not have any common values with the provided range this method returns an instance with empty value
     * @param range The range to compute the common range
     * @return A common range (possibly the empty range)
     * @throws IllegalArgumentException when r == null
     */
    public IntRange getCommon(IntRange range)
    {
        if (range == null) throw new IllegalArgumentException("range == null");
        // When this is NONE, its inverted bounds make start exceed end below, which also yields
        // NONE.
        if (range == NONE) return NONE;
		if (range == ANY) return this;
		int start = Math.max(min, range.min);
		int end = Math.min(max, range.max);
		if (start > end) return NONE;
		// Returns the existing instance when the other range does not narrow this one, so no new
		// instance is allocated.
		if (min == start && max == end) return this;
		return new IntRange(start, end);
	}

	/**
	 * Returns the common range (intersection) between this range and the specified min and max.
	 * If this range does not have any common values with the specified min and max,
	 * this method returns an empty range instance
	 * @param min
	 * @param max
	 * @return A common range (possibly empty)
     * @throws IllegalArgumentException when min == Integer.MAX_VALUE
     * @throws IllegalArgumentException when max == Integer.MIN_VALUE
     * @throws IllegalArgumentException when min > max
	 */
	public IntRange getCommon(int min, int max)
	{
        // Same preconditions as the constructor, checked first so an inverted or sentinel pair is
        // rejected rather than intersected.
        if (min == Integer.MAX_VALUE) throw new IllegalArgumentException("min == Integer.MAX_VALUE");
        if (max == Integer.MIN_VALUE) throw new IllegalArgumentException("max == Integer.MIN_VALUE");
		if (min > max) throw new IllegalArgumentException("min > max");
		int start = Math.max(this.min, min);
		int end = Math.min(this.max, max);
		if (start > end) return NONE;
		if (this.min == start && this.max == end) return this;
		return new IntRange(start, end);
	}

	/**
	 * Creates a range that covers this range and the specified value.
	 * @param to The value to extend the range to
	 */
	public IntRange extendTo(int to)
	{
		// On NONE both comparisons pick to, so NONE.extendTo(5) gives 5 to 5. For a bounded range,
		// 2 to 8 extended to 10 gives 2 to 10.
		int newMin = to < min ? to : min;
		int newMax = to > max ? to : max;
		return new IntRange(newMin, newMax);
	}

	/**
	 * Returns true when the minimum is equal to the specified value
	 * @param min a (thinkable) minimum
	 * @return true when the minimum is equal to the specified value
	 */
	public boolean minEquals(int min)
    {
        return this.min == min;
    }

    /**
     * Returns true when the maximum is equal to the specified value
     * @param max a (thinkable) maximum
     * @return true when the maximum is equal to the specified value
     */
    public boolean maxEquals(int max)
    {
        return this.max == max;
    }

    /**
     * Returns true whether this range and the provided range have values in common.
     * @param range The range to check whether there is a common value
     * @return true whether this range and the provided range have values in common.
     */
    public boolean overlaps(IntRange range)
    {
        // NONE overlaps nothing and ANY overlaps any argument; both are checked before the bounds.
        // Bounds are inclusive, so 1 to 3 overlaps 3 to 5.
        if (this == IntRange.NONE) return false;
        if (this == IntRange.ANY) return true;
        return min <= range.max && range.min <= max;
    }

	/**
	 * Returns true whether this range and the specified min and max have values in common.
	 * @param minimumValue the minimum
	 * @param maximumValue the maximum
	 * @return true whether this range and the specified range have values in common.
	 */
	public boolean overlaps(int minimumValue, int maximumValue)
	{
		if (this == IntRange.NONE) return false;
		if (this == IntRange.ANY) return true;
		return min <= maximumValue && minimumValue <= max;
	}

    /**
     * Returns true whether this has the specified minimum maximum.
     * @param minimumInteger The minimum
     * @param maximumInteger The maximum
     * @return true whether this has the specified minimum maximum.
     */
    public boolean equals(int minimumInteger, int maximumInteger)
    {
        if(max != maximumInteger) return false;
        return min == minimumInteger;
    }

    /**
     * Compares this range with the provided range for equality on the minimum and maximum valies.
     * @param range The range to compare with
     * @return returns whether this equals the provided range in terms of minimum and maximum
     */
    public boolean equals(IntRange range)
    {
        if (this == range) return true;
        if (range == null) return false;
        if (min != range.min) return false;
        return max == range.max;
    }

    /**
     * Returns true whether the provided object equals this instance (value comparison)
     * @param other The other object
     * @return  true whether the provided object equals this instance (value comparison)
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null) return false;
        // Hash codes are compared first as a cheap rejection, before the class check and the field
        // comparison.
        if (hashCode() != other.hashCode()) return false;
        if (IntRange.class != other.getClass()) return false;
        final IntRange that = (IntRange)other;
        if (min != that.min) return false;
        return max == that.max;
    }

    /**
     * Returns the hash code that is based on the minimum and the maximum
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
        // Wraps on overflow. For example, 1 to 2 gives 1 + 31 * 2 = 63. It is consistent with
        // equals because both use only min and max.
        return min + 31 * max;
    }

    /**
     * Shifts this range by the provided amount. The minimum and maximum of this range are increased / decreases by the shift value.
     * When the range is unbounded on either side ( {@link #hasMin()} or {@link #hasMax()} ), the range remains unbounded.
     * The existing instance also stays unchanged (the returned instance might be a new instance)
     * @param shiftValue
     * @return this range, shifted by the specified value
     */
    public IntRange shift(int shiftValue)
    {
		if (shiftValue == 0) return this;
		// NONE must return early: its Integer.MAX_VALUE minimum is not the unbounded sentinel and
		// would be shifted.
		if (this == ANY) return ANY;
		if (this == NONE) return NONE;
        // A sentinel side stays a sentinel. So 0 to 10 shifted by 5 is 5 to 15, while
        // Integer.MIN_VALUE to 10 becomes Integer.MIN_VALUE to 15.
        final int min = this.min == Integer.MIN_VALUE ? Integer.MIN_VALUE : this.min + shiftValue;
        final int max = this.max == Integer.MAX_VALUE ? Integer.MAX_VALUE : this.max + shiftValue;
		return new IntRange(min, max);
    }

    /**
	 * Returns whether this range has a defined lower bound
     * @return whether this range has a defined lower bound
     */
    public boolean hasMin()
    {
        // NONE reports no bounds, even though its fields are not the unbounded sentinels.
        if (this == NONE) return false;
        return min != Integer.MIN_VALUE;
    }

    /**
	 * Returns whether this range has a defined upper bound
	 * @return whether this range has a defined upper bound
     * @see #hasMin()
     */
    public boolean hasMax()
    {
        if (this == NONE) return false;
        return max != Integer.MAX_VALUE;
    }

    /**
     * Orders by min, then by max. NONE's min is Integer.MAX_VALUE, which no other instance has, so
     * NONE sorts after every other range. Returns 0 exactly when equals(IntRange) is true.
     */
    @Override
	public int compareTo(IntRange o)
    {
        if (o == null) throw new IllegalArgumentException("o == null");
        if (min < o.min) return -1;
        if (min > o.min) return 1;
        if (max < o.max) return -1;
        if (max > o.max) return 1;
        return 0;
    }

    /**
     * Creates a new instance from the specified range
     * @param min the minimum
     * @param max the maximum
     * @return the range between min and max, or {@link #NONE} when min > max
     * @throws IllegalArgumentException if min = Integer.MAX_VALUE =
     * @throws IllegalArgumentException if max = Integer.MIN_VALUE =
     */
    public static IntRange create(int min, int max)
    {
        // Inverted input yields NONE instead of the constructor's exception. The full range and 0
        // to 0 map to the shared constants.
        if (min > max) return NONE;
        if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) return ANY;
        if (min == 0 && max == 0) return ZERO_TO_ZERO;
        return new IntRange(min, max);
    }

	/**
	 * Creates a new instance whose minimum is the specified value and whose maximum is the specified value
	 * @param value the value
	 * @return a range instance with the specified value for minimum and maximum
	 */
	public static IntRange create(int value)
	{
		// Goes straight to the constructor, so Integer.MAX_VALUE and Integer.MIN_VALUE throw.
		// create(0) is a new instance equal to ZERO_TO_ZERO rather than that constant.
		return new IntRange(value, value);
	}

    /**
     * Returns whether the range (aRangeMinimumValue, aRangeMaximumValue) overlaps with the range (bRangeMinimumValue, bRangeMaximumValue)
     * @param aRangeMinimumValue minimum of range A
     * @param aRangeMaximumValue maximum of range A
     * @param bRangeMinimumValue minimum of range B
     * @param bRangeMaximumValue maximum of range B
     * @return whether the ranges overlap
     */
    public static boolean overlaps(int aRangeMinimumValue,
                                   int aRangeMaximumValue,
                                   int bRangeMinimumValue,
                                   int bRangeMaximumValue)
    {
        // Bounds are inclusive: (1, 3) and (3, 5) overlap, while (1, 2) and (3, 5) do not.
        return aRangeMinimumValue <= bRangeMaximumValue && bRangeMinimumValue <= aRangeMaximumValue;
    }

    /**
     * @return true when argument one equals argument two (value comparison).
     * This method can be used to compare two entities which can be null
     */
    public static boolean equals(IntRange o1, IntRange o2)
    {
        if (o1 == o2) return true;
        if (o1 == null || o2 == null) return false;
        return o1.equals(o2);
    }

    /**
     * Filters the provided arrays such that is result does not contain any element of the provided list with ranges to remove.
     * If no element was removed, the original array is returned. If all elements would be removed the length of the returned array is 0.
     * @param all The original array of ranges
     * @param remove The set with the ranges which have to be removed
     * @return
     */
    public static IntRange[] remove(IntRange[] all, Set<IntRange> remove) {
        // An empty set returns the same array instance, not a copy.
        if (remove.isEmpty()) return all;
        // Sized by counting the ranges of all that are kept.
        // Membership is tested by value through equals and hashCode.
        int kept = 0;
        for (IntRange range : all) if (!remove.contains(range)) kept++;
        final IntRange[] res = new IntRange[kept];
        int j = 0;
        for (int i = 0; i < all.length; i++) {
            IntRange range = all[i];
            if (!remove.contains(range)) res[j++] = range;
        }
        return res;
    }
}
