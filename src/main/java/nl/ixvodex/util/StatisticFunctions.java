/*
 * Holds a fixed set of named aggregate functions, each of which reduces the elements picked out by
 * an ArraySegmentIterator to one value: a float from a float array, or a cell-by-cell Coverage
 * from a Coverage array. Every calc walks the iterator by calling next() until it returns -1, and
 * for each start position it scans length() consecutive elements. Coverage variants clone or build
 * an accumulator from the first usable element, switch its instant compression off, and fold later
 * elements in with put. A static initializer indexes every public StatisticFunction constant by
 * its toString() name, and get uses that index for lookup.
 */
package nl.ixvodex.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.coverage.Coverage;

public final class StatisticFunctions {
    /**
     * Name-to-function index that is filled once by the static initializer at the end of the class
     * and is not written after class initialization.
     */
    private static final Map<String, StatisticFunction> map;

    private StatisticFunctions() {
    }

    /**
     * Looks up by the exact, case-sensitive toString() name, e.g. "meanSkipNaN"; an unknown name
     * gives null rather than an exception.
     */
    public static StatisticFunction get(String name) {
        return map.get(name);
    }

    public static final StatisticFunction MAX = new StatisticFunction() {

        public String toString() {
            return "max";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float res = Float.NEGATIVE_INFINITY;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    float v = a[i];
                    // One NaN decides the whole result, which returns at once without scanning the
                    // remaining elements.
                    if (Float.isNaN(v)) return Float.NaN;
                    if (v > res)
                        res = v;
                }
            }
            // Still being at the sentinel means nothing larger was seen, so no elements at all and
            // e.g. {-inf, -inf} both come back as NaN.
            if (res == Float.NEGATIVE_INFINITY)
                return Float.NaN;

