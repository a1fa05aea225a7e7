/*
 * Immutable interval of doubles whose two bounds can each be open or closed. It tests single
 * values, array spans and other ranges, and builds unions and intersections. The public
 * constructor rejects reversed bounds and bounds at the wrong infinity, so the shared EMPTY state
 * can only come from the private constructor. join and getCommon choose each bound by asking
 * hasLowerValue and hasUpperValue which of two ranges reaches further outward, then take the outer
 * or the inner bound. Equality compares bounds with ==, and hashCode agrees with that and is
 * cached after first use.
 */
package nl.ixvodex.util;

public final class DoubleRange {

    public static final DoubleRange ANY_VALUE = new DoubleRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    /**
     * Its lower bound lies above its upper bound, so no value is contained. Joining with it takes
     * the other range's bounds, and intersecting a range with non-NaN bounds with it returns
     * EMPTY.
     */
    public static final DoubleRange EMPTY = new DoubleRange();
    public static final DoubleRange[] EMPTY_ARRAY = new DoubleRange[0];

    private final double lowerValue;
    private final double upperValue;
    private final boolean includeLowerValue;
    private final boolean includeUpperValue;
    private final double extent;
    /**
     * Zero means not yet computed; hashCode never stores zero as a real result.
     */
    private transient int cachedHashCode = 0;

    private DoubleRange() {
        // Bounds sit at opposite infinities, past each other. The public constructor refuses both
        // values, which keeps this state unique to EMPTY.
        lowerValue = Double.POSITIVE_INFINITY;
        upperValue = Double.NEGATIVE_INFINITY;
        includeLowerValue = false;
        includeUpperValue = false;
        extent = Double.NEGATIVE_INFINITY;
    }

    public DoubleRange(final double lowerValue, final double upperValue) {
        this(lowerValue, upperValue, true, true);
    }

    public DoubleRange(final double lowerValue,
                       final double upperValue,
                       final boolean includeLowerValue,
                       final boolean includeUpperValue) {
        // Checked with <, so equal bounds are allowed and give a range of zero extent.
        if (upperValue < lowerValue) {
            throw new IllegalArgumentException("upperValue can not be lower than lowerValue: " + lowerValue + ", " +
                                                       upperValue);
        }
        if (lowerValue == Double.POSITIVE_INFINITY) {
            throw new IllegalArgumentException("lowerValue == Double.POSITIVE_INFINITY, upperValue == " + upperValue);
        }
        if (upperValue == Double.NEGATIVE_INFINITY) {
            throw new IllegalArgumentException("upperValue == Double.NEGATIVE_INFINITY, lowerValue == " + lowerValue);
        }
        this.lowerValue = lowerValue;
        this.upperValue = upperValue;
        this.includeLowerValue = includeLowerValue;
        this.includeUpperValue = includeUpperValue;
        // For example, 1.5 to 4.0 gives 2.5, whatever the inclusion flags.
        if (lowerValue == Double.NEGATIVE_INFINITY || upperValue == Double.POSITIVE_INFINITY) {
            this.extent = Double.POSITIVE_INFINITY;
        } else {
            this.extent = upperValue - lowerValue;
        }
    }

    public double getLowerValue() {
        return lowerValue;
    }

    public double getUpperValue() {
        return upperValue;
    }

    @Override
    public String toString() {
        // Identity checks, so only the shared constants print as words; an equal range built
        // separately prints its bounds.
        if (this == ANY_VALUE) {
            return "any value";
        }
        if (this == EMPTY) {
            return "empty";
        }
        // A single-point range prints just the number, without its inclusion flags.
        if (lowerValue == upperValue) {
            return String.valueOf(lowerValue);
        }
        final String lower = includeLowerValue ? "<=" : "<";
        final String upper = includeUpperValue ? "<=" : "<";
        return lowerValue + " " + lower + " value " + upper + ' ' + upperValue;
    }

    public double getExtent() {
        return extent;
    }

    public boolean contains(double value) {
        // A NaN value fails every comparison and is never contained. With [0, 10), the value 10
        // passes the lower test but fails value < 10, giving false.
        boolean lower = includeLowerValue ? value >= lowerValue : value > lowerValue;
        if (!lower) {
            return false;
        }
        return includeUpperValue ? value <= upperValue : value < upperValue;
    }

