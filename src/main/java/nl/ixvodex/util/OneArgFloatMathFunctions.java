/*
 * Holds a set of element-wise float math kernels that share one signature. Each kernel reads the
 * slice a[aPos .. aPos+aLen) and writes the same number of results into r[rPos .. rPos+rLen).
 * Every kernel first validates the arguments with checkArgs and then runs one forward loop in
 * which index i walks the output and j walks the input in lockstep. Kernels that call a double
 * Math routine widen each float, compute in double and narrow the result back to float.
 */
package nl.ixvodex.util;

public final class OneArgFloatMathFunctions {
  private OneArgFloatMathFunctions() {}

  /**
   * Rejects null arrays, unequal lengths, negative offsets, and slices that run past either
   * array's end, all with IllegalArgumentException, before any element is written. A zero length
   * passes and the kernels then write nothing.
   */
  private static void checkArgs(final float[] r, final int rPos, final int rLen, final float[] a, final int aPos, final int aLen) {
    if (r == null) throw new IllegalArgumentException("r == null");
    if (a == null) throw new IllegalArgumentException("a == null");
    if (aLen != rLen) throw new IllegalArgumentException("aLen != rLen");
    if (rPos < 0) throw new IllegalArgumentException("rPos < 0");
    if (aPos < 0) throw new IllegalArgumentException("aPos < 0");
    if (rPos + rLen > r.length) throw new IllegalArgumentException("rPos + rLen >= r.length");
    if (aPos + aLen > a.length) throw new IllegalArgumentException("aPos + aLen >= a.length");
  }

  /**
   * Math.sin takes a double, so each element is widened and the result cast back to float, losing
   * the extra precision the double computation had.
   */
  public static final OneArgFloatMathFunction SIN =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        // r and a may be the same array. With equal offsets each element is read before it is
        // overwritten. With rPos > aPos on one array, later reads see already-written results,
        // e.g. aPos 0, rPos 1: r[1] = sin(a[0]) and then a[1] is read as that new value.
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.sin(a[j]);
      };

  public static final OneArgFloatMathFunction COS =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.cos(a[j]);
      };

  public static final OneArgFloatMathFunction TAN =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.tan(a[j]);
      };

  public static final OneArgFloatMathFunction ASIN =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.asin(a[j]);
      };

  public static final OneArgFloatMathFunction ACOS =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.acos(a[j]);
      };

  public static final OneArgFloatMathFunction ATAN =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.atan(a[j]);
      };

  public static final OneArgFloatMathFunction TO_RADIANS =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = (float) Math.toRadians(a[j]);
      };

  public static final OneArgFloatMathFunction TO_DEGREES =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = (float) Math.toDegrees(a[j]);
      };

  public static final OneArgFloatMathFunction EXP =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.exp(a[j]);
      };

  public static final OneArgFloatMathFunction LOG =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.log(a[j]);
      };

  public static final OneArgFloatMathFunction SQRT =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) Math.sqrt(a[j]);
      };

  /**
   * Squares in float arithmetic without widening, so large inputs overflow to Infinity, e.g. 2e19f
   * * 2e19f = 4e38, which exceeds the float maximum of about 3.4e38.
   */
  public static final OneArgFloatMathFunction SQR =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = a[j] * a[j];
      };

  /**
   * Uses the float overload of Math.abs directly, so no cast is needed.
   */
  public static final OneArgFloatMathFunction ABS =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = Math.abs(a[j]);
      };

  /**
   * The cast narrows the helper's result to float; the shared argument check and loop are the same
   * as in the other kernels.
   */
  public static final OneArgFloatMathFunction LOG10 =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) MathUtils.log10(a[j]);
      };

  public static final OneArgFloatMathFunction SINH =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) MathUtils.sinh(a[j]);
      };

  public static final OneArgFloatMathFunction COSH =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) MathUtils.cosh(a[j]);
      };

  public static final OneArgFloatMathFunction TANH =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) MathUtils.tanh(a[j]);
      };

  public static final OneArgFloatMathFunction ASINH =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) MathUtils.asinh(a[j]);
      };

  public static final OneArgFloatMathFunction ACOSH =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) MathUtils.acosh(a[j]);
      };

  public static final OneArgFloatMathFunction ATANH =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++)
          r[i] = (float) MathUtils.atanh(a[j]);
      };

  /**
   * Plain negation, so 0 becomes -0.0 and NaN stays NaN.
   */
  public static final OneArgFloatMathFunction UMIN =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = -a[j];
      };

  /**
   * The int 1 is promoted to float, so division by zero gives no exception: 1 / 0.0f is Infinity
   * and 1 / -0.0f is -Infinity.
   */
  public static final OneArgFloatMathFunction INV =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = 1 / a[j];
      };

  /**
   * Only NaN maps to 0. Infinities and every finite value, zero included, map to 1.
   */
  public static final OneArgFloatMathFunction ZERO_FOR_NAN_ONE_FOR_NON_NAN =
      (r, rPos, rLen, a, aPos, aLen) -> {
        checkArgs(r, rPos, rLen, a, aPos, aLen);
        for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = Float.isNaN(a[j]) ? 0 : 1;
      };
}
