package nl.ixvodex.util.timeseries;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Collects what a parser pushes into TimeSeriesArrays, one array per header, times in GMT. A
 * coverage series (the default) gets a Coverage of the current geometry per time; a scalar series
 * gets the single cell of the current values. The current comment and rating curve table are kept
 * per series and time beside the array, see Series.
 */
public class SimpleTimeSeriesContentHandler implements TimeSeriesContentHandler {
	/**
	 * Live collection: getTimeSeriesArrays returns this same object, so series added later show up
	 * in what a caller already holds.
	 */
	private final TimeSeriesArrays timeSeriesArrays = new TimeSeriesArrays();
	private TimeSeriesArray.Type timeSeriesType = TimeSeriesArray.Type.COVERAGE;
	private GeoDatum defaultGeoDatum = GeoDatum.WGS_1984;

	/**
	 * Values applied before any header is set go to a series with the NONE header.
	 */
	private TimeSeriesHeader header = TimeSeriesHeader.NONE;
	/**
	 * Array of the current header, null until its first value is applied.
	 */
	private Series array = null;
	/**
	 * Long.MIN_VALUE marks that setTime was not called, so a value cannot be applied at that time
	 * itself.
	 */
	private long time = Long.MIN_VALUE;
	private Geometry geometry = null;
	private float[] values = null;
	private float valueResolution = Float.NaN;
	/**
	 * Missing values only accumulate; once added, one keeps applying to every later series and
	 * time.
	 */
	private float[] missingValues = FloatArrayUtils.EMPTY_ARRAY;
	private String comment = null;
	private RatingCurveInterpolationMethod ratingCurveInterpolationMethod = null;
	private float ratingCurveMinStage = Float.NaN;
	private float ratingCurveMaxStage = Float.NaN;
	/**
	 * Null until the parser sets a rating curve; a table is stored only when stages are set.
	 */
	private float[] ratingCurveStages = null;
	private float[] ratingCurveDischarges = null;
	private float[] ratingCurveLogScaleStageOffsets = null;
	private int[] ratingCurveFlags = null;

	public void setTimeSeriesType(final TimeSeriesArray.Type timeSeriesType) {
		if (timeSeriesType == null) throw new IllegalArgumentException("timeSeriesType == null");
		this.timeSeriesType = timeSeriesType;
	}

	public void setDefaultGeoDatum(final GeoDatum defaultGeoDatum) {
		if (defaultGeoDatum == null) throw new IllegalArgumentException("defaultGeoDatum == null");
		this.defaultGeoDatum = defaultGeoDatum;
	}

	public TimeSeriesArrays getTimeSeriesArrays() {
		return timeSeriesArrays;
	}

	@Override
	public TimeZone getDefaultTimeZone() {
		return TimeZoneUtils.GMT;
	}

	@Override
	public GeoDatum getDefaultGeoDatum() {
		return defaultGeoDatum;
	}

	/**
	 * There is none, the geometry of the file is used.
	 */
	@Override
	public Geometry getOverrulingGeometry() {
		return null;
	}

	/**
	 * Continues the series of an equal header set before, otherwise starts a new one.
	 */
	@Override
	public void setTimeSeriesHeader(final TimeSeriesHeader header) {
		if (header == null) throw new IllegalArgumentException("header == null");
		// Compared as the kept copy, so a header of another class than the copies can match too.
		final TimeSeriesHeader copy = copy(header);
		// An equal current header keeps the current array, even when it is still null because
		// nothing was applied yet.
		if (copy.equals(this.header)) return;
		// Linear search; with several equal series the first one added wins.
		for (int i = 0, n = timeSeriesArrays.size(); i < n; i++) {
			final TimeSeriesArray array = timeSeriesArrays.get(i);
			if (!array.getHeader().equals(copy)) continue;
			// Takes the header instance stored in the array, so the next equals check compares
			// against that instance.
			this.header = array.getHeader();
			this.array = (Series) array;
			return;
		}
		setNewTimeSeriesHeader(header);
	}