    public int indexOfInRange(final double[] a, final int pos, final int length) {
        DoubleArrayUtils.checkArg("a", a, pos, length);

        // Scans indexes pos to pos + length - 1 with the same bound tests as contains(double),
        // after DoubleArrayUtils.checkArg has been given the array and span.
        final int n = pos + length;
        for (int i = pos; i < n; i++) {
            final double value = a[i];
            final boolean lower = includeLowerValue ? value >= lowerValue : value > lowerValue;
            if (lower) {
                final boolean upper = includeUpperValue ? value <= upperValue : value < upperValue;
                if (upper) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfOutOfRange(final double[] a, final int pos, final int length) {
        DoubleArrayUtils.checkArg("a", a, pos, length);

        final int n = pos + length;
        // Returns the first index failing either bound, so a NaN element counts as out of range;
        // -1 means every element in the span lies inside.
        for (int i = pos; i < n; i++) {
            final double value = a[i];
            final boolean lower = includeLowerValue ? value >= lowerValue : value > lowerValue;
            if (!lower) {
                return i;
            }
            final boolean upper = includeUpperValue ? value <= upperValue : value < upperValue;
            if (!upper) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(final DoubleRange range) {
        if (range == null) {
            throw new IllegalArgumentException("range == null");
        }
        // A plain >= is enough unless this range excludes its lower bound while the other includes
        // it. Then the equal bound value itself would be outside this range. Example: this (0, 5]
        // with other [0, 3] needs 0 > 0, which is false; other (0, 3] passes with 0 >= 0.
        boolean lower = includeLowerValue || !range.includeLowerValue ? range.lowerValue >= lowerValue : range.lowerValue > lowerValue;
        if (!lower) {
            return false;
        }
        return includeUpperValue || !range.includeUpperValue ? range.upperValue <= upperValue : range.upperValue < upperValue;
    }

    public DoubleRange join(final DoubleRange range) {
        if (range == null) {
            throw new IllegalArgumentException("range == null");
        }

        // Takes whichever bound reaches further out, so gaps are filled: [1, 2] joined with [5, 6]
        // gives [1, 6], and [1, 3] with (2, 5) gives [1, 5).
        final DoubleRange lowerRange = hasLowerValue(range) ? range : this;
        final DoubleRange upperRange = hasUpperValue(range) ? range : this;
        return new DoubleRange(lowerRange.lowerValue, upperRange.upperValue,
                               lowerRange.includeLowerValue, upperRange.includeUpperValue);
    }

    public DoubleRange getCommon(DoubleRange range) {
        if (range == null) {
            throw new IllegalArgumentException("range == null");
        }

        // The reverse of join, keeping the inner bound on each side. Example: [1, 5] with (3, 8]
        // gives (3, 5], taking the lower bound from the argument and the upper from this.
        final DoubleRange lowerRange = hasLowerValue(range) ? this : range;
        final DoubleRange upperRange = hasUpperValue(range) ? this : range;
        // Only bounds that strictly cross give EMPTY; [1, 2) with [2, 3] yields a range from 2 to
        // 2 with its upper end excluded.
        if (lowerRange.lowerValue > upperRange.upperValue) {
            return EMPTY;
        }
        return new DoubleRange(lowerRange.lowerValue, upperRange.upperValue,
                               lowerRange.includeLowerValue, upperRange.includeUpperValue);
    }

    /**
     * True only when this range equals new DoubleRange(lowerValue, upperValue): the same bounds
     * with both ends inclusive.
     */
    public boolean equals(double lowerValue, double upperValue) {
        if (this.lowerValue != lowerValue)
            return false;
        if (this.upperValue != upperValue)
            return false;
        if (!this.includeLowerValue)
            return false;
        if (!this.includeUpperValue)
            return false;
        return true;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Comparing cached hash codes first rejects unequal objects cheaply whenever their hashes
        // differ.
        if (hashCode() != o.hashCode()) {
            return false; // short-cut equality check
        }
        if (DoubleRange.class != o.getClass()) {
            return false;
        }
        return equals((DoubleRange) o);
    }

    public boolean equals(final DoubleRange o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (hashCode() != o.hashCode()) {
            return false; // short-cut equality check
        }
        // Bounds use ==, so 0.0 equals -0.0, and a NaN bound never matches, even against the same
        // range unless the identity check above succeeded.
        if (lowerValue != o.lowerValue) {
            return false;
        }
        if (upperValue != o.upperValue) {
            return false;
        }
        if (includeLowerValue != o.includeLowerValue) {
            return false;
        }
        if (includeUpperValue != o.includeUpperValue) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0) {
            return h;
        }

        // Zero bounds hash as 0 rather than by their bit pattern, so 0.0 and -0.0, which equals
        // treats as the same, get the same hash. The cast keeps the low 32 bits.
        h = lowerValue != 0d ? (int) Double.doubleToLongBits(lowerValue) : 0;
        h = 31 * h + (upperValue != 0d ? (int) Double.doubleToLongBits(upperValue) : 0);
        h = 31 * h + (includeLowerValue ? 1 : 0);
        h = 31 * h + (includeUpperValue ? 1 : 0);

        if (h == 0) {
            h = 1; // 0 marks a hash code that has not been computed yet
        }
        cachedHashCode = h;
        return cachedHashCode;
    }

    public boolean hasLowerValue(final DoubleRange range) {
        // With equal bounds, the argument reaches lower only by including a value this range
        // excludes, as [2 against (2. A NaN lower bound in the argument never counts as lower.
        if (lowerValue == range.lowerValue) {
            return range.includeLowerValue && !includeLowerValue;
        } else if (Double.isNaN(range.lowerValue)) {
            return false;
        } else {
            return range.lowerValue < lowerValue;
        }
    }

    public boolean hasUpperValue(final DoubleRange range) {
        // Same rule for the upper end. A NaN on either side gives false, so join keeps this
        // range's bound and getCommon takes the argument's.
        if (upperValue == range.upperValue) {
            return range.includeUpperValue && !includeUpperValue;
        } else if (Double.isNaN(range.upperValue)) {
            return false;
        } else if (Double.isNaN(upperValue)) {
            return false;
        } else {
            return range.upperValue > upperValue;
        }
    }
}
