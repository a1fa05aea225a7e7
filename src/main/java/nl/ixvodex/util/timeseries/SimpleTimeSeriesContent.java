/*
 * Presents a TimeSeriesArrays collection as a TimeSeriesContent cursor. The caller picks a series
 * with setTimeSeriesIndex and a time with setContentTimeIndex, in either order, and then reads the
 * value, coverage, comment or rating curve for that pair. The constructor merges the times of
 * every array into one sorted list without duplicates. updateIndex, called by both setters, looks
 * the selected time up in the selected array and caches the position. Readers that need a
 * selection throw IllegalStateException until the setters they depend on have run.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Serves TimeSeriesArrays to a serializer, times in GMT. The content times are the union of the
 * times of all arrays, so a time is not available for an array that does not hold it. Comments and
 * rating curve tables come from the arrays of a SimpleTimeSeriesContentHandler; other arrays have
 * none.
 */
public class SimpleTimeSeriesContent implements TimeSeriesContent {
	private final TimeSeriesArrays timeSeriesArrays;
	/**
	 * Sorted ascending without duplicates and built once, so times added to the arrays later are
	 * not included.
	 */
	private final long[] contentTimes;

	private float defaultMissingValue = Float.NaN;
	private float missingValue = Float.NaN;
	/**
	 * Separate flag because NaN is both the initial value and a valid choice, so missingValue
	 * alone cannot show whether it was set.
	 */
	private boolean missingValueSet = false;

	/**
	 * Stays null, and contentTimeIndex stays -1, until the matching setter is called;
	 * selectedArray and isTimeAvailable check these.
	 */
	private TimeSeriesArray array = null;
	private int contentTimeIndex = -1;
	/**
	 * Index of the current content time in the current array, -1 when the array does not hold it.
	 */
	private int index = -1;

	public SimpleTimeSeriesContent(final TimeSeriesArrays timeSeriesArrays) {
		if (timeSeriesArrays == null) throw new IllegalArgumentException("timeSeriesArrays == null");
		this.timeSeriesArrays = timeSeriesArrays;
		// The first pass only counts the times, so they can all be collected into one exactly
		// sized array.
		int count = 0;
		for (int i = 0, n = timeSeriesArrays.size(); i < n; i++) {
			count += timeSeriesArrays.get(i).size();
		}
		final long[] times = new long[count];
		int pos = 0;
		for (int i = 0, n = timeSeriesArrays.size(); i < n; i++) {
			final TimeSeriesArray array = timeSeriesArrays.get(i);
			for (int j = 0, m = array.size(); j < m; j++) {
				times[pos++] = array.getTime(j);
			}
		}
		// Sorting places equal times next to each other so one pass can drop them: {3,1,3,2} sorts
		// to {1,2,3,3} and compacts to {1,2,3}.
		Arrays.sort(times);
		int unique = 0;
		for (int i = 0; i < times.length; i++) {
			// unique counts the kept times; each time is compared with the last kept one and
			// written over the front of the same array.
			if (i == 0 || times[i] != times[unique - 1]) times[unique++] = times[i];
		}
		// Trims to the kept count; with no arrays, or only empty ones, the result is empty.
		contentTimes = Arrays.copyOf(times, unique);
	}

	/**
	 * The value readCoverageValues writes for missing cells unless setMissingValue says otherwise.
	 */
	public void setDefaultMissingValue(final float defaultMissingValue) {
		this.defaultMissingValue = defaultMissingValue;
	}

	@Override
	public float getDefaultMissingValue() {
		return defaultMissingValue;
	}

	/**
	 * A whole number is written without decimals: -999 gives "-999", -999.5 with ',' "-999,5".
	 */
	@Override
	public String getDefaultMissingValue(final char decimalSeparator) {
		final float value = defaultMissingValue;
		// The magnitude bound keeps the long cast exact; NaN fails the equality check and
		// infinities fail the bound, so both go through Float.toString.
		if (value == Math.rint(value) && Math.abs(value) < 1e15f) return Long.toString((long) value);
		// Float.toString may use exponent form, such as 1.0E20 for large values; only the dot is
		// replaced.
		return Float.toString(value).replace('.', decimalSeparator);
	}

	@Override
	public void setMissingValue(final float missingValue) {
		this.missingValue = missingValue;
		missingValueSet = true;
	}

	@Override
	public TimeZone getDefaultTimeZone() {
		return TimeZoneUtils.GMT;
	}

	@Override
	public int getTimeSeriesCount() {
		return timeSeriesArrays.size();
	}

	@Override
	public void setTimeSeriesIndex(final int index) {
		array = timeSeriesArrays.get(index);
		// Refreshing the cached index here keeps it correct whichever order the two setters are
		// called in.
		updateIndex();
	}

	@Override
	public TimeSeriesHeader getTimeSeriesHeader() {
		return selectedArray().getHeader();
	}

	@Override
	public Period getTimeSeriesPeriod() {
		final TimeSeriesArray array = selectedArray();
		if (array.isEmpty()) return Period.NEVER;
		return new Period(array.getTime(0), array.getTime(array.size() - 1));
	}

	@Override
	public int getContentTimeCount() {
		return contentTimes.length;
	}

