/*
 * Supplies shared, ready-made TwoArgFloatMathFunction instances, one for each binary float
 * operation: arithmetic, power, absolute difference, max, min, NaN-tolerant add, max and min, NaN
 * replacement, and adding one for each non-NaN value. Each instance has a scalar run and three
 * array forms. These combine an array range with a scalar, a scalar with an array range, or two
 * array ranges element by element, and write into the matching range of r. Each array form first
 * calls one of the check helpers, then walks the output index i with one or two source indices in
 * lockstep until i reaches rPos + rLen. The remaining methods return fixed true or false answers
 * about NaN skipping and about which operand counts as an incrementer or multiplier.
 */
package nl.ixvodex.util;

public final class TwoArgFloatMathFunctions {
	private TwoArgFloatMathFunctions() { // private constructor to prevent instantiation
	}

	// helpers
	private static void checkArgsA(final float[] r, final int rPos, final int rLen, final float[] a, final int aPos, final int aLen) {
		// Validates arguments for the array-and-scalar form. Both arrays must be present, the
		// lengths equal, both starts non-negative, and each range must end within its array. For
		// example, with r.length 5 and rPos 3, rLen 2 passes (3 + 2 = 5) but rLen 3 fails. Each
		// failure throws IllegalArgumentException before any element is written, so a rejected
		// call leaves r untouched.
		if (r == null) throw new IllegalArgumentException("r == null");
		if (a == null) throw new IllegalArgumentException("a == null");
		// The run loops stop on n = rPos + rLen and never look at aLen, so requiring equal lengths
		// is what keeps the reads of a within the bounds checked below.
		if (aLen != rLen) throw new IllegalArgumentException("aLen != rLen");
		if (rPos < 0) throw new IllegalArgumentException("rPos < 0");
		if (aPos < 0) throw new IllegalArgumentException("aPos < 0");
		if (rPos + rLen > r.length) throw new IllegalArgumentException("rPos + rLen >= r.length");
		if (aPos + aLen > a.length) throw new IllegalArgumentException("aPos + aLen >= a.length");
	}

	/**
	 * Same checks as checkArgsA, applied to the b array of the scalar-and-array form, where the
	 * scalar is a.
	 */
	private static void checkArgsB(final float[] r, final int rPos, final int rLen, final float[] b, final int bPos, final int bLen) {
		if (r == null) throw new IllegalArgumentException("r == null");
		if (b == null) throw new IllegalArgumentException("a == null");
		if (bLen != rLen) throw new IllegalArgumentException("bLen != rLen");
		if (rPos < 0) throw new IllegalArgumentException("rPos < 0");
		if (bPos < 0) throw new IllegalArgumentException("bPos < 0");
		if (rPos + rLen > r.length) throw new IllegalArgumentException("rPos + rLen >= r.length");
		if (bPos + bLen > b.length) throw new IllegalArgumentException("bPos + bLen >= a.length");
	}

	/**
	 * Check for the two-array form: r, a and b must all be non-null and share one length, so the
	 * single loop bound n also bounds j and k.
	 */
	private static void checkArgsAB(final float[] r, final int rPos, final int rLen, final float[] a, final int aPos, final int aLen,
			final float[] b, final int bPos, final int bLen) {
		if (r == null) throw new IllegalArgumentException("r == null");
		if (a == null) throw new IllegalArgumentException("a == null");
		if (b == null) throw new IllegalArgumentException("b == null");
		if (aLen != rLen) throw new IllegalArgumentException("aLen != rLen");
		if (bLen != rLen) throw new IllegalArgumentException("bLen != rLen");
		if (rPos < 0) throw new IllegalArgumentException("rPos < 0");
		if (aPos < 0) throw new IllegalArgumentException("aPos < 0");
		if (bPos < 0) throw new IllegalArgumentException("bPos < 0");
		if (rPos + rLen > r.length) throw new IllegalArgumentException("rPos + rLen >= r.length");
		if (aPos + aLen > a.length) throw new IllegalArgumentException("aPos + aLen >= a.length");
		if (bPos + bLen > b.length) throw new IllegalArgumentException("bPos + bLen >= b.length");
	}

