package nl.ixvodex.util.timeseries;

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
 * gets the single cell of the current values. Comments are not kept and rating curves are not
 * accepted: a TimeSeriesArray holds neither.
 */
public class SimpleTimeSeriesContentHandler implements TimeSeriesContentHandler {
	private final TimeSeriesArrays timeSeriesArrays = new TimeSeriesArrays();
	private TimeSeriesArray.Type timeSeriesType = TimeSeriesArray.Type.COVERAGE;
	private GeoDatum defaultGeoDatum = GeoDatum.WGS_1984;

	private TimeSeriesHeader header = TimeSeriesHeader.NONE;
	/**
	 * Array of the current header, null until its first value is applied.
	 */
	private TimeSeriesArray array = null;
	private long time = Long.MIN_VALUE;
	private Geometry geometry = null;
	private float[] values = null;
	private float valueResolution = Float.NaN;
	private float[] missingValues = FloatArrayUtils.EMPTY_ARRAY;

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
		if (header.equals(this.header)) return;
		for (int i = 0, n = timeSeriesArrays.size(); i < n; i++) {
			final TimeSeriesArray array = timeSeriesArrays.get(i);
			if (!array.getHeader().equals(header)) continue;
			this.header = array.getHeader();
			this.array = array;
			return;
		}
		setNewTimeSeriesHeader(header);
	}

	@Override
	public void setNewTimeSeriesHeader(final TimeSeriesHeader header) {
		if (header == null) throw new IllegalArgumentException("header == null");
		// The parser may change its header object later, so a copy is kept.
		this.header = new DefaultTimeSeriesHeader(header);
		array = null;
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
	 * Not kept, a TimeSeriesArray has no comments.
	 */
	@Override
	public void setComment(final String comment) {
	}

	@Override
	public void setRatingCurveInterpolationMethod(final RatingCurveInterpolationMethod interpolationMethod) {
		throw ratingCurvesUnsupported();
	}

	@Override
	public void setRatingCurveMinStageValue(final float minStage) {
		throw ratingCurvesUnsupported();
	}

	@Override
	public void setRatingCurveMaxStageValue(final float maxStage) {
		throw ratingCurvesUnsupported();
	}

	@Override
	public void setRatingCurveStageValues(final float[] stages) {
		throw ratingCurvesUnsupported();
	}

	@Override
	public void setRatingCurveDischargeValues(final float[] discharges) {
		throw ratingCurvesUnsupported();
	}

	@Override
	public void setRatingCurveLogScaleStraightLineStageOffsets(final float[] offsets) {
		throw ratingCurvesUnsupported();
	}

	@Override
	public void setRatingCurveFlags(final int[] flags) {
		throw ratingCurvesUnsupported();
	}

	private static UnsupportedOperationException ratingCurvesUnsupported() {
		return new UnsupportedOperationException("SimpleTimeSeriesContentHandler collects scalar and coverage series, no rating curves");
	}

	/**
	 * Puts the current values at the current time into the series of the current header. Values
	 * equal to a missing value become NaN; null values give a missing value.
	 */
	@Override
	public void applyCurrentFields() {
		if (time == Long.MIN_VALUE) throw new IllegalStateException("setTime not called");
		if (array == null) {
			array = new TimeSeriesArray(timeSeriesType, header);
			timeSeriesArrays.add(array);
		}
		final float[] values = this.values == null ? null : replaceMissingValues(this.values);
		if (timeSeriesType == TimeSeriesArray.Type.SCALAR) {
			if (values != null && values.length != 1) throw new IllegalStateException("A scalar series needs one value, found " + values.length);
			array.putOriginal(time, values == null ? Float.NaN : values[0]);
			return;
		}
		if (values == null) {
			array.putOriginal(time, (Coverage) null);
			return;
		}
		if (geometry == null) throw new IllegalStateException("setGeometry not called");
		array.putOriginal(time, new Coverage(geometry, values, valueResolution));
	}

	/**
	 * @return a copy, the parser reuses its array
	 */
	private float[] replaceMissingValues(final float[] values) {
		final float[] res = values.clone();
		for (final float missingValue : missingValues) {
			for (int i = 0; i < res.length; i++) {
				if (res[i] == missingValue) res[i] = Float.NaN;
			}
		}
		return res;
	}
}
