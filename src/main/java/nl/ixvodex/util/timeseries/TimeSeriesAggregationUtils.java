package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.StatisticFunction;
import nl.ixvodex.util.StatisticFunctions;
import nl.ixvodex.util.TwoArgFloatMathFunction;
import nl.ixvodex.util.TwoArgFloatMathFunctions;
import nl.ixvodex.util.coverage.Coverage;

/**
 * Functions for timeseries aggregation and disaggregation
 */
public final class TimeSeriesAggregationUtils {
    private TimeSeriesAggregationUtils() {
    }

    /**
     * Aggregation type
     * <p/>
     * MOVING - aggregate using a moving window
     * ACCUMULATION - handled the same way as MOVING_ACCUMULATION
     */
    public enum AggregationType {NONE, MOVING_AVERAGE, MOVING_ACCUMULATION, ACCUMULATION, MOVING_MAXIMUM}

    public enum AggregationRule {INSTANTANEOUS, MEAN, MAX, MIN, INTERPOLATE, ACCUMULATIVE}

    /**
     * aggregate timeseries using the specified rule, There are a lot of different rules.
     * This function will try to satisfy all rules making the rule as efficient and general as possible.
     *
     * @param srcTimeSeries
     * @param rule
     * @param dstTimeSeries
     */
    public static void calculateAggregation(TimeSeriesArray srcTimeSeries, AggregationRule rule, TimeSeriesArray dstTimeSeries) {
        calculateAggregation( srcTimeSeries, rule, dstTimeSeries, false );
    }
    public static void calculateAggregation( TimeSeriesArray srcTimeSeries, AggregationRule rule, TimeSeriesArray dstTimeSeries, boolean skipNan ) {
	    boolean isRuleInstantaneous     = rule == AggregationRule.INSTANTANEOUS;
	    boolean isRuleMin               = rule == AggregationRule.MIN;
	    boolean isRuleMax               = rule == AggregationRule.MAX;
	    boolean isRuleMean              = rule == AggregationRule.MEAN;
	    boolean isRuleInterpolate       = rule == AggregationRule.INTERPOLATE;
	    boolean isRuleAccumulative      = rule == AggregationRule.ACCUMULATIVE;
	    boolean isSrcTimeSeriesEquidistant = srcTimeSeries.getTimeStep().isRegular();
	    int iLengthOutputSeries = dstTimeSeries.size();
	    // Starts at 1 because each step aggregates the interval between the previous and the
	    // current destination time; fewer than two destination times means nothing is written.
	    for (int  dstIndexTime = 1; dstIndexTime < iLengthOutputSeries; dstIndexTime++)
	    {
	        // we will use the previous as start and the current as end
	        // we will copy the data between start and end and write the aggregated data at end
	        int dstIndexTimePrevious = dstIndexTime - 1;
	        long timeStart = dstTimeSeries.getTime(dstIndexTimePrevious);// getting time for previous measurement
	        long timeEnd = dstTimeSeries.getTime(dstIndexTime);// getting time for current measurement
	
	        int srcIndexTimeStart = srcTimeSeries.indexOfTime(timeStart);// obtain index for previous
	        int srcIndexTimeEnd = srcTimeSeries.indexOfTime(timeEnd);// obtain index for current
	
	        // With a regular source only exact matches are used; an interval with a start or end
	        // missing from the source is left unwritten.
	        if (!isSrcTimeSeriesEquidistant)
	        {// The source timeseries is not equidistant so no exact match
	            if (srcIndexTimeStart < 0)
	                srcIndexTimeStart = srcTimeSeries.firstIndexAfterTime(timeStart);
	            if (srcIndexTimeEnd < 0)
	                srcIndexTimeEnd = srcTimeSeries.lastIndexBeforeTime(timeEnd);
	        }
	
	        if (srcIndexTimeStart >= 0 && srcIndexTimeEnd >= 0)// ==>(we have a valid range)
	        {
	            // For an irregular source whose start time has no exact match, the start was moved
	            // to the first item after it; stepping back one makes that item fall inside the
	            // interval that starts at srcIndexTimeStart + 1.
	            if (!isRuleInstantaneous && !isSrcTimeSeriesEquidistant)// We not dealing with instantaneous rule    // && we are not equidistant // We don' need adjustment if source data is equidistant
	                if (srcTimeSeries.indexOfTime(timeStart) < 0)// do adjust that is not an exact match
	                    srcIndexTimeStart--;
	
	            if (isRuleInstantaneous)
	            {
	                // Both ends of the interval are copied when reliable, so every destination
	                // time except a skipped one is written, and shared times are written twice
	                // with the same source.
	                if (!srcTimeSeries.isValueUnreliable(srcIndexTimeStart))// test for validity on exact
	                {// time match
	                    dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeStart, dstIndexTimePrevious);
	                    if (srcTimeSeries.isValueDoubtful(srcIndexTimeStart)) dstTimeSeries.setValueDoubtful(dstIndexTimePrevious);
	                }
	                if (!srcTimeSeries.isValueUnreliable(srcIndexTimeEnd))// test for validity on exact
	                {// time match
	                    dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeEnd, dstIndexTime);
	                    if (srcTimeSeries.isValueDoubtful(srcIndexTimeEnd)) dstTimeSeries.setValueDoubtful(dstIndexTime);
	                }
	            }
	            else if (isRuleMean)
	            {
	                // The window runs from srcIndexTimeStart + 1 to srcIndexTimeEnd inclusive, so
	                // the value at the previous destination time belongs to the earlier interval
	                // and is not counted twice.
	                dstTimeSeries.copyMeanValueFrom(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstIndexTime, skipNan);
	                // If the first time step would be unreliable, give it the source value at the start time
	                if (dstIndexTime == 1 && dstTimeSeries.isValueUnreliable(dstIndexTimePrevious) && srcIndexTimeStart >= 0)
	                    dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeStart, dstIndexTimePrevious);
	            }
	            else if (isRuleMax)
	            {
	                copy(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstTimeSeries, dstIndexTime, StatisticFunctions.MAX_SKIP_NAN, TwoArgFloatMathFunctions.MAX_SKIP_NAN);
	            }
	            else if (isRuleMin)
	            {
	                copy(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstTimeSeries, dstIndexTime, StatisticFunctions.MIN_SKIP_NAN, TwoArgFloatMathFunctions.MIN_SKIP_NAN);
	            }
	            else if (isRuleInterpolate)//We do not do extrapolation only interpolation
	            {//We do not use the previous timestep. Interpolate only the current
	                // Interpolation only runs when both bounding source values are reliable, so no
	                // value is produced from or across a missing end.
	                if (!srcTimeSeries.isValueUnreliable(srcIndexTimeStart) && !srcTimeSeries.isValueUnreliable(srcIndexTimeEnd))
	                    dstTimeSeries.interpolateLinear(srcTimeSeries, srcIndexTimeEnd, srcIndexTimeEnd - srcIndexTimeStart + 1, dstIndexTime, dstIndexTime - dstIndexTimePrevious + 1);
	            }
	            else if (isRuleAccumulative)
	            {
	                dstTimeSeries.copyAccumulatedValueFrom(srcTimeSeries, srcIndexTimeStart + 1, srcIndexTimeEnd - srcIndexTimeStart, dstIndexTime, skipNan);
	                // If the first time step would be unreliable, give it the source value at the start time
	                if (dstIndexTime == 1 && dstTimeSeries.isValueUnreliable(dstIndexTimePrevious) && srcIndexTimeStart >= 0)
	                    dstTimeSeries.copyFrom(srcTimeSeries, srcIndexTimeStart, dstIndexTimePrevious);
	            }
	        }
	    }
    }

    /**
     * Creates an aggregated array;
     *
     * @param src             array containing data items
     * @param timeSteps       numer of time steps to use for each src item
     * @param aggregationType aggregation applied over a moving window of timeSteps items
     * @param ignoreMissings
     * @return dst array
     */
    public static TimeSeriesArray createAggregated(TimeSeriesArray src, int timeSteps, AggregationType aggregationType, boolean ignoreMissings, TimeSeriesHeader outputHeader) {
        // A moving window counted in items only maps onto time when the source has a fixed step,
        // so irregular input is rejected before any work is done.
        if (src.timeStep == IrregularTimeStep.INSTANCE)
            throw new IllegalArgumentException("array.timeStep == IrregularTimeStep.INSTANCE");

        // Number of complete windows of timeSteps consecutive items; for example 10 source items
        // with timeSteps 3 give 8 results, and a window longer than the source gives an empty
        // result.
        int size = timeSteps > src.size ? 0 : src.size - timeSteps + 1;

        TimeSeriesArray res = new TimeSeriesArray(src.getType(), outputHeader, src.timeStep, size);
        if (size == 0)
            return res;

        // Each result is stamped at the last item of its window, so result index i covers source
        // items i to i + timeSteps - 1.
        long startTime = src.getTime(timeSteps - 1);
        long endTime = src.getTime(src.size - 1);
        res.ensurePeriod(new Period(startTime, endTime));// the result starts at the end of the first window

        switch (aggregationType) {
            case MOVING_AVERAGE:
                for (int i = 0; i < size; i++)
                    copyMeanValue(src, i, timeSteps, res, i, ignoreMissings);
                break;
            case ACCUMULATION:
            case MOVING_ACCUMULATION:
                for (int i = 0; i < size; i++)
                    copyAccumulatedValue(src, i, timeSteps, res, i, ignoreMissings);
                break;
            case MOVING_MAXIMUM:
                for (int i = 0; i < size; i++)
                    copyMaxValue(src, i, timeSteps, res, i, ignoreMissings);
                break;
            case NONE:
                throw new IllegalStateException("createAggregated should never be called when aggregationType == " + AggregationType.NONE);
            default:
                throw new IllegalArgumentException("Unknown aggregationType " + aggregationType);
        }
        return res;
    }


    public static void copyMaxValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex, boolean ignoreMissings) {
        if (!dstArray.scalar)
            throw new UnsupportedOperationException("copyMaxValue only implemented for scalar time series.");
        dstArray.setValue(dstIndex, srcArray.getMaxFloatValue(srcIndex, srcLength, ignoreMissings));
    }

    /**
     * Copy mean value from srcIndex (in srcArray) to dstIndex (in dstArray). Values from  srcIndex to srcIndex+srcLength will be included in mean calculation, invalid values will be skipped.
     *
     * @param srcArray
     * @param srcIndex
     * @param srcLength
     * @param dstArray
     * @param dstIndex
     */
    public static void copyMeanValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex) {
        if (dstArray.scalar) {
            float floatValue = srcArray.getMeanFloatValue(srcIndex, srcLength);
            dstArray.setValue(dstIndex, floatValue);
        } else {
            Coverage objectValue = getMean(srcArray, srcIndex, srcLength);
            dstArray.setValue(dstIndex, objectValue);
        }
    }

    /**
     * Same as {@link #copyMeanValue(TimeSeriesArray, int, int, TimeSeriesArray, int)}, but with option to ignore missing values or not.
     *
     * @param srcArray        array to take mean values from
     * @param srcIndex        index to start
     * @param srcLength       length from index
     * @param dstArray        destination array
     * @param dstIndex        index at which to place the values
     * @param ignoreMissings  true if missing values should be ignored
     */
    public static void copyMeanValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex, boolean ignoreMissings) {
        if (dstArray.scalar) {
            float floatValue = srcArray.getMeanFloatValue(srcIndex, srcLength, ignoreMissings);
            dstArray.setValue(dstIndex, floatValue);
        } else {
            Coverage objectValue = getMean(srcArray, srcIndex, srcLength);
            dstArray.setValue(dstIndex, objectValue);
        }
    }

    /**
     * Copy accumulated value from srcIndex (in srcArray) to dstIndex (in dstArray). Values from  srcIndex to srcIndex+srcLength will be included in accumulated calculation
     * Invalid values are skipped
     *
     * @param srcArray
     * @param srcIndex
     * @param srcLength
     * @param dstArray
     * @param dstIndex
     */
    public static void copyAccumulatedValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex) {
        copyAccumulatedValue(srcArray, srcIndex, srcLength, dstArray, dstIndex, true);
    }

    /**
     * Copy accumulated value from srcIndex (in srcArray) to dstIndex (in dstArray). Values from  srcIndex to srcIndex+srcLength will be included in accumulated calculation
     * If one or more values are invalid and ignoreMissings is false the result of the accumulation will be invalid
     *
     * @param srcArray
     * @param srcIndex
     * @param srcLength
     * @param dstArray
     * @param dstIndex
     * @param ignoreMissings
     */
    public static void copyAccumulatedValue(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex, boolean ignoreMissings) {
        if (dstArray.scalar) {
            float floatValue = srcArray.getAccumulatedFloatValue(srcIndex, srcLength, ignoreMissings);
            dstArray.setValue(dstIndex, floatValue);
        } else {
            TwoArgFloatMathFunction function = ignoreMissings ? TwoArgFloatMathFunctions.ADD_SKIP_NAN : TwoArgFloatMathFunctions.ADD;
            Coverage objectValue = getAggregatedValue(srcArray, srcIndex, srcLength, function);
            dstArray.setValue(dstIndex, objectValue);
        }
    }

    /**
     * Calculates statistic value from srcIndex (in srcArray) to srcIndex+srcLength and store it at dstIndex (in dstArray).
     *
     * @param statisticFunction for scalar time series.
     * @param twoArgFloatMathFunction for coverage time series, can be null if statisticFunction is one of statistic mean functions
     */
    public static void copy(TimeSeriesArray srcArray, int srcIndex, int srcLength, TimeSeriesArray dstArray, int dstIndex, StatisticFunction statisticFunction, TwoArgFloatMathFunction twoArgFloatMathFunction) {
    	// Both mean functions go through the mean path, which skips unreliable values either way;
    	// the two-argument function is not used for them and may then be null.
    	if ( statisticFunction == StatisticFunctions.MEAN_SKIP_NAN)
	        copyMeanValue(srcArray, srcIndex, srcLength, dstArray, dstIndex);
    	else if ( statisticFunction == StatisticFunctions.MEAN )
    		copyMeanValue(srcArray, srcIndex, srcLength, dstArray, dstIndex);
    	else if (srcArray.scalar) {
    		float floatValue = TimeSeriesUtils.getScalarStatistic(srcArray, srcIndex, srcLength, statisticFunction);
            dstArray.setValue(dstIndex, floatValue);
        } else {
        	Coverage objectValue = getAggregatedValue(srcArray, srcIndex, srcLength, twoArgFloatMathFunction);
            dstArray.setValue(dstIndex, objectValue);
        }
    }

    public static void aggregate(TimeSeriesArray srcArray, TimeSeriesArray dstArray, StatisticFunction statisticFunction, TwoArgFloatMathFunction twoArgFloatMathFunction) {
        TimeStep dstTimeStep = dstArray.getTimeStep();
        // Each source time is mapped to the first destination time at or after it, so consecutive
        // source items with the same mapped time form one group stored at that destination time;
        // the source must hold at least one item.
        long dstTime = srcArray.times[0];
        if (!dstTimeStep.isValidTime(dstTime))
            dstTime = dstTimeStep.nextTime(dstTime);
        int start = 0;
        for (int i = 1, n = srcArray.size; i < n; i++) {
            long newDstTime = srcArray.times[i];
            if (!dstTimeStep.isValidTime(newDstTime))
                newDstTime = dstTimeStep.nextTime(newDstTime);
            if (newDstTime != dstTime) {
                int dstIndex = dstArray.indexOfTime(dstTime);
                if (dstIndex == -1)
                    dstIndex = dstArray.insertTime(dstTime);
                // Flushes the finished group of items start to i - 1 before starting a new group
                // at i.
                copy(srcArray, start, i - start, dstArray, dstIndex, statisticFunction, twoArgFloatMathFunction);
                start = i;
                dstTime = newDstTime;
            }
        }
        // The last group is never closed inside the loop, so it is written here.
        int dstIndex = dstArray.indexOfTime(dstTime);
        if (dstIndex == -1)
            dstIndex = dstArray.insertTime(dstTime);
        copy(srcArray, start, srcArray.size - start, dstArray, dstIndex, statisticFunction, twoArgFloatMathFunction);
    }

    /**
     * Block backward disaggregation
     *
     * @param srcArray
     * @param dstArray
     * @param accumulative
     */
    public static void disaggregateBlock(TimeSeriesArray srcArray, TimeSeriesArray dstArray, boolean accumulative) {
        if (srcArray == null)
            throw new IllegalArgumentException("srcArray == null");
        if (dstArray == null)
            throw new IllegalArgumentException("dstArray == null");
        if (!dstArray.getTimeStep().isRegular())
            throw new IllegalArgumentException("!dstArray.getTimeStep().isRegular()");

        TimeStep dstTimeStep = dstArray.getTimeStep();
        // For a regular source each value covers the step ending at its time, so filling starts at
        // the first destination time after the previous source time.
        long dstTime = srcArray.times[0];
        if (srcArray.getTimeStep().isRegular()) {
            dstTime = srcArray.getTimeStep().previousTime(srcArray.times[0]);
            dstTime = dstTimeStep.nextTime(dstTime);
        } else if (!dstTimeStep.isValidTime(dstTime))
            dstTime = dstTimeStep.nextTime(dstTime);

        if (accumulative) {
            for (int i = 0, n = srcArray.size; i < n; i++) {
                long srcTime = srcArray.times[i];
                int count = 0;
                // Counts the destination times up to this source time so an accumulated value can
                // be split evenly; for example 6 over 3 destination steps gives 2 each.
                for (long time = dstTime; time <= srcTime; time = dstTimeStep.nextTime(time))
                    count++;
                // When no destination time falls at or before the source time, only this item is
                // skipped and the remaining source items are still handled.
                if (count == 0)
                    continue;
                float multiplier = 1f / count;
                // dstTime is carried over between source items, so each destination time is filled
                // by exactly one source value, the first whose time is not before it.
                for (; dstTime <= srcTime; dstTime = dstTimeStep.nextTime(dstTime)) {
                    int dstIndex = dstArray.indexOfTime(dstTime);
                    if (dstIndex == -1)
                        dstIndex = dstArray.insertTime(dstTime);
                    TimeSeriesUtils.copy(srcArray, i, dstArray, dstIndex, multiplier, 0f);
                }
            }
        } else {
            for (int i = 0, n = srcArray.size; i < n; i++) {
                long srcTime = srcArray.times[i];
                for (; dstTime <= srcTime; dstTime = dstTimeStep.nextTime(dstTime)) {
                    int dstIndex = dstArray.indexOfTime(dstTime);
                    if (dstIndex == -1)
                        dstIndex = dstArray.insertTime(dstTime);
                    TimeSeriesUtils.copy(srcArray, i, dstArray, dstIndex);
                }
            }
        }
    }

    private static Coverage getMean(TimeSeriesArray array, int startIndex, int length) {
        // Explicit range checks are only needed when the arrays have spare capacity beyond size,
        // since otherwise the array access itself fails out of range.
        if (array.size != array.times.length) {
            array.rangeCheck(startIndex);
            array.rangeCheck(startIndex + length - 1);
        }

        Coverage[] values = new Coverage[length];
        int count = 0;
        for (int i = startIndex, n = startIndex + length; i < n; i++) {
            Coverage coverage = array.coverageValues[i];
            if (coverage == null || TimeSeriesArray.isUnreliable(array.flags[i]))
                continue;
            values[count] = coverage;
            count++;
        }
        if (count == 0)
            return null;
        // Each value is weighted by 1/count and summed, so the mean only includes coverages that
        // are present and reliable; for example three coverages each contribute a third.
        float weight = 1f / count;
        Coverage res = null;
        for (int i = 0; i < count; i++) {
            Coverage value = values[i];
            if (res == null) {
                res = value.create(TwoArgFloatMathFunctions.MULTIPLY, value, weight);
                // Compression is switched off while the sum is built up and switched back on once
                // the result is complete.
                res.setInstantCompressionEnabled(false);
            } else {
                res.increment(TwoArgFloatMathFunctions.MULTIPLY, value, weight);
            }
        }
        if (res == null)
            return null;
        res.setInstantCompressionEnabled(true);
        return res;
    }

    public static Coverage getAggregatedValue(TimeSeriesArray array, int startIndex, int length, TwoArgFloatMathFunction function) {
        if (array.size != array.times.length) {
            array.rangeCheck(startIndex);
            array.rangeCheck(startIndex + length - 1);
        }
        if (length == 0)
            return null;

        Coverage res = null;
        Coverage[] coverageValues = array.coverageValues;
        byte[] flags = array.flags;
        boolean skipMissings = function.isSkippingNaN();
        for (int i = startIndex, n = startIndex + length; i < n; i++) {
            boolean unreliable = TimeSeriesArray.isUnreliable(flags[i]);
            // With a function that does not skip NaN, one unreliable value makes the whole
            // aggregate missing.
            if (unreliable && !skipMissings)
                return null;
            if (unreliable)
                continue;

            Coverage value = coverageValues[i];
            assert value != null;
            if (res == null) {
                // The first value is cloned so the source coverage is not changed when later
                // values are combined into the result.
                res = value.clone();
                res.setInstantCompressionEnabled(false);
            } else {
                res.put(function, res, value);
            }
        }
        if (res == null)
            return null;
        res.setInstantCompressionEnabled(true);
        return res;
    }

    public static float getMaxFloatValue(TimeSeriesArray array, int startIndex, int length, boolean ignoreMissings) {
        // Kept in double and starting at negative infinity so any reliable value replaces it; an
        // all-skipped window yields NaN through the count check.
        double max = Double.NEGATIVE_INFINITY;
        int count = 0;
        for (int i = startIndex, n = startIndex + length; i < n; i++) {
            double value = array.floatValues[i];
            if (array.isValueUnreliable(i)) {
                if (ignoreMissings)
                    continue;
                else
                    return Float.NaN;
            }
            if (value > max)
                max = value;
            count++;
        }
        if (count == 0)
            return Float.NaN;
        return (float) max;
    }

    public static float getMinFloatValue(TimeSeriesArray array, int startIndex, int length, boolean ignoreMissings) {
        float min = Float.MAX_VALUE;
        for (int i = startIndex, n = startIndex + length; i < n; i++) {
            if (array.isValueUnreliable(i)) {
                if (ignoreMissings)
                    continue;
                else
                    return Float.NaN;
            }
            float value = array.getValue(i);
            if (value < min)
                min = value;
        }
        // Float.MAX_VALUE doubles as the nothing-found marker, so a window whose only reliable
        // values equal Float.MAX_VALUE also returns NaN.
        return min == Float.MAX_VALUE ? Float.NaN : min;
    }

    public static float getMeanFloatValue(TimeSeriesArray array, int startIndex, int length) {
        return getMeanFloatValue(array, startIndex, length, true);
    }

    public static float getMeanFloatValue(TimeSeriesArray array, int startIndex, int length, boolean ignoreMissings) {
        double sum = 0;
        int count = 0;
        for (int i = startIndex, n = startIndex + length; i < n; i++) {
            double value = array.floatValues[i];
            if (array.isValueUnreliable(i)) {
                if (ignoreMissings)
                    continue;
                else
                    return Float.NaN;
            }
            sum += value;
            count++;
        }
        if (count == 0)
            return Float.NaN;
        // The sum is narrowed to float before dividing; for example a sum of 7 over 2 reliable
        // items gives 3.5.
        return ((float)sum)/count;
    }

    /**
     * Same functionality as {@link #getMeanFloatValue(TimeSeriesArray, int, int, boolean)}, but with a specific set of indices.
     * @param array
     * @param indices
     * @param ignoreMissings
     * @return
     */
    public static float getMeanFloatValue(TimeSeriesArray array, int[] indices, boolean ignoreMissings) {
        double sum = 0;
        int count = 0;
        for (int i : indices) {
            double value = array.floatValues[i];
            if (array.isValueUnreliable(i)) {
                if (ignoreMissings)
                    continue;
                else
                    return Float.NaN;
            }
            sum += value;
            count++;
        }
        if (count == 0)
            return Float.NaN;
        return ((float)sum)/count;
    }
    
    public static float getAccumulatedFloatValue(TimeSeriesArray array, int startIndex, int length, boolean ignoreMissings) {
        double sum = 0;
        int count = 0;
        for (int i = startIndex, n = startIndex + length; i < n; i++) {
            double value = array.floatValues[i];
            if (array.isValueUnreliable(i)) {
                if (ignoreMissings)
                    continue;
                else
                    return Float.NaN;
            }
            sum += value;
            count++;
        }
        // An empty or all-skipped window gives NaN rather than 0, so a missing total stays
        // distinguishable from a true zero.
        if (count == 0)
            return Float.NaN;
        return (float)sum;
    }

    /**
     * Same functionality as {@link #getAccumulatedFloatValue(TimeSeriesArray, int, int, boolean)}, but with a specific set of indices.
     * @param array
     * @param indices
     * @param ignoreMissings
     * @return
     */
    public static float getAccumulatedFloatValue(TimeSeriesArray array, int[] indices, boolean ignoreMissings) {
        double sum = 0;
        int count = 0;
        for (int i : indices) {
            double value = array.floatValues[i];
            if (array.isValueUnreliable(i)) {
                if (ignoreMissings)
                    continue;
                else
                    return Float.NaN;
            }
            sum += value;
            count++;
        }
        if (count == 0)
            return Float.NaN;
        return (float)sum;
    }

}
