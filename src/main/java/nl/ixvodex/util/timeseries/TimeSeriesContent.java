package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Read cursor over a set of time series that serializers write from. First select a series with
 * setTimeSeriesIndex, then a time of that series with setContentTimeIndex; the value getters
 * answer for the selected time.
 */
public interface TimeSeriesContent {

	TimeZone getDefaultTimeZone();

	int getTimeSeriesCount();

	/**
	 * Selects the series the other getters answer for; call before setContentTimeIndex, whose
	 * index counts within this series.
	 */
	void setTimeSeriesIndex(int index);

	TimeSeriesHeader getTimeSeriesHeader();

	/**
	 * @return Period.NEVER when the selected series holds no times
	 */
	Period getTimeSeriesPeriod();

	/**
	 * Number of times of the selected series.
	 */
	int getContentTimeCount();

	/**
	 * Index from 0 to getContentTimeCount() - 1 of the selected series.
	 */
	void setContentTimeIndex(int index);

	/**
	 * False when the selected time holds no value, e.g. a missing grid.
	 */
	boolean isTimeAvailable();

	long getTime();

	boolean isValueMissing();

	String getComment();

	float getDefaultMissingValue();

	/**
	 * The default missing value as text; NaN gives "NaN".
	 */
	String getDefaultMissingValue(char decimalSeparator);

	/**
	 * Value written by readCoverageValues for missing cells; the default missing value until set.
	 */
	void setMissingValue(float missingValue);

	/**
	 * @return NaN when unknown
	 */
	float getValueResolution();

	/**
	 * @return geometry of the coverage at the selected time; null when unknown
	 */
	Geometry getGeometry();

	/**
	 * Copies the cells of the coverage at the selected time; missing cells get the missing value.
	 */
	void readCoverageValues(float[] buffer);

	RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod();

	float getRatingCurveTableMinStage();

	float getRatingCurveTableMaxStage();

	/**
	 * Rows of the table at the selected time; the read methods below fill one buffer element per
	 * row.
	 */
	int getRatingCurveTableRowCount();

	void readRatingCurveTableStageValues(float[] buffer);

	void readRatingCurveTableDischargeValues(float[] buffer);

	/**
	 * Rows without an offset get NaN.
	 */
	void readRatingCurveTableLogScaleStageOffsetValues(float[] buffer);

	/**
	 * Rows without a flag get 0.
	 */
	void readRatingCurveTableFlags(int[] buffer);
}