            return res;
        }

        // A null element makes the whole result null, matching the NaN rule of the float variant;
        // an empty selection also returns null because res is never assigned.
        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) return null;
                    if (res == null) {
                        // Cloning leaves the input coverage untouched, because later put calls
                        // write the running maximum into res itself.
                        res = v.clone();
                        // Compression stays off on the accumulator; unlike SUM_SKIP_NAN and
                        // COUNT_SKIP_NAN, this function does not turn it back on before returning.
                        res.setInstantCompressionEnabled(false);
                    } else {
                        res.put(TwoArgFloatMathFunctions.MAX, res, v);
                    }
                }
            }
            return res;
        }
    };

    /**
     * Same as MAX except that NaN elements are ignored, so {NaN, 3, 7} gives 7; NaN results only
     * when no non-NaN element exceeds negative infinity.
     */
    public static final StatisticFunction MAX_SKIP_NAN = new StatisticFunction() {

        public String toString() {
            return "maxSkipNaN";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float res = Float.NEGATIVE_INFINITY;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    float v = a[i];
                    if (!Float.isNaN(v) && v > res) res = v;
                }
            }
            if (res == Float.NEGATIVE_INFINITY)
                return Float.NaN;

            return res;
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    // Null coverages are skipped instead of voiding the result, so null is
                    // returned only when every selected element is null or the selection is empty.
                    if (v == null) continue;
                    if (res == null) {
                        res = v.clone();
                        res.setInstantCompressionEnabled(false);
                    } else {
                        res.put(TwoArgFloatMathFunctions.MAX_SKIP_NAN, res, v);
                    }
                }
            }
            return res;
        }
    };

    /**
     * Mirror of MAX with positive infinity as the sentinel: any NaN returns NaN, and an empty
     * selection or all +inf values also give NaN.
     */
    public static final StatisticFunction MIN = new StatisticFunction() {

        public String toString() {
            return "min";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float res = Float.POSITIVE_INFINITY;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    float v = a[i];
                    if (Float.isNaN(v)) return Float.NaN;
                    if (v < res) res = v;
                }
            }
            if (res == Float.POSITIVE_INFINITY)
                return Float.NaN;

            return res;
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) return null;
                    if (res == null) {
                        res = v.clone();
                        res.setInstantCompressionEnabled(false);
                    } else {
                        res.put(TwoArgFloatMathFunctions.MIN, res, v);
                    }
                }
            }
            return res;
        }
    };

    /**
     * NaN elements and null coverages are skipped, so {5, NaN, 2} gives 2.
     */
    public static final StatisticFunction MIN_SKIP_NAN = new StatisticFunction() {
        public String toString() {
            return "minSkipNaN";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float res = Float.POSITIVE_INFINITY;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    float v = a[i];
                    if (!Float.isNaN(v) && v < res) res = v;
                }
            }
            if (res == Float.POSITIVE_INFINITY)
                return Float.NaN;

            return res;
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) continue;
                    if (res == null) {
                        res = v.clone();
                        res.setInstantCompressionEnabled(false);
                    } else {
                        res.put(TwoArgFloatMathFunctions.MIN_SKIP_NAN, res, v);
                    }
                }
            }
            return res;
        }

    };
    /**
     * The float variant adds every element, NaN included, so one NaN makes the mean NaN; count is
     * the total segment length, so an empty selection evaluates 0f / 0 and returns NaN.
     */
    public static final StatisticFunction MEAN = new StatisticFunction() {

        public String toString() {
            return "mean";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float sum = 0;
            int count = 0;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int length = segmentIterator.length();
                // Counting whole segment lengths avoids a per-element counter; e.g. segments of
                // lengths 2 and 3 whose values sum to 10 give 10 / 5 = 2.
                count += length;
                int n = pos + length;
                for (int i = pos; i < n; i++)
                    sum += a[i];
            }
            return sum / count;
        }

        // Sums cell by cell, then divides every cell by the same element count; a null element
        // returns null.
        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int count = 0;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int length = segmentIterator.length();
                count += length;
                int n = pos + length;
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) return null;
                    if (res == null) {
                        res = v.clone();
                        res.setInstantCompressionEnabled(false);
                    } else
                        res.put(TwoArgFloatMathFunctions.ADD, res, v);
                }
            }

            // Guards the division when the selection was empty and no accumulator exists.
            if (res == null) return null;
            res.put(TwoArgFloatMathFunctions.DIVIDE, res, count);
            return res;
        }

    };

    /**
     * Divides by the number of non-NaN values only, so {2, NaN, 4} gives 6 / 2 = 3; all-NaN or
     * empty input gives 0f / 0, i.e. NaN.
     */
    public static final StatisticFunction MEAN_SKIP_NAN = new StatisticFunction() {

        public String toString() {
            return "meanSkipNaN";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float sum = 0;
            int count = 0;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    float value = a[i];
                    if (!Float.isNaN(value)) {
                        sum += value;
                        count++;
                    }
                }
            }
            return sum / count;
        }

        // A second coverage holds per-cell counts, so each cell is divided by how many inputs
        // contributed to it rather than by the number of coverages.
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            Coverage count = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) continue;

                    if (res == null) {
                        res = v.clone();
                        res.setInstantCompressionEnabled(false);

                        // The count coverage is built from the geometry rather than cloned, then
                        // filled from the first value, so a cell that is NaN in the first coverage
                        // starts at 0 and other cells start at 1.
                        count = new Coverage(v.getGeometry());
                        count.setInstantCompressionEnabled(false);
                        count.put(OneArgFloatMathFunctions.ZERO_FOR_NAN_ONE_FOR_NON_NAN, v);
                    } else {
                        res.put(TwoArgFloatMathFunctions.ADD_SKIP_NAN, res, v);
                        count.put(TwoArgFloatMathFunctions.ADD_ONE_FOR_NON_MISSING, count, v);
                    }
                }
            }

            if (res == null) return null;
            // Cell-wise division by the count coverage, unlike the single scalar divisor used in
            // MEAN.
            res.put(TwoArgFloatMathFunctions.DIVIDE, res, count);
            return res;
        }

    };

    /**
     * Plain float addition: NaN propagates, and an empty selection gives 0, not NaN. The Coverage
     * variant returns null on any null element or on an empty selection.
     */
    public static final StatisticFunction SUM = new StatisticFunction() {

        public String toString() {
            return "sum";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float res = 0;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++)
                    res += a[i];
            }
            return res;
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) return null;
                    if (res == null) {
                        res = v.clone();
                        res.setInstantCompressionEnabled(false);
                    } else {
                        res.put(TwoArgFloatMathFunctions.ADD, res, v);
                    }
                }
            }
            return res;
        }

    };

    /**
     * The float result starts as NaN so it stays NaN when no non-NaN value is seen; the first real
     * value replaces it instead of being added to it, so {NaN, 1, 2} gives 3 while {NaN, NaN}
     * gives NaN.
     */
    public static final StatisticFunction SUM_SKIP_NAN = new StatisticFunction() {
        public String toString() {
            return "sumSkipNaN";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            float res = Float.NaN;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    float v = a[i];
                    if (!Float.isNaN(v))
                        if (Float.isNaN(res))
                            res = v;
                        else
                            res += v;
                }
            }
            return res;
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) continue;
                    if (res == null) {
                        res = v.clone();
                        res.setInstantCompressionEnabled(false);
                    } else {
                        res.put(TwoArgFloatMathFunctions.ADD_SKIP_NAN, res, v);
                    }
                }
            }
            if (res == null) return null;
            // Instant compression is switched back on only after all additions are done;
            // COUNT_SKIP_NAN does the same.
            res.setInstantCompressionEnabled(true);
            return res;
        }
    };

    /**
     * The float variant counts non-NaN elements in an int and returns it widened to float, so an
     * empty or all-NaN selection yields 0 rather than NaN.
     */
    public static final StatisticFunction COUNT_SKIP_NAN = new StatisticFunction() {
        public String toString() {
            return "countSkipNaN";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            int res = 0;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    float v = a[i];
                    if (!Float.isNaN(v))
                        res++;
                }
            }
            return res;
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            Coverage res = null;
            int pos;
            while ((pos = segmentIterator.next()) != -1) {
                int n = pos + segmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) continue;
                    if (res == null) {
                        // The result is built fresh from the first coverage's geometry rather than
                        // cloned, since it holds counts, not input values.
                        res = new Coverage(v.getGeometry());
                        res.setInstantCompressionEnabled(false);
                        res.put(OneArgFloatMathFunctions.ZERO_FOR_NAN_ONE_FOR_NON_NAN, v);
                    } else {
                        res.put(TwoArgFloatMathFunctions.ADD_ONE_FOR_NON_MISSING, res, v);
                    }
                }
            }
            if (res == null) return null;
            res.setInstantCompressionEnabled(true);
            return res;
        }
    };

    /**
     * Sample standard deviation with an n - 1 divisor, computed in two passes: the mean first,
     * then the squared deviations. E.g. 2, 4, 6 give mean 4, squared deviations 4, 0 and 4, a sum
     * of 8, then 8 / 2 = 4 and a result of 2.
     */
    public static final StatisticFunction STANDARD_DEVIATION = new StatisticFunction() {

        public String toString() {
            return "standardDeviation";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            // Each pass runs its iterator until next() returns -1, so the factory made from the
            // given iterator supplies a fresh iterator for each of the two passes.
            ArraySegmentIteratorFactory segmentIteratorFactory = ArraySegmentIteratorUtils.createFactory(segmentIterator);
            ArraySegmentIterator newSegmentIterator = segmentIteratorFactory.create();
            float avg = MEAN.calc(a, newSegmentIterator);

            newSegmentIterator = segmentIteratorFactory.create();
            // Squared deviations are accumulated in double and cast to float only at the end; with
            // a single element, count - 1 is 0, so 0 / 0 makes the result NaN.
            double sum = 0;
            int count = 0;
            int pos;
            while ((pos = newSegmentIterator.next()) != -1) {
                int length = newSegmentIterator.length();
                count += length;
                int n = pos + length;
                for (int i = pos; i < n; i++) {
                    double diff = a[i] - avg;
                    sum += diff * diff;
                }
            }
            return (float) Math.sqrt(sum / (float) (count - 1));
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            ArraySegmentIteratorFactory segmentIteratorFactory = ArraySegmentIteratorUtils.createFactory(segmentIterator);
            ArraySegmentIterator newSegmentIterator = segmentIteratorFactory.create();

            // MEAN returns null on any null element or an empty selection, and in both cases the
            // second pass below also ends in null.
            Coverage avg = MEAN.calc(a, newSegmentIterator);

            newSegmentIterator = segmentIteratorFactory.create();
            Coverage res = null;
            int count = 0;
            int pos;
            while ((pos = newSegmentIterator.next()) != -1) {
                int length = newSegmentIterator.length();
                count += length;
                int n = pos + length;
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) return null;
                    // A new diff coverage per element holds v minus the mean, so the input
                    // coverages are not written to.
                    Coverage diff = new Coverage(v.getGeometry());
                    diff.setInstantCompressionEnabled(false);
                    diff.put(TwoArgFloatMathFunctions.SUBTRACT, v, avg);

                    if (res == null) {
                        res = new Coverage(v.getGeometry());
                        res.setInstantCompressionEnabled(false);
                        res.put(OneArgFloatMathFunctions.SQR, diff);
                    } else {
                        res.increment(OneArgFloatMathFunctions.SQR, diff);
                    }
                }
            }
            if (res == null) return null;
            // Every cell is divided by the same total element count minus one, then square-rooted
            // in place.
            res.put(TwoArgFloatMathFunctions.DIVIDE, res, count - 1);
            res.put(OneArgFloatMathFunctions.SQRT, res);
            return res;
        }
    };

    /**
     * Like STANDARD_DEVIATION, but NaN elements are left out of both the mean and the deviation
     * sum, so count covers only non-NaN values.
     */
    public static final StatisticFunction STANDARD_DEVIATION_SKIP_NAN = new StatisticFunction() {
        public String toString() {
            return "standardDeviationSkipNaN";
        }

        public float calc(float[] a, ArraySegmentIterator segmentIterator) {
            ArraySegmentIteratorFactory segmentIteratorFactory = ArraySegmentIteratorUtils.createFactory(segmentIterator);
            ArraySegmentIterator newSegmentIterator = segmentIteratorFactory.create();
            final float avg = MEAN_SKIP_NAN.calc(a, newSegmentIterator);
            // When there is no non-NaN value the mean is NaN, and the second pass is skipped.
            if (Double.isNaN(avg)) return Float.NaN;
            newSegmentIterator = segmentIteratorFactory.create();
            double sum = 0;
            int count = 0;
            int pos;
            while ((pos = newSegmentIterator.next()) != -1) {
                int length = newSegmentIterator.length();
                int n = pos + length;
                for (int i = pos; i < n; i++) {
                    // The count here is of non-NaN elements only, unlike the segment-length count
                    // in STANDARD_DEVIATION.
                    if (!Double.isNaN(a[i])) {
                        count++;
                        double diff = a[i] - avg;
                        sum += diff * diff;
                    }
                }
            }
            return (float) Math.sqrt(sum / (float) (count - 1));
        }

        @Override
        public Coverage calc(Coverage[] a, ArraySegmentIterator segmentIterator) {
            ArraySegmentIteratorFactory segmentIteratorFactory = ArraySegmentIteratorUtils.createFactory(segmentIterator);
            ArraySegmentIterator newSegmentIterator = segmentIteratorFactory.create();
            Coverage avg = MEAN_SKIP_NAN.calc(a, newSegmentIterator);

            newSegmentIterator = segmentIteratorFactory.create();
            Coverage res = null;
            // Per-cell count of non-NaN values, as in MEAN_SKIP_NAN.
            Coverage count = null;
            int pos;
            while ((pos = newSegmentIterator.next()) != -1) {
                int n = pos + newSegmentIterator.length();
                for (int i = pos; i < n; i++) {
                    Coverage v = a[i];
                    if (v == null) continue;
                    Coverage sqr = new Coverage(v.getGeometry());
                    sqr.setInstantCompressionEnabled(false);
                    // sqr first holds v minus the mean and is then squared in place, so one
                    // temporary serves both steps.
                    sqr.put(TwoArgFloatMathFunctions.SUBTRACT, v, avg);
                    sqr.put(OneArgFloatMathFunctions.SQR, sqr);

                    if (res == null) {
                        // The first squared coverage becomes the accumulator directly; it was
                        // created in this loop, so no clone is needed.
                        res = sqr;
                        count = new Coverage(v.getGeometry());
                        count.setInstantCompressionEnabled(false);
                        count.put(OneArgFloatMathFunctions.ZERO_FOR_NAN_ONE_FOR_NON_NAN, v);
                    } else {
                        res.put(TwoArgFloatMathFunctions.ADD_SKIP_NAN, res, sqr);
                        count.put(TwoArgFloatMathFunctions.ADD_ONE_FOR_NON_MISSING, count, v);
                    }
                }
            }
            if (res == null) return null;
            // Same count - 1 divisor as the float variant, per cell.
            count.put(TwoArgFloatMathFunctions.SUBTRACT, count, 1);
            res.put(TwoArgFloatMathFunctions.DIVIDE, res, count);
            res.put(OneArgFloatMathFunctions.SQRT, res);
            return res;
        }
    };

    static {
        // getFields returns public fields only, so each public StatisticFunction constant gets
        // registered. The block must follow all the constant declarations, because static
        // initialization runs in textual order: placed above them, field.get would return null and
        // toString would throw.
        final Field[] fields = StatisticFunctions.class.getFields();
        map = new HashMap<String, StatisticFunction>(fields.length);

        try {
            for (Field field : fields) {
                // The exact type comparison admits only fields declared as StatisticFunction and
                // skips fields of any other declared type.
                if (field.getType() != StatisticFunction.class) continue;

                final StatisticFunction function = (StatisticFunction) field.get(null);
                // Keys are the toString names, so each constant must return a distinct name; a
                // clash fails class initialization instead of silently replacing an entry.
                final StatisticFunction o = map.put(function.toString(), function);
                if (o != null)
                    throw new RuntimeException("Two functions with the same name defined " + function);
            }
        } catch (IllegalAccessException e) {
            // Any access failure is rethrown unchecked and surfaces as a class initialization
            // error.
            throw new RuntimeException(e);
        }
    }


}
