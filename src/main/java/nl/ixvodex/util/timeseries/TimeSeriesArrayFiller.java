package nl.ixvodex.util.timeseries;

/**
 * Supplies values for a time series whose times are already set; fill writes numWriteValues values
 * from startIndex and reports false when some times could not be filled.
 */
public interface TimeSeriesArrayFiller {
    /**
     * Writes data for the whole target time series or a part of it.
     * The timeseries contains at least the time values within it.
     * Existing values are overwritten with the new values.
     * @param target time series to write to
     * @param startIndex index in the target to start
     * @param numWriteValues number of values to write in the target time series
     * @return true if all valid time values could be retrieved, false if not
     */
    boolean fill(TimeSeriesArray target, int startIndex, int numWriteValues);
}
