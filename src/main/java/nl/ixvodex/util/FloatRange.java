/*
 * An immutable float interval whose two ends are each inclusive or exclusive. It tests single
 * values and array slices for membership, and it can test whether one range contains another, join
 * two ranges and take their overlap. join and getCommon decide each end by asking hasLowerValue
 * and hasUpperValue which range reaches further out. At equal bounds, an inclusive end counts as
 * further out than an exclusive one. EMPTY is marked by NaN bounds, which those helpers treat as
 * having no bound, so joining with EMPTY keeps the other range's bounds. The hash code is computed
 * once and cached, and both equals overloads compare it first.
 */
package nl.ixvodex.util;

public final class FloatRange
{
    /**
     * Spans both infinities with inclusive ends, so getExtent gives POSITIVE_INFINITY; toString
     * recognises it by identity only.
     */
    public static final FloatRange ANY_VALUE = new FloatRange(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
    /**
     * NaN bounds and exclusive ends make contains(float) false for every value, because every
     * comparison with NaN is false.
     */
    public static final FloatRange EMPTY = new FloatRange();

    public static final FloatRange[] EMPTY_ARRAY = new FloatRange[0];


    private final float lowerValue;
    private final float upperValue;
    private final boolean includeLowerValue;
    private final boolean includeUpperValue;
    /**
     * Set once in the constructor: upper minus lower, or POSITIVE_INFINITY when either end is
     * infinite.
     */
    private final float extent;

    /**
     * 0 means not yet computed; hashCode turns a computed 0 into 1 so the cache is filled after
     * the first call.
     */
    private transient int cachedHashCode = 0;

    /**
     * Used only for EMPTY; its NaN bounds are the marker that hasLowerValue and hasUpperValue test
     * for.
     */
    private FloatRange()
    {
        lowerValue = Float.NaN;
        upperValue = Float.NaN;
        includeLowerValue = false;
        includeUpperValue = false;
        extent = Float.NaN;
    }

    public FloatRange(float lowerValue, float upperValue)
    {
        this(lowerValue, upperValue, true, true);
    }

    /**
     * A single point such as [3,3] is accepted, and so is (3,3), which contains no value.
     */
    public FloatRange(float lowerValue, float upperValue, boolean includeLowerValue, boolean includeUpperValue)
    {
        if (upperValue < lowerValue)
            throw new IllegalArgumentException("upperValue can not be lower than lowerValue: " + lowerValue + ", " + upperValue);

        if (lowerValue == Float.POSITIVE_INFINITY)
            throw new IllegalArgumentException("lowerValue == Float.POSITIVE_INFINITY, upperValue == " + upperValue);

        if (upperValue == Float.NEGATIVE_INFINITY)
            throw new IllegalArgumentException("upperValue == Float.NEGATIVE_INFINITY, lowerValue == " + lowerValue);

        this.lowerValue = lowerValue;
        this.upperValue = upperValue;
        this.includeLowerValue = includeLowerValue;
        this.includeUpperValue = includeUpperValue;

        // Example: [1,4] gives 3, while [-inf,4] or [1,+inf] gives POSITIVE_INFINITY.
        if (lowerValue == Float.NEGATIVE_INFINITY || upperValue == Float.POSITIVE_INFINITY)
            extent = Float.POSITIVE_INFINITY;
        else
            extent = upperValue - lowerValue;
    }

    public float getLowerValue()
    {
        return lowerValue;
    }

    public float getUpperValue()
    {
        return upperValue;
    }

    public String toString()
    {
        if (this == ANY_VALUE) return "any value";
        if (this == EMPTY) return "empty";
        // Equal bounds print a single number whatever the flags are; other ranges print like "1.0
        // <= value < 5.0".
        if (lowerValue == upperValue) return String.valueOf(lowerValue);
        String lower = includeLowerValue ? "<=" : "<";
        String upper = includeUpperValue ? "<=" : "<";
        return lowerValue + " " + lower + " value " + upper + (char)32 + upperValue;
    }

    public double getExtent()
    {
        return extent;
    }

    /**
     * Example for [1,5): 1 gives true, 5 gives false, NaN gives false.
     */
    public boolean contains(float value)
    {
        boolean lower = includeLowerValue ? value >= lowerValue : value > lowerValue;
        if (!lower) return false;
        return includeUpperValue ? value <= upperValue : value < upperValue;
    }

    /**
     * Applies the test of contains(float) to a[pos] through a[pos+length-1] and returns the first
     * matching absolute index, or -1 when none matches.
     */
    public int indexOfInRange(float[] a, int pos, int length)
    {
        FloatArrayUtils.checkArg("a", a, pos, length);
        int n = pos + length;
        for (int i = pos; i < n; i++)
        {
            float value = a[i];
            boolean lower = includeLowerValue ? value >= lowerValue : value > lowerValue;
            if (lower && (includeUpperValue ? value <= upperValue : value < upperValue)) return i;
        }
        return -1;
    }

    /**
     * Example for [0,1] with a = {0.5, 2}, pos 0, length 2: 0.5 passes and 2 fails the upper test,
     * so the result is 1.
     */
    public int indexOfOutOfRange(float[] a, int pos, int length)
    {
        FloatArrayUtils.checkArg("a", a, pos, length);
        int n = pos + length;
        for (int i = pos; i < n; i++)
        {
            float value = a[i];
            boolean lower = includeLowerValue ? value >= lowerValue : value > lowerValue;
            if (!lower) return i;
            boolean upper = includeUpperValue ? value <= upperValue : value < upperValue;
            if (!upper) return i;
        }
        return -1;
    }

    /**
     * Compares only the bounds, using both ranges' inclusion flags: [1,5] contains (1,5), and
     * (1,5) contains itself but not [1,5].
     */
    public boolean contains(FloatRange range)
    {
        if (range == null) throw new IllegalArgumentException("range == null");
        boolean lower = (includeLowerValue || !range.includeLowerValue ? range.lowerValue >= lowerValue : range.lowerValue > lowerValue);
        if (!lower) return false;
        return includeUpperValue || !range.includeUpperValue ? range.upperValue <= upperValue : range.upperValue < upperValue;
    }

    public FloatRange join(FloatRange range)
    {
        // Takes the outer end on each side, so any gap between the ranges is covered: [1,2] join
        // [4,5] gives [1,5]. At equal bounds the inclusive flag wins, so [1,3) join (1,3] gives
        // [1,3].
        if (range == null) throw new IllegalArgumentException("range == null");
        FloatRange lowerRange = this.hasLowerValue(range) ? range : this;
        FloatRange upperRange = this.hasUpperValue(range) ? range : this;
        return new FloatRange(lowerRange.lowerValue, upperRange.upperValue, lowerRange.includeLowerValue, upperRange.includeUpperValue);
    }

    /**
     * Overlap of both, taking each end that lies further in. Ranges that do not overlap, e.g. [1,2]
     * and [3,4], give EMPTY.
     */
    public FloatRange getCommon(FloatRange range)
    {
        if (range == null) throw new IllegalArgumentException("range == null");
        // hasLowerValue is true when the argument reaches further out, so this range supplies the
        // inner end. Touching inclusive ends, such as [1,2] with [2,3], pass the next check and
        // give [2,2].
        FloatRange lowerRange = this.hasLowerValue(range) ? this : range;
        FloatRange upperRange = this.hasUpperValue(range) ? this : range;
        if (lowerRange.lowerValue > upperRange.upperValue) return EMPTY;
        return new FloatRange(lowerRange.lowerValue, upperRange.upperValue, lowerRange.includeLowerValue, upperRange.includeUpperValue);
    }

    /**
     * True only for a closed range with exactly these bounds; [1,5) never matches, and NaN bounds
     * never match.
     */
    public boolean equals(float lowerValue, float upperValue)
    {
        if (this.lowerValue != lowerValue) return false;
        if (this.upperValue != upperValue) return false;
        if (!this.includeLowerValue) return false;
        return this.includeUpperValue;
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null) return false;
        if (this.hashCode() != o.hashCode()) return false;
        if (FloatRange.class != o.getClass()) return false;
        return equals((FloatRange)o);
    }

