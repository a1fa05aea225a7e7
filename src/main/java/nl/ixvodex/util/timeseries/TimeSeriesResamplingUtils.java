package nl.ixvodex.util.timeseries;

/**
 * Resampling Utilities
 */
public class TimeSeriesResamplingUtils {
    /**
     * Static utility class; it is never instantiated.
     */
    private TimeSeriesResamplingUtils() { }

    public enum Method {
        MINIMUM("TimeSeriesResampling.minimum"),
        MAXIMUM("TimeSeriesResampling.maximum"),
        MEAN("TimeSeriesResampling.mean"),
        SUM("TimeSeriesResampling.sum"),
        INSTANTANEOUS("TimeSeriesResampling.instantaneous"),
        AUTOMATIC("TimeSeriesResampling.automatic");

        private final String resourceKey;

        Method(final String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }
    }

    /**
     * Resamples the source array to the times of the destination array, using equidistant resampling when the
     * source time step is regular and non equidistant resampling otherwise.
     */
    public static TimeSeriesArray resample(final TimeSeriesArray sourceArray,  final TimeSeriesArray destArray, final Method method, final boolean ignoreMissings) {
        // Writes into destArray in place and returns the same instance.
        if (sourceArray.getTimeStep().isRegular()) {
            resampleEquidistantAccordingToMethod(sourceArray, method, ignoreMissings, destArray);
        }
        else {
            resampleNonEquisdistantAccordingToMethod(sourceArray, method, ignoreMissings, destArray);
        }


        return destArray;
    }