	// add
	public static final TwoArgFloatMathFunction ADD = new TwoArgFloatMathFunction() {
		// Plain float addition: a NaN in either operand gives NaN under IEEE rules. Both operands
		// report as incrementers.
		public String toString() {
			return "add";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return true;
		}

		public boolean bIsIncrementer() {
			return true;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			return a + b;
		}

		// Each a[j] is read before r[i] is stored, so r and a may be the same array at the same
		// start. For example, a = r = {1, 2} with b = 3 becomes {4, 5}.
		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = a[j++] + b;
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = a + b[j++];
		}

		// j and k advance with i, so a[aPos + t] and b[bPos + t] produce r[rPos + t] for each
		// offset t from 0 to rLen - 1.
		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) r[i++] = a[j++] + b[k++];
		}
	};

	/**
	 * Addition that drops a NaN operand and returns the other, so the result is NaN only when both
	 * inputs are NaN.
	 */
	public static final TwoArgFloatMathFunction ADD_SKIP_NAN = new TwoArgFloatMathFunction() {
		public String toString() {
			return "addSkipNaN";
		}

		// isSkippingNaN is true only here and in REPLACE_NAN, MAX_SKIP_NAN and MIN_SKIP_NAN; every
		// other instance returns false.
		public boolean isSkippingNaN() {
			return true;
		}

		// Unlike ADD, this variant reports neither operand as an incrementer.
		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			// b is tested first, so when both are NaN the result is a, which is itself NaN. For
			// example, run(2, NaN) is 2 and run(NaN, 5) is 5.
			if (Float.isNaN(b)) return a;
			else if (Float.isNaN(a)) return b;
			else return a + b;
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) {
				// The scalar b is fixed, so a NaN b copies a's range unchanged. The branch for a
				// NaN a[j] does not read through j++, so it advances j itself.
				if (Float.isNaN(b)) r[i++] = a[j++];
				else if (Float.isNaN(a[j])) { r[i++] = b; j++; }
				else r[i++] = a[j++] + b;
			}
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) {
				// Mirrors the array-and-scalar form: a NaN b[j] yields the scalar a, and a NaN a
				// yields b[j] only when b[j] is valid.
				if (Float.isNaN(b[j])) { r[i++] = a; j++; }
				else if (Float.isNaN(a)) r[i++] = b[j++];
				else r[i++] = a + b[j++];
			}
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) {
				// Both elements are read and both indices advanced before branching, so every
				// branch leaves j and k aligned with i.
				final float aa = a[j++], bb = b[k++];
				if (Float.isNaN(bb)) r[i++] = aa;
				else if (Float.isNaN(aa)) r[i++] = bb;
				else r[i++] = aa + bb;
			}
		}
	};

	/**
	 * Adds 1 to a whenever b is not NaN and otherwise returns a unchanged. The value of b beyond
	 * its NaN-ness is ignored, e.g. run(3, 7.5) is 4 and run(3, NaN) is 3.
	 */
	public static final TwoArgFloatMathFunction ADD_ONE_FOR_NON_MISSING = new TwoArgFloatMathFunction() {
		public String toString() {
			return "addOneForNonMissing";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			if (Float.isNaN(b)) return a;
			else return a + 1.0f;
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) {
				// Because b is fixed, either the whole range is copied from a unchanged (b is NaN)
				// or every element gains 1.
				if(Float.isNaN(b)) r[i++] = a[j++];
				else r[i++] = a[j++] + 1.0f;
			}
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) {
				// The post-increment inside the NaN test advances j on both branches. Each result
				// is either a or a + 1, whichever non-NaN value b[j] holds.
				if(Float.isNaN(b[j++])) r[i++] = a;
				else r[i++] = a + 1.0f;
			}
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) {

				// Only the NaN-ness of b[k] is examined, and both branches step j and k so the
				// three indices stay aligned.
				if(Float.isNaN(b[k])) {
					r[i++] = a[j++];
					k++;
				} else {
					r[i++] = a[j++] + 1.0f;
					k++;
				}
			}
		}
	};

	/**
	 * Substitutes b wherever a is NaN and passes a through otherwise. For example, run(NaN, 0) is
	 * 0 and run(4, 0) is 4. When b is also NaN, the result stays NaN.
	 */
	public static final TwoArgFloatMathFunction REPLACE_NAN = new TwoArgFloatMathFunction() {
		public String toString() {
			return "replaceNaN";
		}

		public boolean isSkippingNaN() {
			return true;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			return Float.isNaN(a) ? b : a;
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) {
				// Holding the element in a local means one read serves both the test and the copy,
				// so r may alias a at the same start.
				final float original = a[j++];
				r[i++] = Float.isNaN(original) ? b : original;
			}
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			// With a scalar a, every element takes the same branch: a NaN a copies b's range,
			// otherwise the range is filled with a.
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = Float.isNaN(a) ? b[j++] : a;
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) {
				final float aa = a[j++];
				// b[k] is read only when aa is NaN, so k is advanced on the next line to stay
				// aligned with j in both cases.
				r[i++] = Float.isNaN(aa) ? b[k] : aa;
				k++;
			}
		}
	};

	/**
	 * Returns |a - b|, so operand order does not change the result: run(2, 5) and run(5, 2) are
	 * both 3. A NaN in either operand gives NaN.
	 */
	public static final TwoArgFloatMathFunction ABSOLUTE_DIFFERENCE = new TwoArgFloatMathFunction() {
		public String toString() {
			return "absoluteDifference";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}


		public float run(final float a, final float b) {
			return Math.abs(a - b);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = Math.abs(a[j++] - b);
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = Math.abs(a - b[j++]);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) r[i++] = Math.abs(a[j++] - b[k++]);
		}
	};

	// subtract
	public static final TwoArgFloatMathFunction SUBTRACT = new TwoArgFloatMathFunction() {

		// Computes a - b, e.g. run(5, 2) is 3. Of the two incrementer flags, only bIsIncrementer
		// returns true.
		public String toString() {
			return "subtract";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return true;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			return a - b;
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = a[j++] - b;
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = a - b[j++];
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) r[i++] = a[j++] - b[k++];
		}
	};

	// multiply
	public static final TwoArgFloatMathFunction MULTIPLY = new TwoArgFloatMathFunction() {

		// Plain product; both operands report as multipliers and neither as an incrementer. Under
		// IEEE rules an overflow becomes infinity, and 0 times infinity gives NaN.
		public String toString() {
			return "multiply";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return true;
		}

		@Override
		public boolean bIsMultiplier() {
			return true;
		}

		public float run(final float a, final float b) {
			return a * b;
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = a[j++] * b;
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = a * b[j++];
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) r[i++] = a[j++] * b[k++];
		}
	};

	// divide
	public static final TwoArgFloatMathFunction DIVIDE = new TwoArgFloatMathFunction() {

		// Division that maps a zero divisor to NaN instead of infinity, e.g. run(6, 3) is 2 and
		// run(6, 0) is NaN. The test b != 0 is also false for -0.0, while a NaN divisor passes it
		// and gives NaN through the division.
		public String toString() {
			return "divide";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			return b != 0 ? a / b : Float.NaN;
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			// The zero test on the scalar b has the same outcome for every element, so the range
			// is either all quotients or all NaN.
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = b != 0 ? a[j++] / b : Float.NaN;
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) {
				// b[j] is read twice, once for the test and once as the divisor, so j is advanced
				// after the assignment instead of inside it.
				r[i++] = b[j] != 0 ? a / b[j] : Float.NaN;
				j++;
			}
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) {
				// Both indices advance after the assignment, so the divisor that is tested and the
				// divisor that is used are the same element b[k].
				r[i++] = b[k] != 0 ? a[j] / b[k] : Float.NaN;
				j++;
				k++;
			}
		}
	};

	// pow
	public static final TwoArgFloatMathFunction POW = new TwoArgFloatMathFunction() {

		// Computes Math.pow in double precision and narrows the result to float, e.g. run(2, 10)
		// is 1024. Results beyond the float range become infinity in the cast, and a negative base
		// with a non-integer exponent gives NaN.
		public String toString() {
			return "pow";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			return (float)Math.pow(a, b);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = (float)Math.pow(a[j++], b);
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = (float)Math.pow(a, b[j++]);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) r[i++] = (float)Math.pow(a[j++], b[k++]);
		}
	};

	// max
	public static final TwoArgFloatMathFunction MAX = new TwoArgFloatMathFunction() {

		// Follows Math.max: a NaN in either operand gives NaN, and 0.0 counts as larger than -0.0.
		public String toString() {
			return "max";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			return Math.max(a, b);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = Math.max(a[j++], b);
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = Math.max(a, b[j++]);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) r[i++] = Math.max(a[j++], b[k++]);
		}
	};

	// max
	public static final TwoArgFloatMathFunction MAX_SKIP_NAN = new TwoArgFloatMathFunction() {

		// Maximum that ignores a NaN operand and returns the other value. Only two NaN inputs give
		// NaN, e.g. run(NaN, 3) is 3 and run(1, 3) is 3.
		public String toString() {
			return "maxSkipNaN";
		}

		public boolean isSkippingNaN() {
			return true;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			// b is tested first, so when both are NaN the returned a is itself NaN.
			if (Float.isNaN(b)) return a;
			if (Float.isNaN(a)) return b;
			return Math.max(a, b);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) {
				// Branch order matches the scalar run: the fixed b is checked before each a[j].
				// The middle branch advances j on its own because it does not read through j++.
				if (Float.isNaN(b)) r[i++] = a[j++];
				else if (Float.isNaN(a[j])) { r[i++] = b; j++; }
				else r[i++] = Math.max(a[j++], b);
			}
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) {
				// A NaN b[j] yields the scalar a. Otherwise a NaN a copies b[j], and only two
				// valid values go to Math.max.
				if (Float.isNaN(b[j])) { r[i++] = a; j++; }
				else if (Float.isNaN(a)) r[i++] = b[j++];
				else r[i++] = Math.max(a, b[j++]);
			}
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) {
				// Both elements are fetched first, so all three branches leave j and k aligned
				// with i.
				final float aa = a[j++], bb = b[k++];
				if (Float.isNaN(bb)) r[i++] = aa;
				else if (Float.isNaN(aa)) r[i++] = bb;
				else r[i++] = Math.max(aa, bb);
			}
		}
	};

	// min
	public static final TwoArgFloatMathFunction MIN = new TwoArgFloatMathFunction() {

		// Follows Math.min: a NaN in either operand gives NaN, and -0.0 counts as smaller than
		// 0.0, so run(-0.0f, 0.0f) is -0.0.
		public String toString() {
			return "min";
		}

		public boolean isSkippingNaN() {
			return false;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			return Math.min(a, b);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) r[i++] = Math.min(a[j++], b);
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) r[i++] = Math.min(a, b[j++]);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) r[i++] = Math.min(a[j++], b[k++]);
		}
	};

	// min
	public static final TwoArgFloatMathFunction MIN_SKIP_NAN = new TwoArgFloatMathFunction() {

		// Minimum that passes over a NaN operand in favour of the other, e.g. run(4, NaN) is 4 and
		// run(4, 1) is 1. Two NaN inputs still give NaN.
		public String toString() {
			return "minSkipNaN";
		}

		public boolean isSkippingNaN() {
			return true;
		}

		public boolean aIsIncrementer() {
			return false;
		}

		public boolean bIsIncrementer() {
			return false;
		}

		@Override
		public boolean aIsMultiplier() {
			return false;
		}

		@Override
		public boolean bIsMultiplier() {
			return false;
		}

		public float run(final float a, final float b) {
			// As in MAX_SKIP_NAN, b is tested first, so when both inputs are NaN the NaN a is
			// returned.
			if (Float.isNaN(b)) return a;
			if (Float.isNaN(a)) return b;
			return Math.min(a, b);
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float b) {
			checkArgsA(r, rPos, rLen, a, aPos, aLen);
			int i = rPos, n = rPos + rLen, j = aPos;
			while (i < n) {
				// The fixed scalar b decides first: when it is NaN the range of a is copied as is.
				// Otherwise a NaN a[j] is replaced by b, with j advanced by hand.
				if (Float.isNaN(b)) r[i++] = a[j++];
				else if (Float.isNaN(a[j])) { r[i++] = b; j++; }
				else r[i++] = Math.min(a[j++], b);
			}
		}

		public void run(float[] r, int rPos, int rLen, float a, float[] b, int bPos, int bLen) {
			checkArgsB(r, rPos, rLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = bPos;
			while (i < n) {
				// A NaN b[j] gives the scalar a, a NaN a gives b[j], and only two valid values
				// reach Math.min.
				if (Float.isNaN(b[j])) { r[i++] = a; j++; }
				else if (Float.isNaN(a)) r[i++] = b[j++];
				else r[i++] = Math.min(a, b[j++]);
			}
		}

		public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
			checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
			int i = rPos, n = rPos + rLen, j = aPos, k = bPos;
			while (i < n) {
				// Reading both elements before branching keeps j and k in step with i whichever
				// branch is taken.
				final float aa = a[j++], bb = b[k++];
				if (Float.isNaN(bb)) r[i++] = aa;
				else if (Float.isNaN(aa)) r[i++] = bb;
				else r[i++] = Math.min(aa, bb);
			}
		}
	};
}