    /**
     * Bounds are compared with ==, so 0f and -0f are equal and NaN is never equal to NaN; only the
     * identity check makes EMPTY equal to itself.
     */
    public boolean equals(FloatRange o)
    {
        if (this == o) return true;
        if (o == null) return false;
        if (this.hashCode() != o.hashCode()) return false;
        if (this.lowerValue != o.lowerValue) return false;
        if (this.upperValue != o.upperValue) return false;
        if (this.includeLowerValue != o.includeLowerValue) return false;
        return this.includeUpperValue == o.includeUpperValue;
    }

    public int hashCode()
    {
        int h = cachedHashCode;
        if (h != 0) return h;
        // -0f != 0f is false, so both zeros hash to 0, which agrees with the == comparison in
        // equals.
        h = lowerValue != 0f ? Float.floatToIntBits(lowerValue) : 0;
        h = 29 * h + (upperValue != 0f ? Float.floatToIntBits(upperValue) : 0);
        h = 29 * h + (includeLowerValue ? 1 : 0);
        h = 29 * h + (includeUpperValue ? 1 : 0);
        if (h == 0) h = 1;
        cachedHashCode = h;
        return h;
    }

    /**
     * True when the argument's lower end lies further out: it is smaller, or it is equal and
     * inclusive while this end is exclusive. For example, range [1,..] against this (1,..) gives
     * true.
     */
    public boolean hasLowerValue(FloatRange range)
    {
        if (Float.isNaN(range.lowerValue)) return false; // an empty range hasn't a lower value.
        if (Float.isNaN(this.lowerValue)) return true; // this range is empty.
        if (this.lowerValue == range.lowerValue) return range.includeLowerValue && !this.includeLowerValue;
        return range.lowerValue < this.lowerValue;
    }

    /**
     * Mirror of hasLowerValue for the upper end: a larger bound, or an equal bound that is
     * inclusive where this one is exclusive.
     */
    private boolean hasUpperValue(FloatRange range)
    {
        if (Float.isNaN(range.upperValue)) return false; // an empty range has no upper value.
        if (Float.isNaN(this.upperValue)) return true; // this range is empty.
        if (this.upperValue == range.upperValue) return range.includeUpperValue && !this.includeUpperValue;
        return range.upperValue > this.upperValue;
    }
}