	@Override
	public void setContentTimeIndex(final int index) {
		if (index < 0 || index >= contentTimes.length) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + contentTimes.length);
		contentTimeIndex = index;
		updateIndex();
	}

	private void updateIndex() {
		// -1 while either selection is missing or the array does not hold that time.
		index = array == null || contentTimeIndex == -1 ? -1 : array.indexOfTime(contentTimes[contentTimeIndex]);
	}

	private TimeSeriesArray selectedArray() {
		if (array == null) throw new IllegalStateException("setTimeSeriesIndex not called");
		return array;
	}

	@Override
	public boolean isTimeAvailable() {
		// Called only for its check: throws when no series is selected.
		selectedArray();
		if (contentTimeIndex == -1) throw new IllegalStateException("setContentTimeIndex not called");
		return index != -1;
	}

	@Override
	public long getTime() {
		if (contentTimeIndex == -1) throw new IllegalStateException("setContentTimeIndex not called");
		// Needs only a selected time, not a series.
		return contentTimes[contentTimeIndex];
	}

	/**
	 * A rating curve table counts as a value, the array itself holds none for its time.
	 */
	@Override
	public boolean isValueMissing() {
		// An unavailable time is always missing. An available but unreliable value still counts as
		// present when a rating curve table is stored at that time: a Series that is unreliable at
		// t but holds a table at t gives false.
		return !isTimeAvailable() || array.isValueUnreliable(index) && getRatingCurveTable() == null;
	}

	/**
	 * @return null when the selected time has no comment
	 */
	@Override
	public String getComment() {
		// Only the handler's Series keeps comments, keyed by time; every other array type yields
		// null.
		if (!isTimeAvailable() || !(array instanceof SimpleTimeSeriesContentHandler.Series)) return null;
		return ((SimpleTimeSeriesContentHandler.Series) array).comments.get(getTime());
	}

	private SimpleTimeSeriesContentHandler.RatingCurveTable getRatingCurveTable() {
		if (!isTimeAvailable() || !(array instanceof SimpleTimeSeriesContentHandler.Series)) return null;
		return ((SimpleTimeSeriesContentHandler.Series) array).ratingCurveTables.get(getTime());
	}

	private SimpleTimeSeriesContentHandler.RatingCurveTable selectedRatingCurveTable() {
		final SimpleTimeSeriesContentHandler.RatingCurveTable table = getRatingCurveTable();
		// Each rating curve getter below goes through here, so callers must make sure a table
		// exists at the selected time first.
		if (table == null) throw new IllegalStateException("No rating curve table at the selected time");
		return table;
	}

	private Coverage getCoverage() {
		return isTimeAvailable() ? array.getCoverage(index) : null;
	}

	@Override
	public float getValueResolution() {
		final Coverage coverage = getCoverage();
		return coverage == null ? Float.NaN : coverage.getValueResolution();
	}

	@Override
	public Geometry getGeometry() {
		final Coverage coverage = getCoverage();
		return coverage == null ? null : coverage.getGeometry();
	}

	@Override
	public void readCoverageValues(final float[] buffer) {
		// Chosen on each call, so a setMissingValue between two reads takes effect on the next
		// one.
		final float missingValue = missingValueSet ? this.missingValue : defaultMissingValue;
		final Coverage coverage = getCoverage();
		// With no coverage or an unreliable value, the whole buffer is filled with the missing
		// value instead of being read.
		if (coverage == null || array.isValueUnreliable(index)) {
			Arrays.fill(buffer, missingValue);
			return;
		}
		try {
			coverage.read(buffer);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Only the first geometry-size entries are scanned; a NaN cell becomes the chosen missing
		// value, so with -999 set it reads -999.
		for (int i = 0, n = coverage.getGeometry().size(); i < n; i++) {
			if (Float.isNaN(buffer[i])) buffer[i] = missingValue;
		}
	}

	@Override
	public RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod() {
		return selectedRatingCurveTable().interpolationMethod;
	}

	@Override
	public float getRatingCurveTableMinStage() {
		return selectedRatingCurveTable().minStage;
	}

	@Override
	public float getRatingCurveTableMaxStage() {
		return selectedRatingCurveTable().maxStage;
	}

	@Override
	public int getRatingCurveTableRowCount() {
		return selectedRatingCurveTable().stages.length;
	}

	@Override
	public void readRatingCurveTableStageValues(final float[] buffer) {
		final float[] stages = selectedRatingCurveTable().stages;
		// The buffer must hold at least the row count, or arraycopy throws.
		System.arraycopy(stages, 0, buffer, 0, stages.length);
	}

	@Override
	public void readRatingCurveTableDischargeValues(final float[] buffer) {
		final float[] discharges = selectedRatingCurveTable().discharges;
		System.arraycopy(discharges, 0, buffer, 0, discharges.length);
	}

	@Override
	public void readRatingCurveTableLogScaleStageOffsetValues(final float[] buffer) {
		final SimpleTimeSeriesContentHandler.RatingCurveTable table = selectedRatingCurveTable();
		if (table.logScaleStageOffsets == null) {
			// A table without offsets reports NaN for each row; only the first row-count entries
			// are written.
			Arrays.fill(buffer, 0, table.stages.length, Float.NaN);
			return;
		}
		System.arraycopy(table.logScaleStageOffsets, 0, buffer, 0, table.stages.length);
	}

	@Override
	public void readRatingCurveTableFlags(final int[] buffer) {
		final SimpleTimeSeriesContentHandler.RatingCurveTable table = selectedRatingCurveTable();
		if (table.flags == null) {
			// A table without flags reports 0 for each row.
			Arrays.fill(buffer, 0, table.stages.length, 0);
			return;
		}
		// Copies one flag per stage row, the same count getRatingCurveTableRowCount reports.
		System.arraycopy(table.flags, 0, buffer, 0, table.stages.length);
	}
}
