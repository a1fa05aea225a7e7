/*
 * Static numeric helpers: 16-bit halves of an int, hyperbolic and inverse hyperbolic functions,
 * rounding, floor and ceil to int or long, snapping to a grid, saturating addition, NaN-aware
 * comparisons, powers of ten and table-interpolated atan and asin. NaN is detected everywhere with
 * the self-inequality test x != x, and it is mostly treated as a missing value: two NaNs compare
 * equal, and a NaN resolution leaves values unrounded. roundToResolution turns a resolution into a
 * multiplier with getReciprocalResolution, so a resolution of 0.25 becomes the multiplier 4, and
 * then rounds through the multiplier form. atan, atan2 and asin share static double arrays that
 * are filled on first use, with 0 marking an empty slot. Their results are linear interpolations
 * between neighbouring cached Math.atan or Math.asin samples.
 */
package nl.ixvodex.util;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class MathUtils {
    /**
     * Natural log of 10, so log10 divides ln x by it: log10(1000) = 6.9078 / 2.3026 = 3 up to
     * rounding.
     */
    private static final double LOG10 = Math.log(10);

    private MathUtils() {
        //not called
    }

    /**
     * The arithmetic shift brings the upper 16 bits down, and the mask drops the sign-extended
     * bits; the cast then reads them as signed, so hiWord(0x80000001) is (short) 0x8000 = -32768.
     */
    public static short hiWord(int value) {
        return (short) ((value >> 16) & 0xffff);
    }

    /**
     * Keeps the lower 16 bits as a signed short, so loWord(0x0001FFFF) is -1.
     */
    public static short loWord(int value) {
        return (short) (value & 0xffff);
    }

    /**
     * Both bounds are inclusive; when min is greater than max, no value is in range.
     */
    public static boolean inRange(int aValue, int aMinValue, int aMaxValue) {
        return aMinValue <= aValue && aValue <= aMaxValue;
    }

    public static double log10(double x) {
        return Math.log(x) / LOG10;
    }

    public static double sinh(double x) {
        return (Math.exp(x) - Math.exp(-x)) / 2;
    }

    public static double cosh(double x) {
        return (Math.exp(x) + Math.exp(-x)) / 2;
    }

    public static double tanh(double x) {
        // Ratio (e^x - e^-x) / (e^x + e^-x), with Math.pow(Math.E, x) in the denominator standing
        // for exp(x); tanh(0) = 0 / 2 = 0.
        return (Math.exp(x) - Math.exp(-x)) / (Math.pow(Math.E, x) + Math.pow(Math.E, -x));
    }

    public static double asinh(double x) {
        // asinh(0) = log(0 + 1) = 0, and the sign follows x.
        return Math.log(x + Math.sqrt(x * x + 1));
    }

    public static double acosh(double x) {
        // Defined for x >= 1; below that the square root has a negative argument and Math.sqrt
        // returns NaN. acosh(1) = log(1) = 0.
        return Math.log(x + Math.sqrt(x * x - 1));
    }

    public static double atanh(double x) {
        // atanh(0.5) = ln(1.5 / 0.5) / 2 = ln 3 / 2 ≈ 0.549; at x = 1 the quotient is infinite,
        // and so is the result.
        return Math.log((1 + x) / (1 - x)) / 2;
    }

    public static double sqr(double x) {
        return x * x;
    }

    /**
     * Integral exponents from 0 through 10 are computed by repeated multiplication; any other
     * exponent, fractional or negative, falls through to Math.pow. An exponent of 0 returns 1 even
     * for a NaN base.
     */
    public static double pow(double base, double exponent) {
        if (exponent == 0)
            return 1;

        if (exponent == 1)
            return base;

        if (exponent == 2)
            return base * base;

        if (exponent == 3)
            return base * base * base;

        if (exponent == 4)
            return base * base * base * base;

        if (exponent == 5)
            return base * base * base * base * base;

        if (exponent == 6)
            return base * base * base * base * base * base;

        if (exponent == 7)
            return base * base * base * base * base * base * base;

        if (exponent == 8)
            return base * base * base * base * base * base * base * base;

        if (exponent == 9)
            return base * base * base * base * base * base * base * base * base;

        if (exponent == 10)
            return base * base * base * base * base * base * base * base * base * base;

        return Math.pow(base, exponent);
    }

    /**
     * Ties go toward positive infinity: 2.5 -> (int) 3.0 = 3, and -2.5 -> (int) -3.0 = -3, which
     * the tie check below raises to -2; -2.6 -> (int) -3.1 = -3, and 0.4 is no tie, so it stays
     * -3.
     */
    public static int round(float x) {
        if (x >= 0)
            return (int) (x + 0.5f);

        // The cast truncates toward zero, so subtracting 0.5 first rounds negatives half down, and
        // exact ties are then moved up by one.
        int res = (int) (x - 0.5f);
        if (x - res == 0.5f)
            res++;
        return res;
    }

    /**
     * Same rounding and tie rule as round(float), returning a long.
     */
    public static long roundToLong(float x) {
        if (x >= 0)
            return (long) (x + 0.5f);

        long res = (long) (x - 0.5f);
        if (x - res == 0.5f)
            res++;
        return res;
    }

    /**
     * Same tie rule as round(float), in double precision and returning a long.
     */
    public static long roundToLong(double x) {
        if (x >= 0)
            return (long) (x + 0.5);

        long res = (long) (x - 0.5);
        if (x - res == 0.5)
            res++;
        return res;
    }

    /**
     * Same tie rule as round(float), in double precision and returning an int.
     */
    public static int round(double x) {
        if (x >= 0)
            return (int) (x + 0.5);

        int res = (int) (x - 0.5);
        if (x - res == 0.5)
            res++;
        return res;
    }

    /**
     * Rounds the given value to the nearest multiple of resolution.
     */
    public static float roundToResolution(float value, float resolution) {
        // A resolution of 0.25 gives the multiplier 4: 1.13 * 4 = 4.52 rounds to 5, and 5 / 4 =
        // 1.25. A zero or NaN resolution gives a NaN multiplier, and the value comes back
        // unchanged.
        return roundToReciprocalResolution(value, getReciprocalResolution(resolution));
    }

    /**
     * Rounds the given value to the nearest multiple of 1 / reciprocalResolution.
     * Returns the value unchanged if the reciprocal resolution is NaN or the value can not be rounded.
     */
    public static float roundToReciprocalResolution(float value, float reciprocalResolution) {
        // A NaN value gives NaN whatever the multiplier.
        if (value != value)
            return Float.NaN;

        if (reciprocalResolution != reciprocalResolution)
            return value;

        float valueTimesMultiplier = value * reciprocalResolution;
        // Scaled values within the int range use round(float); larger ones go to the long branch.
        // Beyond both ranges, including infinities, the value is returned unchanged.
        if (-(1L << 31) <= valueTimesMultiplier && valueTimesMultiplier <= (1L << 31)) {
            float res = round(valueTimesMultiplier) / reciprocalResolution;
            // If the rounded result lies more than 0.51 grid steps from the input, precision was
            // lost and the input is returned instead. With multiplier 4 and value 1.13, res is
            // 1.25 and |0.12| * 4 = 0.48, so res is kept.
            if (Math.abs(res - value) * reciprocalResolution > 0.51f)
                return value;
            return res;
        }
        if (-(1L << 63) <= valueTimesMultiplier && valueTimesMultiplier <= (1L << 63) - 8192) {
            float res = roundToLong(valueTimesMultiplier) / reciprocalResolution;
            if (Math.abs(res - value) * reciprocalResolution > 0.51f)
                return value;
            return res;
        }

        return value;
    }

    /**
     * Rounds the given value to the nearest multiple of 1 / reciprocalResolution.
     * Returns the value unchanged if the reciprocal resolution is NaN or the value can not be rounded.
     */
    public static double roundToReciprocalResolution(double value, double reciprocalResolution) {
        if (value != value)
            return Double.NaN;

        if (reciprocalResolution != reciprocalResolution)
            return value;

        double valueTimesMultiplier = value * reciprocalResolution;
        // Same steps as the float overload, using int rounding for scaled values in [-2^31, 2^31 -
        // 1] and long rounding up to 2^63 - 1.
        if (-(1L << 31) <= valueTimesMultiplier && valueTimesMultiplier <= (1L << 31) - 1) {
            double res = round(valueTimesMultiplier) / reciprocalResolution;
            if (Math.abs(res - value) * reciprocalResolution > 0.51)
                return value;
            return res;
        }
        if (-(1L << 63) <= valueTimesMultiplier && valueTimesMultiplier <= (1L << 63) - 1) {
            double res = roundToLong(valueTimesMultiplier) / reciprocalResolution;
            if (Math.abs(res - value) * reciprocalResolution > 0.51)
                return value;
            return res;
        }

        return value;
    }

    /**
     * Returns 1 / resolution, snapped to the nearest integer when within a relative 1e-6 of it, so
     * a quotient such as 9.9999995 becomes exactly 10. 1 / 0.3 = 3.333 stays as is. Zero and NaN
     * give NaN, which the rounding and equals methods treat as no rounding.
     */
    public static float getReciprocalResolution(float resolution) {
        if (resolution != resolution)
            return Float.NaN;

        if (resolution == 0)
            return Float.NaN;

        float res = 1 / resolution;
        float rounded = round(res);
        if (Math.abs(res - rounded) < Math.abs(res) * 1e-6f)
            return rounded;
        return res;
    }

    /**
     * Same as the float overload, with the same relative tolerance of 1e-6, now applied to a
     * double.
     */
    public static double getReciprocalResolution(double resolution) {
        if (resolution != resolution)
            return Double.NaN;

        if (resolution == 0)
            return Double.NaN;

        double res = 1 / resolution;
        double rounded = round(res);
        if (Math.abs(res - rounded) < Math.abs(res) * 1e-6)
            return rounded;
        return res;
    }

    /**
     * Truncation already gives the floor for non-negative values. For negatives, x - 1 is
     * truncated and raised back when x was integral: -2.3 -> (int) -3.3 = -3, but -2.0 -> (int)
     * -3.0 = -3, and -2 - (-3) = 1 gives -2.
     */
    public static int floor(float x) {
        if (x >= 0)
            return (int) x;

        int res = (int) (x - 1);
        if (x - res == 1)
            res++;
        return res;
    }

    /**
     * Same steps as floor(float), in double precision.
     */
    public static int floor(double x) {
        if (x >= 0)
            return (int) x;

        int res = (int) (x - 1);
        if (x - res == 1)
            res++;
        return res;
    }

    /**
     * Same steps as floor(double), returning a long.
     */
    public static long floorToLong(double x) {
        if (x >= 0)
            return (long) x;

        long res = (long) (x - 1);
        if (x - res == 1)
            res++;
        return res;
    }

    /**
     * Mirror of floor: truncation is the ceiling for x <= 0. For positives, x + 1 is truncated and
     * lowered when x was integral: 2.3 -> 3, but 2.0 -> (int) 3.0 = 3, and 3 - 2 = 1 gives 2.
     */
    public static int ceil(float x) {
        if (x <= 0)
            return (int) x;

        int res = (int) (x + 1);
        if (res - x == 1)
            res--;
        return res;
    }

    /**
     * Same steps as ceil(float), in double precision.
     */
    public static int ceil(double x) {
        if (x <= 0)
            return (int) x;

        int res = (int) (x + 1);
        if (res - x == 1)
            res--;
        return res;
    }

    /**
     * Same steps as ceil(double), returning a long.
     */
    public static long ceilToLong(double x) {
        if (x <= 0)
            return (long) x;

        long res = (long) (x + 1);
        if (res - x == 1)
            res--;
        return res;
    }

    /**
     * Saturating addition. Overflow shows as two positive operands giving a negative sum, or two
     * negative operands giving a positive one, and the result is then clamped. Operands of mixed
     * sign cannot overflow. inc(Long.MAX_VALUE, 1) wraps to MIN_VALUE, so MAX_VALUE is returned
     * instead.
     */
    public static long inc(long a, long b) {
        long res = a + b;
        if (a > 0 && res < 0 && b > 0)
            return Long.MAX_VALUE;
        if (a < 0 && res > 0 && b < 0)
            return Long.MIN_VALUE;
        return res;
    }

    /**
     * Same saturation for int: inc(Integer.MIN_VALUE, -1) returns MIN_VALUE instead of wrapping to
     * MAX_VALUE.
     */
    public static int inc(int a, int b) {
        int res = a + b;
        if (a > 0 && res < 0 && b > 0)
            return Integer.MAX_VALUE;
        if (a < 0 && res > 0 && b < 0)
            return Integer.MIN_VALUE;
        return res;
    }

    /**
     * Values match when they are exactly equal or both NaN, or when they differ by less than 1e-6
     * relative to either operand. Failing that, with a non-NaN resolution, they match only if both
     * round to the same multiple of the resolution.
     */
    public static boolean equals(float a, float b, float valueResolution) {
        if (a == b)
            return true;

        boolean aMissing = a != a;
        boolean bMissing = b != b;
        if (aMissing && bMissing)
            return true;
        if (aMissing != bMissing)
            return false;

        float delta = a > b ? a - b : b - a;
        // Relative tolerance: for a = 1000 and b ≈ 1000.0005, delta 0.0005 < 1000 * 1e-6 = 0.001,
        // so they are equal.
        if (delta < Math.abs(a) * 1e-6f)
            return true;
        if (delta < Math.abs(b) * 1e-6f)
            return true;

        if (valueResolution != valueResolution)
            return false;

        // With assertions disabled, a zero or negative resolution still returns false at the next
        // check, since delta is positive here.
        assert valueResolution > 0;
        if (delta >= valueResolution)
            return false;

        // With resolution 0.1, 0.24 and 0.26 scale to 2.4 and 2.6, which round to 2 and 3, so they
        // differ even though delta 0.02 < 0.1. 0.21 and 0.24 both round to 2 and match.
        float aa = a / valueResolution;
        float bb = b / valueResolution;
        if (-(1L << 31) <= aa && aa <= (1L << 31) && -(1L << 31) <= bb && bb <= (1L << 31))
            return round(aa) == round(bb);
        if (-(1L << 63) <= aa && aa <= (1L << 63) - 8192 && -(1L << 63) <= bb && bb <= (1L << 63) - 8192)
            return roundToLong(aa) == roundToLong(bb);

        return false;
    }

    /**
     * Exact comparison in which NaN equals NaN, unlike ==; 0.0f and -0.0f also match because ==
     * treats them as equal.
     */
    public static boolean equals(float a, float b) {
        if (a == b)
            return true;

        return a != a && b != b;
    }

    public static boolean equals(double a, double b) {
        if (a == b)
            return true;

        return a != a && b != b;
    }

    /**
     * Same sequence as the float overload, but the relative tolerance is 1e-12.
     */
    public static boolean equals(double a, double b, double valueResolution) {
        if (a == b)
            return true;

        boolean aMissing = a != a;
        boolean bMissing = b != b;
        if (aMissing && bMissing)
            return true;
        if (aMissing != bMissing)
            return false;

        double delta = a > b ? a - b : b - a;
        if (delta < Math.abs(a) * 1e-12)
            return true;
        if (delta < Math.abs(b) * 1e-12)
            return true;

        if (valueResolution != valueResolution)
            return false;

        assert valueResolution > 0;
        if (delta >= valueResolution)
            return false;

        double aa = a / valueResolution;
        double bb = b / valueResolution;

        // Scaled values are rounded to int while both fit in the int range, to long while both fit
        // in the long range, and beyond that the values count as different.
        if (-(1L << 31) <= aa && aa <= (1L << 31) - 1 && -(1L << 31) <= bb && bb <= (1L << 31) - 1)
            return round(aa) == round(bb);
        if (-(1L << 63) <= aa && aa <= (1L << 63) - 1 && -(1L << 63) <= bb && bb <= (1L << 63) - 1)
            return roundToLong(aa) == roundToLong(bb);

        return false;
    }

    /**
     * Returns true if the values are within the given absolute value resolution.
     * If the value resolution is NaN the values can differ relatively 1e-6.
     */
    public static boolean almostEquals(float a, float b, float absoluteValueResolution) {
        // With a positive resolution, values match when their gap is strictly below it: 1.0 and
        // 1.2 match at resolution 0.5 but not at 0.1.
        if (a == b)
            return true;

        boolean aMissing = a != a;
        boolean bMissing = b != b;
        if (aMissing && bMissing)
            return true;
        if (aMissing != bMissing)
            return false;

        // The subtraction is done in float and only then widened to double.
        double delta = a > b ? a - b : b - a;

        if (absoluteValueResolution != absoluteValueResolution)
            return delta < Math.abs(a) * 1e-6f;

        assert absoluteValueResolution > 0;
        return delta < absoluteValueResolution;
    }

    /**
     * Returns true if the values are within the given absolute value resolution.
     * If the value resolution is NaN the values can differ relatively 1e-6.
     */
    public static boolean almostEquals(double a, double b, double absoluteValueResolution) {
        if (a == b)
            return true;

        boolean aMissing = a != a;
        boolean bMissing = b != b;
        if (aMissing && bMissing)
            return true;
        if (aMissing != bMissing)
            return false;

        double delta = a > b ? a - b : b - a;

        if (absoluteValueResolution != absoluteValueResolution)
            return delta < Math.abs(a) * 1e-6;

        assert absoluteValueResolution > 0;
        return delta < absoluteValueResolution;
    }

    /**
     * Exponents 0 to 5 come from constants, and others are multiplied out in a loop. A negative
     * exponent skips the loop and gives 1, and above 9 the int product wraps.
     */
    public static int exp10(int exp) {
        if (exp == 0)
            return 1;
        if (exp == 1)
            return 10;
        if (exp == 2)
            return 100;
        if (exp == 3)
            return 1000;
        if (exp == 4)
            return 10000;
        if (exp == 5)
            return 100000;
        int res = 1;

        for (int i = 0; i < exp; i++)
            res *= 10;
        return res;
    }

    /**
     * Same as exp10 with long arithmetic, so wrapping starts above an exponent of 18.
     */
    public static long exp10Long(int exp) {
        if (exp == 0)
            return 1L;
        if (exp == 1)
            return 10L;
        if (exp == 2)
            return 100L;
        if (exp == 3)
            return 1000L;
        if (exp == 4)
            return 10000L;
        if (exp == 5)
            return 100000L;

        long res = 1L;
        for (int i = 0; i < exp; i++)
            res *= 10;
        return res;
    }

    /**
     * Samples of Math.atan at thousandth steps: the y/x table holds atan(i / 1000) and the x/y
     * table holds atan(1000 / i). There are 1002 slots because interpolation reads index permille
     * + 1 when permille reaches 1000.
     */
    private static final double[] CACHED_X_DIV_Y_ANGLES = new double[1000 + 2];
    private static final double[] CACHED_Y_DIV_X_ANGLES = new double[1000 + 2];

    /**
     * Quadrant correction on top of atan(y / x): x = -1 and y = 1 give atan(-1) = -π/4, plus π =
     * 3π/4. x = 0 returns ±π/2 by the sign of y, and y = 0 gives π/2.
     */
    public static double atan2(double y, double x) {
        if (x == 0)
            return y >= 0 ? Math.PI / 2 : -Math.PI / 2;
        double res = atan(y / x);
        if (x < 0 && y >= 0)
            return Math.PI + res;
        if (x < 0 && y < 0)
            return res - Math.PI;
        return res;
    }

    /**
     * For |a| <= 1 the table index is |a| * 1000; above 1 it is 1000 / |a|, in the table of
     * atan(1000 / i). a = 0.0005 gives index 0.5, halfway between atan(0) and atan(0.001). An
     * infinite a gives index 0 and so π/2.
     */
    public static double atan(final double a) {
        if (a != a)
            return Double.NaN;

        final double absA = Math.abs(a);
        final boolean yDivX = absA <= 1;
        final double permille = yDivX ? absA * 1000 : 1000 / absA;

        final int permille1 = (int) permille;
        final int permille2 = permille1 + 1;

        final double value1 = permilleAtan(permille1, yDivX);
        final double value2 = permilleAtan(permille2, yDivX);

        // Linear interpolation by the fractional part of the index, after which the sign of a is
        // restored.
        final double res = value1 + (permille - permille1) * (value2 - value1);
        return a < 0 ? -res : res;
    }

    private static double permilleAtan(final int permille, final boolean yDivX) {
        //A cached 0 means not yet calculated, so atan(0) is returned directly
        if(permille == 0 && yDivX)
            return 0;

        // Slot 0 of the x/y table stands for 1000 / 0 = infinity, which Math.atan maps to π/2, so
        // it fills like any other slot.
        final double[] cachedValues = yDivX ? CACHED_Y_DIV_X_ANGLES : CACHED_X_DIV_Y_ANGLES;
        double res = cachedValues[permille];
        if (res != 0)
            return res;

        final double a = yDivX ? permille / 1000.0 : 1000 / (double) permille;
        res = Math.atan(a);
        cachedValues[permille] = res;
        return res;
    }

    /**
     * Bands get finer toward ±1, where asin grows steeply: steps of 1e-3 from 0, 1e-5 from 0.97,
     * 1e-7 from 0.9997 and 1e-9 from 0.999997. Each of the last three bands spans 3000 steps and
     * ends exactly at 1.
     */
    private final static double[] PER_THOUSAND_CACHED_ASIN = new double[1000 + 1];
    private final static double[] PER_HUNDRED_THOUSAND_ASIN = new double[3000 + 1];
    private final static double[] PER_TEN_MILLION_ASIN = new double[3000 + 1];
    private final static double[] PER_BILLION_ASIN = new double[3000 + 1];

    /**
     * Returns exact results for 0 and ±1 and NaN outside [-1, 1]; otherwise it picks the finest
     * band that contains |a|.
     */
    public static double asin(final double a) {
        if (a != a)
            return Double.NaN;

        if (a == 0)
            return 0;
        if (a == 1)
            return Math.PI / 2;
        if (a == -1)
            return -Math.PI / 2;

        if (a < -1 || a > 1)
            return Double.NaN;

        if (a <= -0.999997 || a >= 0.999997)
            return asin(PER_BILLION_ASIN, a, 1e9, 0.999997);

        if (a <= -0.9997 || a >= 0.9997)
            return asin(PER_TEN_MILLION_ASIN, a, 1e7, 0.9997);

        if (a <= -0.97 || a >= 0.97)
            return asin(PER_HUNDRED_THOUSAND_ASIN, a, 100000.0, 0.97);

        return asin(PER_THOUSAND_CACHED_ASIN, a, 1000.0, 0);
    }

    /**
     * Maps |a| to the fractional index (|a| - offset) * scale and interpolates between the two
     * neighbouring samples. For a = 0.5 in the thousandths table the index is 500.0, so the result
     * is the cached asin(0.5) ≈ 0.5236.
     */
    private static double asin(double[] cachedValues, double a, double scale, double offset) {
        final double absA = Math.abs(a);

        final double scaledAbsA = (absA - offset) * scale;

        final int pos1 = (int) scaledAbsA;
        final int pos2 = pos1 + 1;

        final double value1 = asin(cachedValues, pos1, scale, offset);
        final double value2 = asin(cachedValues, pos2, scale, offset);

        final double res = value1 + (scaledAbsA - pos1) * (value2 - value1);
        return a < 0 ? -res : res;
    }

    /**
     * A slot holding 0 counts as unfilled. The sampled argument is pos / scale + offset, e.g. pos
     * 1500 in the 1e-7 band is 0.9997 + 0.00015 = 0.99985.
     */
    private static double asin(double[] cachedValues, int pos, double scale, double offset) {
        double res = cachedValues[pos];
        if (res != 0)
            return res;
        res = Math.asin(pos / scale + offset);
        cachedValues[pos] = res;
        return res;
    }

    /**
     * Returns the maximum number of decimals that a float can meaningfully hold
     * for the given value.
     * Integer.MAX_VALUE is returned for very large, very small or NaN values.
     */
    public static int getMaxNumberOfDecimals(float value) {
        // For magnitudes from 0.1 up to below 1e8, integer digits plus the returned decimals make
        // 8 digits: 123.4 has 3 integer digits and gets 5. NaN fails every comparison and falls
        // through to Integer.MAX_VALUE.
        if (value < 0)
            value = -value;
        if (value == 0)
            return 0;
        if (value >= 1e8f)
            return Integer.MAX_VALUE;
        if (value >= 1e7f)
            return 0;
        if (value >= 1e6f)
            return 1;
        if (value >= 1e5f)
            return 2;
        if (value >= 1e4f)
            return 3;
        if (value >= 1e3f)
            return 4;
        if (value >= 1e2f)
            return 5;
        if (value >= 1e1f)
            return 6;
        if (value >= 1f)
            return 7;
        if (value >= 1e-1f)
            return 8;
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the number of decimals needed to display the value.
     * If more decimals are needed than the float can hold Integer.MAX_VALUE is returned.
     * For NaN 8 is returned.
     */
    public static int getNumberOfDecimals(float value) {
        // Multiplies by 10 until the value lies within 1e-6 of an integer and returns the number
        // of steps taken, at most 8 and at most what getMaxNumberOfDecimals allows: 2.5 is 0.5
        // from round(2.5) = 3, and 25 after one step is integral, so 1.
        if (value != value)
            return 8;
        // Magnitudes below 1e-6, zero included, return Integer.MAX_VALUE.
        if (Math.abs(value) < 1e-6f)
            return Integer.MAX_VALUE;
        int maxNumberOfDecimals = Math.min(8, MathUtils.getMaxNumberOfDecimals(value));
        for (int i = 0; i <= maxNumberOfDecimals; i++) {
            if (Math.abs(value - round(value)) < 1e-6f)
                return i;
            value *= 10;
        }
        return Integer.MAX_VALUE;
    }

    public static long min(long a, long b, long c) {
        long res = a;
        if (b < res)
            res = b;
        if (c < res)
            res = c;
        return res;
    }

    public static long max(long a, long b, long c) {
        long res = a;
        if (b > res)
            res = b;
        if (c > res)
            res = c;
        return res;
    }

    public static int max(int a, int b, int c) {
        int res = a;
        if (b > res)
            res = b;
        if (c > res)
            res = c;
        return res;
    }

    /**
     * Starts from +infinity, so NaN arguments lose every comparison and are skipped: min(NaN, 2,
     * 1) = 1. If every argument is NaN or +infinity, the result is NaN.
     */
    public static double min(double a, double b, double c) {
        double res = Double.POSITIVE_INFINITY;
        if (a < res)
            res = a;
        if (b < res)
            res = b;
        if (c < res)
            res = c;
        if (res == Double.POSITIVE_INFINITY)
            return Double.NaN;
        return res;
    }

    /**
     * Mirror of the three-argument min: NaN arguments are skipped, and NaN is returned when all
     * are NaN or -infinity.
     */
    public static double max(double a, double b, double c) {
        double res = Double.NEGATIVE_INFINITY;
        if (a > res)
            res = a;
        if (b > res)
            res = b;
        if (c > res)
            res = c;
        if (res == Double.NEGATIVE_INFINITY)
            return Double.NaN;
        return res;
    }

    /**
     * Four-argument form of the NaN-skipping min.
     */
    public static double min(double a, double b, double c, double d) {
        double res = Double.POSITIVE_INFINITY;
        if (a < res)
            res = a;
        if (b < res)
            res = b;
        if (c < res)
            res = c;
        if (d < res)
            res = d;
        if (res == Double.POSITIVE_INFINITY)
            return Double.NaN;
        return res;
    }

    /**
     * Four-argument form of the NaN-skipping max.
     */
    public static double max(double a, double b, double c, double d) {
        double res = Double.NEGATIVE_INFINITY;
        if (a > res)
            res = a;
        if (b > res)
            res = b;
        if (c > res)
            res = c;
        if (d > res)
            res = d;
        if (res == Double.NEGATIVE_INFINITY)
            return Double.NaN;
        return res;
    }

    /**
     * NaN is skipped: minSkipNaN(NaN, 3) = 3, and the result is NaN only when both arguments are
     * NaN.
     */
    public static float minSkipNaN(float a, float b) {
        if (a != a)
            return b;
        if (b != b)
            return a;
        return a < b ? a : b;
    }

    /**
     * NaN is skipped as in minSkipNaN, so maxSkipNaN(2, NaN) = 2.
     */
    public static float maxSkipNaN(float a, float b) {
        if (a != a)
            return b;
        if (b != b)
            return a;
        return a > b ? a : b;
    }

    /**
     * Computes sqrt(x² + y²) without overflowing the intermediate squares. Infinity takes
     * precedence over NaN, and the larger magnitude is swapped into x. When x's exponent exceeds
     * y's by more than 27, y² is below 2^-54 of x² and x is returned directly.
     */
    public static double hypot(double x, double y) {
        if (Double.isInfinite(x) || Double.isInfinite(y))
            return Double.POSITIVE_INFINITY;
        if (Double.isNaN(x) || Double.isNaN(y))
            return Double.NaN;

        x = Math.abs(x);
        y = Math.abs(y);
        if (x < y) {
            final double d = x;
            x = y;
            y = d;
        }
        int xi = Math.getExponent(x);
        int yi = Math.getExponent(y);
        if (xi > yi + 27)
            return x;

        int bias = 0;
        // Exponents beyond about ±510 are scaled by 2^-xi so the squares stay within double range,
        // and scalb restores the bias at the end.
        if (xi > 510 || xi < -511) {
            bias = xi;
            x = Math.scalb(x, -bias);
            y = Math.scalb(y, -bias);
        }

        double z;
        // Clearing the low 32 bits of the significand splits a value into a high part and a
        // remainder, so the partial products round less. Both branches expand to x² + y²: x1² +
        // x2(x + x1) equals x², and (2x)·y + (x - y)² equals x² + y².
        if (x > 2 * y) {
            double x1 = Double.longBitsToDouble(Double.doubleToLongBits(x) & 0xffffffff00000000L);
            double x2 = x - x1;
            z = Math.sqrt(x1 * x1 + y * y + x2 * (x + x1));
        } else {
            double t = 2 * x;
            double t1 = Double.longBitsToDouble(Double.doubleToLongBits(t) & 0xffffffff00000000L);
            double t2 = t - t1;

            double y1 = Double.longBitsToDouble(Double.doubleToLongBits(y) & 0xffffffff00000000L);
            double y2 = y - y1;

            double xMinY = x - y;

            z = Math.sqrt(t1 * y1 + xMinY * xMinY + t1 * y2 + t2 * y);
        }
        return bias == 0 ? z : Math.scalb(z, bias);
    }
}