	@Override
	public void setNewTimeSeriesHeader(final TimeSeriesHeader header) {
		if (header == null) throw new IllegalArgumentException("header == null");
		// The parser may change its header object later, so a copy is kept.
		this.header = copy(header);
		// A null array makes the next applyCurrentFields add a new Series, even when an equal
		// header already has one.
		array = null;
	}

	/**
	 * A DefaultTimeSeriesHeader, a PI header among them, is cloned so its own fields reach the
	 * content; other headers are copied field by field.
	 */
	private static TimeSeriesHeader copy(final TimeSeriesHeader header) {
		return header instanceof DefaultTimeSeriesHeader ? ((DefaultTimeSeriesHeader) header).clone() : new DefaultTimeSeriesHeader(header);
	}

	/**
	 * Every value is wanted.
	 */
	@Override
	public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
		return false;
	}

	@Override
	public void setTime(final long time) {
		this.time = time;
	}

	@Override
	public void addMissingValue(final float missingValue) {
		for (final float value : missingValues) {
			// Float.compare treats NaN as equal to NaN, so NaN is added only once.
			if (Float.compare(value, missingValue) == 0) return;
		}
		final float[] res = new float[missingValues.length + 1];
		System.arraycopy(missingValues, 0, res, 0, missingValues.length);
		res[missingValues.length] = missingValue;
		missingValues = res;
	}

	@Override
	public void setValueResolution(final float valueResolution) {
		this.valueResolution = valueResolution;
	}

	@Override
	public void setGeometry(final Geometry geometry) {
		this.geometry = geometry;
	}

	@Override
	public void setCoverageValues(final float[] values) {
		this.values = values;
	}

	/**
	 * @param comment null for none
	 */
	@Override
	public void setComment(final String comment) {
		this.comment = comment;
	}

	@Override
	public void setRatingCurveInterpolationMethod(final RatingCurveInterpolationMethod interpolationMethod) {
		this.ratingCurveInterpolationMethod = interpolationMethod;
	}

	@Override
	public void setRatingCurveMinStageValue(final float minStage) {
		this.ratingCurveMinStage = minStage;
	}

	@Override
	public void setRatingCurveMaxStageValue(final float maxStage) {
		this.ratingCurveMaxStage = maxStage;
	}

	@Override
	public void setRatingCurveStageValues(final float[] stages) {
		// Cloned because the parser reuses its arrays; every later call sets a new array, so
		// tables already stored keep their rows.
		this.ratingCurveStages = stages == null ? null : stages.clone();
	}

	@Override
	public void setRatingCurveDischargeValues(final float[] discharges) {
		this.ratingCurveDischarges = discharges == null ? null : discharges.clone();
	}

	@Override
	public void setRatingCurveLogScaleStraightLineStageOffsets(final float[] offsets) {
		this.ratingCurveLogScaleStageOffsets = offsets == null ? null : offsets.clone();
	}

	@Override
	public void setRatingCurveFlags(final int[] flags) {
		this.ratingCurveFlags = flags == null ? null : flags.clone();
	}

	/**
	 * Puts the current values at the current time into the series of the current header. Values
	 * equal to a missing value become NaN; null values give a missing value. The current comment and
	 * rating curve table, when set, are stored for that time too.
	 */
	@Override
	public void applyCurrentFields() {
		// A null comment removes the comment stored earlier for the same time, so applying a time
		// again replaces it.
		if (time == Long.MIN_VALUE) throw new IllegalStateException("setTime not called");
		if (array == null) {
			array = new Series(timeSeriesType, header);
			timeSeriesArrays.add(array);
		}
		if (comment == null) {
			array.comments.remove(time);
		} else {
			array.comments.put(time, comment);
		}
		// Without stages no table is stored, and the other rating curve fields are ignored.
		if (ratingCurveStages == null) {
			array.ratingCurveTables.remove(time);
		} else {
			array.ratingCurveTables.put(time, createRatingCurveTable());
		}
		final float[] values = this.values == null ? null : replaceMissingValues(this.values);
		if (timeSeriesType == TimeSeriesArray.Type.SCALAR) {
			// A scalar series takes exactly one cell; null gives NaN, stored as original missing.
			if (values != null && values.length != 1) throw new IllegalStateException("A scalar series needs one value, found " + values.length);
			array.putOriginal(time, values == null ? Float.NaN : values[0]);
			return;
		}
		if (values == null) {
			array.putOriginal(time, (Coverage) null);
			return;
		}
		// Geometry is needed only when there are cell values; a missing grid is stored as null
		// without one.
		if (geometry == null) throw new IllegalStateException("setGeometry not called");
		array.putOriginal(time, new Coverage(geometry, values, valueResolution));
	}

	private RatingCurveTable createRatingCurveTable() {
		final int n = ratingCurveStages.length;
		// Lengths are checked only here, because the parser sets each array separately. Example: 5
		// stages with 4 discharges throws.
		if (ratingCurveDischarges == null || ratingCurveDischarges.length != n) throw new IllegalStateException("Rating curve needs as many discharges as stages (" + n + ')');
		if (ratingCurveLogScaleStageOffsets != null && ratingCurveLogScaleStageOffsets.length != n) throw new IllegalStateException("Rating curve needs as many stage offsets as stages (" + n + ')');
		if (ratingCurveFlags != null && ratingCurveFlags.length != n) throw new IllegalStateException("Rating curve needs as many flags as stages (" + n + ')');
		// The arrays are passed without copying; tables of several times may share them until a
		// setter is called again.
		return new RatingCurveTable(ratingCurveInterpolationMethod, ratingCurveMinStage, ratingCurveMaxStage, ratingCurveStages, ratingCurveDischarges, ratingCurveLogScaleStageOffsets, ratingCurveFlags);
	}

	/**
	 * @return a copy, the parser reuses its array
	 */
	private float[] replaceMissingValues(final float[] values) {
		final float[] res = values.clone();
		for (final float missingValue : missingValues) {
			for (int i = 0; i < res.length; i++) {
				// == makes 0f match -0f too; a NaN missing value matches nothing, and NaN cells
				// already count as missing.
				if (res[i] == missingValue) res[i] = Float.NaN;
			}
		}
		return res;
	}

	/**
	 * Array of this handler; a TimeSeriesArray holds no comments or rating curves, so they are kept
	 * here by time. SimpleTimeSeriesContent reads them.
	 */
	static final class Series extends TimeSeriesArray {
		/**
		 * Keyed by time, not index, so entries stay right when insertTime shifts indices.
		 */
		final Map<Long, String> comments = new HashMap<>();
		final Map<Long, RatingCurveTable> ratingCurveTables = new HashMap<>();

		Series(final Type type, final TimeSeriesHeader header) {
			super(type, header);
		}
	}

	/**
	 * Rating curve table of one time, rows ascending; offsets and flags are null when the table has
	 * none. The arrays are not changed after construction.
	 */
	static final class RatingCurveTable {
		final RatingCurveInterpolationMethod interpolationMethod;
		final float minStage;
		final float maxStage;
		final float[] stages;
		final float[] discharges;
		final float[] logScaleStageOffsets;
		final int[] flags;

		RatingCurveTable(final RatingCurveInterpolationMethod interpolationMethod, final float minStage, final float maxStage, final float[] stages, final float[] discharges, final float[] logScaleStageOffsets, final int[] flags) {
			this.interpolationMethod = interpolationMethod;
			this.minStage = minStage;
			this.maxStage = maxStage;
			this.stages = stages;
			this.discharges = discharges;
			this.logScaleStageOffsets = logScaleStageOffsets;
			this.flags = flags;
		}
	}
}