    private static void resampleNonEquisdistantAccordingToMethod(TimeSeriesArray sourceArray, Method method, boolean ignoreMissings, TimeSeriesArray destArray) {
        switch (method) {
            case MAXIMUM:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMaxValue, ignoreMissings);
                break;
            case MINIMUM:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMinValue, ignoreMissings);
                break;
            case MEAN:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledNonEquidistantMeanValue, ignoreMissings);
                break;
            case SUM:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledNonEquidistantAccumulatedValue, ignoreMissings);
                break;
            case INSTANTANEOUS:
                resampleNonEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledLastValue, ignoreMissings);
                break;
            case AUTOMATIC:
                // With assertions disabled, AUTOMATIC writes nothing and destArray is returned
                // unchanged.
                assert (false);
                break;
            // Every current constant has a case. A new Method constant would reach this default
            // and leave destArray unchanged.
            default:
                break;
        }
    }

    private static void resampleEquidistantAccordingToMethod(TimeSeriesArray sourceArray, Method method, boolean ignoreMissings, TimeSeriesArray destArray) {
        switch (method) {
            case MAXIMUM:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMaxValue, ignoreMissings);
                break;
            case MINIMUM:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMinValue, ignoreMissings);
                break;
            case MEAN:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledMeanValue, ignoreMissings);
                break;
            case SUM:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledAccumulatedValue, ignoreMissings);
                break;
            case INSTANTANEOUS:
                resampleEquidistant(sourceArray, destArray, TimeSeriesResamplingUtils::getResampledLastValue, ignoreMissings);
                break;
            case AUTOMATIC:
                // With assertions disabled, AUTOMATIC writes nothing and destArray is returned
                // unchanged.
                assert (false);
                break;
            default:
                break;
        }
    }

    private static void resampleNonEquidistant(TimeSeriesArray sourceArray, TimeSeriesArray destArray, Resampler resampler, boolean ignoreMissings) {
        int n = destArray.size();
        // Starts at 1 because each destination value needs the previous destination time to bound
        // its window. The value at index 0 is never written.
        for (int i = 1; i < n; i++) {
            long destTime = destArray.getTime(i);
            int lastIndexBeforeOrAtTime = sourceArray.lastIndexBeforeOrAtTime(destTime);
            // Destination times with no source value at or before them are left unchanged.
            if (lastIndexBeforeOrAtTime != -1) {
                long previousTime = destArray.getTime(i - 1);
                int firstIndexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
                //Resampling to a non equidistant timestep is always using the source values in there full length .e.g. the value for 12:00 represents the value since the last index.
                // ,and thus never partial.
                float value = resampler.getResampledValue(sourceArray, lastIndexBeforeOrAtTime, firstIndexAfterPreviousTime, ignoreMissings, destTime, previousTime, true, true, IrregularTimeStep.INSTANCE);
                destArray.put(destTime, value);
            }
        }
    }

    private static void resampleEquidistant(final TimeSeriesArray sourceArray, final TimeSeriesArray destArray, final Resampler resampler, final boolean ignoreMissings) {
        int n = destArray.size();
        for (int i = 1; i < n; i++) {
            long destTime = destArray.getTime(i);
            boolean containsTime = sourceArray.containsTime(destTime);
            long previousTime = destArray.getTime(i - 1);
            boolean containsPreviousTime = sourceArray.containsTime(previousTime);

            float value = getValueBasedOnTimeAvailability(sourceArray, resampler, ignoreMissings, destTime, containsTime, previousTime, containsPreviousTime, destArray.getTimeStep());
            destArray.put(destTime, value);
        }
    }

    /**
     * Picks the indices handed to the resampler by which window ends fall on source times. This
     * works because the source step is regular, so a source step cut by a window end can be scaled
     * by its own length.
     */
    private static float getValueBasedOnTimeAvailability(TimeSeriesArray sourceArray, Resampler resampler, boolean ignoreMissings, long destTime, boolean containsTime, long previousTime, boolean containsPreviousTime, TimeStep timeStep) {
        //destTime exists in source array
        if (containsTime) {
            int indexOfTime = sourceArray.indexOfTime(destTime);
            int indexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
            //Optimal: Send the entire source time series for this period .
            if (indexOfTime == indexAfterPreviousTime) {
                //2 equal points
                return sourceArray.getValue(indexOfTime);
            }
            return resampler.getResampledValue(sourceArray, indexOfTime, indexAfterPreviousTime, ignoreMissings, destTime, previousTime, true, containsPreviousTime, timeStep);

        }
        //Destination at partial end: previousTime exists in the source array but destTime does not,
        // so the last source step only partially covers the destination step.
        else if (containsPreviousTime) {
            //integer index of last source entry in the new time lapse.
            int lastIndexBeforeTime = sourceArray.lastIndexBeforeTime(destTime);
            int indexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
            //Check if we can simply pick the very last known value at the source timeseries.
            if (indexAfterPreviousTime > lastIndexBeforeTime) {
                return sourceArray.getValue(lastIndexBeforeTime);
            }
            int indexOfPreviousTime = sourceArray.indexOfTime(previousTime);
            // indexOfPreviousTime is the index of previousTime itself. Resamplers skip its value
            // because it belongs to the preceding window.
            return resampler.getResampledValue(sourceArray, lastIndexBeforeTime, indexOfPreviousTime, ignoreMissings, destTime, previousTime, false, true, timeStep);
        }
        //neither destTime nor previousTime exists in the source array: partial begin and partial end
        else {
            int lastIndexBeforeTime = sourceArray.lastIndexBeforeTime(destTime);
            // No source value before destTime, which also covers an empty source, so there is
            // nothing to resample.
            if (lastIndexBeforeTime == -1) {
                return Float.NaN;
            }
            int indexBeforePreviousTime = sourceArray.lastIndexBeforeTime(previousTime);
            int indexAfterPreviousTime = sourceArray.firstIndexAfterTime(previousTime);
            // The source begins inside the window and holds a single point before destTime, so
            // that point is the whole answer.
            if (indexBeforePreviousTime == -1 && indexAfterPreviousTime == lastIndexBeforeTime) {
                return sourceArray.getValue(indexAfterPreviousTime);
            }
            // No source time lies inside the window, so the whole window falls within one source
            // step and the value before previousTime is returned.
            if (lastIndexBeforeTime == indexBeforePreviousTime) {
                return sourceArray.getValue(lastIndexBeforeTime);
            }
            return resampler.getResampledValue(sourceArray, lastIndexBeforeTime, indexBeforePreviousTime, ignoreMissings, destTime, previousTime, false, false, timeStep);
        }
    }

    /**
     * Every resampler computes one value for the window (previousTime, destTime]. When
     * containsTime, indexOfTime is the index of destTime; otherwise it is the last source index
     * before destTime. indexOfPreviousTime is the first index after previousTime when
     * containsTime, the index of previousTime itself when only containsPreviousTime, and the last
     * index before previousTime (possibly -1) when neither is set. Implementations must read both
     * indices according to these flags.
     */
    interface Resampler {
        /**
         * Resampling of the source time series goes as follows:
         * The  value that needs to be calculated  is over the period from previousTime (not inclusive) - until destTime ( inclusive).
         * containsTime and containsPreviousTime tell whether destTime and previousTime exist in the sourceArray.
         * Example:
         * 1)     ......13:00.....................14:00........................15:00...   <--   new timestep from 13-15 hour with a jump of 1 hour
         *       .......|.........|..........|.............|.................|....   <--original timestep.
         *       This shows a few possible source timesteps e.g. 10, 15 , 20 min (non equidistant)
         *
         *    Depending on if there are missing values to the right of the the time window that needs to be calculated, the resampler
         *    may decide if this should be considered a partial contribution.
         *    Note:   if we choose to use Irregulartimestep we will assume this resamping is never partial.
         */
        float getResampledValue(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime, final boolean containsTime, final boolean containsPreviousTime, final TimeStep timeStep);

    }

    public static float getResampledMinValue(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime, final boolean containsTime, final boolean containsPreviousTime, final TimeStep timeStep) {
        if (indexOfTime == indexOfPreviousTime) {
            return sourceArray.getValue(indexOfTime);
        }
        if (!containsTime) {
            // When destTime is not a source time, the range runs from just after
            // indexOfPreviousTime up to indexOfTime + 1, so it includes the source step that
            // covers destTime. Example: indexOfPreviousTime 2 and indexOfTime 5 give start 3 and
            // length 4, which covers indices 3 to 6.
            int startIndex = indexOfPreviousTime + 1; // make sure we do not look before the previous time.
            int length = indexOfTime - indexOfPreviousTime + 1;
            // If indexOfTime is the last source index, there is no step after it, so the range is
            // shortened by one.
            if (startIndex + length > sourceArray.size()) { // make sure we do not look behind the last time.
                length--;
            }
            return TimeSeriesAggregationUtils.getMinFloatValue(sourceArray, startIndex, length, ignoreMissings);
        }
        //if previous time does not exist
        if (indexOfPreviousTime == -1) {
            //return firstvalue or NaN
            return sourceArray.getValue(indexOfTime);
        }

        // destTime is a source time and indexOfPreviousTime is the first index after previousTime,
        // so both ends are inclusive.
        return TimeSeriesAggregationUtils.getMinFloatValue(sourceArray, indexOfPreviousTime, indexOfTime - indexOfPreviousTime + 1, ignoreMissings);

    }

    public static float getResampledMaxValue(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime, final boolean containsTime, final boolean containsPreviousTime, final TimeStep timeStep) {
        if (indexOfTime == indexOfPreviousTime) {
            return sourceArray.getValue(indexOfTime);
        }
        if (!containsTime) {
                // Same range rule as getResampledMinValue: from after indexOfPreviousTime through
                // indexOfTime + 1, shortened by one at the end of the source.
                int startIndex = indexOfPreviousTime + 1; // make sure we do not look before the previous time.
                int length = (indexOfTime - indexOfPreviousTime + 1);
                if (startIndex + length > sourceArray.size()) { // make sure we do not look behind the last time.
                    length--;
                }
                return TimeSeriesAggregationUtils.getMaxFloatValue(sourceArray, startIndex, length, ignoreMissings);
            }

            //if previous time does not exist
        if (indexOfPreviousTime == -1) {
                return sourceArray.getValue(indexOfTime);
            }

        return  TimeSeriesAggregationUtils.getMaxFloatValue(sourceArray, indexOfPreviousTime , indexOfTime - indexOfPreviousTime+1, ignoreMissings);

    }

    public static float getResampledAccumulatedValue(final TimeSeriesArray sourceArray, final int indexOfTime, int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime, final boolean containsTime, final boolean containsPreviousTime, final TimeStep timeStep) {
        if (indexOfTime == indexOfPreviousTime) {
            return sourceArray.getValue(indexOfTime);
        }
        if (containsTime && containsPreviousTime) {
            return  TimeSeriesAggregationUtils.getAccumulatedFloatValue(sourceArray, indexOfPreviousTime, indexOfTime - indexOfPreviousTime + 1, ignoreMissings);
        }
        if (containsTime) {
            //part: 30 full : 600
            //30/600* value
            return getAccumulatedValueWithPartialBegin(sourceArray, indexOfTime, indexOfPreviousTime, ignoreMissings, previousTime);
        }
        if (containsPreviousTime) {
            return getAccumulatedValueWithPartialEnd(sourceArray, indexOfTime, indexOfPreviousTime, ignoreMissings, destTime);
        }
        // A -1 from lastIndexBeforeTime means the source starts inside the window, so the begin part reads index 0.
        return getAccumulatedValueWithPartialBeginAndEnd(sourceArray, indexOfTime, indexOfPreviousTime, ignoreMissings, destTime, previousTime);

    }

    private static float getAccumulatedValueWithPartialEnd(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime) {
        //the source step after indexOfTime only contributes the part up to destTime.
        long sourceTime = sourceArray.getTime(indexOfTime);
        // Part of the step ending at indexOfTime + 1 that lies before destTime. Example: 10-minute
        // steps, last source time 12:30 and destTime 12:35 give half of the value at 12:40.
        long endPartMillis = destTime - sourceTime;
        int size = sourceArray.size();
        //can never construct a value beyond the available source  data.
        if (indexOfTime + 1 >= size) {
            return Float.NaN;
        }
        float nextValue = sourceArray.getValue(indexOfTime + 1);
        boolean nextValueNan = Float.isNaN(nextValue);
        //we are in the middle of a missing interval: will never fill it .
        if (nextValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        boolean nonNanFound = !nextValueNan;
        long sourceStepDuration = sourceArray.getTime(indexOfTime + 1) - sourceTime;
        float accumulated = (indexOfTime + 1 < size && !nextValueNan) ? (endPartMillis * nextValue) / sourceStepDuration : 0;
        //Now add all fulll source in between
        for (int i = indexOfPreviousTime; i < indexOfTime; i++) {
            //We already initialized value and time on current index, so we look at  i+1.
            if (i < size) {
                float value = sourceArray.getValue(i + 1);
                if (Float.isNaN(value)) {
                    if (!ignoreMissings) {
                        return Float.NaN;
                    }
                } else {
                    accumulated += value;
                    nonNanFound = true;
                }
            }
        }
        // With ignoreMissings, a window made only of NaN values yields NaN rather than 0.
        if(!nonNanFound) {
            return Float.NaN;
        }
        return accumulated;
    }

    private static float getAccumulatedValueWithPartialBegin(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long previousTime) {
        //the source value at indexOfPreviousTime only contributes the part after previousTime.
        long previousSourceTime = sourceArray.getTime(indexOfPreviousTime);
        // Part of the first source step that lies after previousTime. It is scaled by the next
        // step's length, which matches it for a regular source. Example: previousTime 12:00, first
        // source time 12:05, 10-minute steps and value 6 give 5/10 * 6 = 3.
        long beginPartMillis = previousSourceTime - previousTime;
        float previousValue = sourceArray.getValue(indexOfPreviousTime);
        boolean previousValueNan = Float.isNaN(previousValue);

        //we are in the middle of a missing interval: will never fill it .
        if (previousValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        boolean nonNanFound = !previousValueNan;
        long sourceStepDuration = sourceArray.getTime(indexOfPreviousTime + 1) - previousSourceTime;
        float accumulated = previousValueNan ? 0 : (beginPartMillis * previousValue) / sourceStepDuration;
        //Now add all full source in between
        for (int i = indexOfPreviousTime + 1; i <= indexOfTime; i++) {
            float value = sourceArray.getValue(i);
            if (Float.isNaN(value)) {
                if (!ignoreMissings) {
                    return Float.NaN;
                }
            } else {
                nonNanFound = true;
                accumulated += value;
            }
        }
        // With ignoreMissings, a window made only of NaN values yields NaN rather than 0.
        if(!nonNanFound) {
            return Float.NaN;
        }
        return accumulated;
    }

    private static float getAccumulatedValueWithPartialBeginAndEnd(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime) {
        //the first source step contributes the part after previousTime,
        //the source step after indexOfTime contributes the part up to destTime.
        long sourceTimeAfterPrevious = sourceArray.getTime(indexOfPreviousTime + 1);
        // Example with 10-minute source steps and the window 12:05 to 12:35: half of the value at
        // 12:10, the full values at 12:20 and 12:30, and half of the value at 12:40.
        long beginPartMillis = sourceTimeAfterPrevious - previousTime;
        float previousValue = sourceArray.getValue(indexOfPreviousTime + 1);
        boolean previousValueNan = Float.isNaN(previousValue);


        //we are in the middle of a missing interval: will never fill it .
        if (previousValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        boolean nonNanFound = !previousValueNan;

        long sourceStepDuration = indexOfPreviousTime == -1 ? sourceArray.getTime(1) - sourceTimeAfterPrevious : sourceTimeAfterPrevious - sourceArray.getTime(indexOfPreviousTime );
        float accumulated = previousValueNan ? 0 : ( beginPartMillis * previousValue) / sourceStepDuration;
        long endPartMillis = destTime - sourceArray.getTime(indexOfTime);
        int size = sourceArray.size();
        // Past the end of the source the end part counts as missing. With ignoreMissings it adds
        // nothing; otherwise the result is NaN.
        float nextValue = (indexOfTime + 1 >= size) ? Float.NaN :sourceArray.getValue(indexOfTime + 1);
        boolean nextValueNan = Float.isNaN(nextValue);
        //we are in the middle of a missing interval: will never fill it .
        if (nextValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        nonNanFound |= !nextValueNan;
        accumulated += (indexOfTime + 1 < size && !nextValueNan) ? (endPartMillis * nextValue) / ( sourceArray.getTime(indexOfTime + 1)   -  sourceArray.getTime(indexOfTime)) : 0;
        //Now add all full source in between
        for (int i = indexOfPreviousTime + 1; i < indexOfTime; i++) {
            //We already initialized value and time on current index, so we look at  i+1.
            if (i < size) {
                float value = sourceArray.getValue(i + 1);
                if (Float.isNaN(value)) {
                    if (!ignoreMissings) {
                        return Float.NaN;
                    }
                } else {
                    accumulated += value;
                    nonNanFound = true;
                }
            }
        }
        if(!nonNanFound) {
            return Float.NaN;
        }
        return accumulated;
    }

    public static float getResampledNonEquidistantAccumulatedValue(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime, final boolean containsTime, final boolean containsPreviousTime, final TimeStep timeStep) {
        // Plain sum over whole source points. With no point after previousTime, the value at
        // indexOfTime is returned as it is.
        if (indexOfTime == indexOfPreviousTime ||  indexOfPreviousTime == -1) {
            return sourceArray.getValue(indexOfTime);
        }
           return TimeSeriesAggregationUtils.getAccumulatedFloatValue(sourceArray, indexOfPreviousTime, indexOfTime - indexOfPreviousTime + 1, ignoreMissings);
    }

    public static float getResampledMeanValue(final TimeSeriesArray sourceArray, final int indexOfTime, int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime, final boolean containsTime, final boolean containsPreviousTime, final TimeStep timeStep) {
        //only one source value in the period.
        if (indexOfTime == indexOfPreviousTime) {
            return sourceArray.getValue(indexOfTime);
        }
        if (containsTime && containsPreviousTime) {
            return  TimeSeriesAggregationUtils.getMeanFloatValue(sourceArray, indexOfPreviousTime, indexOfTime - indexOfPreviousTime + 1, ignoreMissings);
            }
        if( containsTime) {
                return getMeanValueWithPartialBegin(sourceArray, indexOfTime, indexOfPreviousTime, ignoreMissings, destTime, previousTime);
            }
        if(containsPreviousTime) {
                return getMeanValueWithPartialEnd(sourceArray, indexOfTime, indexOfPreviousTime, ignoreMissings, destTime, previousTime);
            }
        // A -1 from lastIndexBeforeTime means the source starts inside the window, so the begin part reads index 0.
        return getMeanValueWithPartialBeginAndEnd(sourceArray, indexOfTime, indexOfPreviousTime, ignoreMissings, destTime, previousTime);

        }

    private static float getMeanValueWithPartialEnd(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime) {
        float accumulatedPerMilli;
        //time weighted mean; the source step after indexOfTime only contributes the part up to destTime.
        long endPartMillis = destTime - sourceArray.getTime(indexOfTime);
        int size = sourceArray.size();
        //can never construct a value beyond the available data.
        if (indexOfTime + 1 >= size) {
            return Float.NaN;
        }
        float nextValue = sourceArray.getValue(indexOfTime + 1);
        boolean nextValueNan = Float.isNaN(nextValue);
        //we are in the middle of a missing interval: will never fill it .
        if (nextValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        // Missing time is excluded from the divisor, so the mean covers only time with values.
        long skippedMillis = nextValueNan ? endPartMillis : 0;
        boolean nonNanFound = !nextValueNan;
        accumulatedPerMilli = nextValueNan ? 0 : (endPartMillis * nextValue);
        for (int i = indexOfPreviousTime; i < indexOfTime; i++) {

            if (i < size) {
                //We already initialized value and time on current index, so we look at  i+1.
                float value = sourceArray.getValue(i + 1);
                if (Float.isNaN(value)) {
                    if (!ignoreMissings) {
                        return Float.NaN;
                    }
                    //missing time is excluded from the divisor
                    skippedMillis += sourceArray.getTime(i + 1) - sourceArray.getTime(i) ;
                } else {
                    accumulatedPerMilli += (sourceArray.getTime(i + 1) - sourceArray.getTime(i)) * value;
                    nonNanFound = true;
                }
            }

        }
        if( !nonNanFound) {
            return Float.NaN;
        }
       // Over a window the weights sum to destTime - previousTime, so the divisor is the time
       // covered by non-NaN values. Example: a 1 hour window (3,600,000 ms) with one missing
       // 10-minute step gives a divisor of 3,000,000.
       return accumulatedPerMilli / (destTime - previousTime - skippedMillis);
    }

    private static float getMeanValueWithPartialBegin(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime) {
        //time weighted mean; the source value at indexOfPreviousTime only contributes the part after previousTime.
        long beginPartMillis = sourceArray.getTime(indexOfPreviousTime) - previousTime;
        float previousValue = sourceArray.getValue(indexOfPreviousTime);
        boolean previousValueNan = Float.isNaN(previousValue);
        //we are in the middle of a missing interval: will never fill it .
        if (previousValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        long skippedMillis = previousValueNan ? beginPartMillis : 0;
        //Only false if all period is missing
        boolean nonNanFound = !previousValueNan;
        float accumulatedPerMilli = previousValueNan ? 0: ( beginPartMillis * previousValue);
        // Each value is weighted by the length of the step ending at it. The weights reach
        // destTime because destTime is a source time.
        for (int i = indexOfPreviousTime + 1; i <= indexOfTime; i++) {

            float value = sourceArray.getValue(i);
            if (Float.isNaN(value)) {
                if (!ignoreMissings) {
                    return Float.NaN;
                }
                //missing time is excluded from the divisor
                skippedMillis += sourceArray.getTime(i)  - sourceArray.getTime(i -1);
            }
            else {
                accumulatedPerMilli += (sourceArray.getTime(i) - sourceArray.getTime(i -1) )  * value;
                nonNanFound = true;
            }
        }
        if (!nonNanFound) {
            return Float.NaN;
        }
        return accumulatedPerMilli / (destTime - previousTime - skippedMillis);
    }

    private static float getMeanValueWithPartialBeginAndEnd(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime) {
        float accumulatedPerMilli;
        //time weighted mean; the first source step contributes the part after previousTime,
        //the source step after indexOfTime contributes the part up to destTime.
        long beginPartMillis = sourceArray.getTime(indexOfPreviousTime +  1) - previousTime;
        float previousValue = sourceArray.getValue(indexOfPreviousTime + 1 );
        boolean previousValueNan = Float.isNaN(previousValue);
        //we are in the middle of a missing interval: will never fill it .
        if (previousValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        long skippedMillis = previousValueNan ? beginPartMillis : 0;
        //Only false if all period is missing
        boolean nonNanFound = !previousValueNan;

        accumulatedPerMilli = previousValueNan ? 0 : ( beginPartMillis * previousValue);
        long endPartMillis = destTime - sourceArray.getTime(indexOfTime);
        int size = sourceArray.size();
        float nextValue = (indexOfTime + 1 >= size) ? Float.NaN :sourceArray.getValue(indexOfTime + 1);
        boolean nextValueNan = Float.isNaN(nextValue);
        //we are in the middle of a missing interval: will never fill it .
        if (nextValueNan && !ignoreMissings) {
            return Float.NaN;
        }
        // A missing end part, including one past the end of the source, is excluded from the
        // divisor.
        skippedMillis += nextValueNan ? endPartMillis : 0;
        nonNanFound |= !nextValueNan;
        accumulatedPerMilli += nextValueNan ? 0 : (endPartMillis * nextValue);
        //Now add all fulll source in between
        for (int i = indexOfPreviousTime + 1; i < indexOfTime; i++) {
            if (i < size) {
                //We already initialized value and time on current index, so we look at  i+1.
                float value = sourceArray.getValue(i + 1);
                if (Float.isNaN(value)) {
                    if (!ignoreMissings) {
                        return Float.NaN;
                    }
                    //missing time is excluded from the divisor
                    skippedMillis += sourceArray.getTime(i + 1) - sourceArray.getTime(i) ;
                }
                else {
                    accumulatedPerMilli += (sourceArray.getTime(i + 1) - sourceArray.getTime(i) )  * value;
                    nonNanFound = true;
                }
            }

        }
        if (!nonNanFound) {
            return Float.NaN;
        }
       return accumulatedPerMilli / (destTime - previousTime - skippedMillis);
    }

    public static float getResampledNonEquidistantMeanValue(final TimeSeriesArray sourceArray, final int indexOfTime, final int indexOfPreviousTime, final boolean ignoreMissings, final long destTime, final long previousTime, final boolean containsTime, final boolean containsPreviousTime, final TimeStep timeStep) {
        // Unweighted mean over the whole source points from indexOfPreviousTime to indexOfTime.
        // Partial steps are never split here.
        if (indexOfTime == indexOfPreviousTime || indexOfPreviousTime == -1 ) {
            //return firstvalue or NaN
            return sourceArray.getValue(indexOfTime);
        } else  {
            return TimeSeriesAggregationUtils.getMeanFloatValue(sourceArray, indexOfPreviousTime, indexOfTime - indexOfPreviousTime + 1, ignoreMissings);
        }

    }

    public static float getResampledLastValue(TimeSeriesArray sourceArray, int indexOfTime, int indexOfPreviousTime, final boolean ignoreMissings, long destTime, long previousTime, boolean containsTime, boolean containsPreviousTime, TimeStep timeStep) {
        // Returns the last source value at or before destTime; the other arguments are unused.
        return sourceArray.getValue(indexOfTime);
    }


}
