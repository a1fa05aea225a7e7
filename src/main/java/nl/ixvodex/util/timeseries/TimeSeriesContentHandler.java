package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;

/**
 * Sink a parser pushes time series into. The parser sets the fields of one value (header, time,
 * values, ...) and then calls applyCurrentFields; fields keep their value until set again.
 * Parsers reuse the headers and arrays they pass, so a handler copies what it keeps.
 */
public interface TimeSeriesContentHandler {

	TimeZone getDefaultTimeZone();

	GeoDatum getDefaultGeoDatum();

	/**
	 * @return a geometry that replaces the one of the file; null when there is none
	 */
	Geometry getOverrulingGeometry();

	/**
	 * Sets the header of the values that follow; a header equal to the current one continues the
	 * current series.
	 */
	void setTimeSeriesHeader(TimeSeriesHeader header);

	/**
	 * Sets the header of the values that follow and always starts a new series.
	 */
	void setNewTimeSeriesHeader(TimeSeriesHeader header);

	/**
	 * True when values for the current header at the current time are not wanted, so the parser
	 * can skip reading them.
	 */
	boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected();

	/**
	 * Stays the current time for every following applyCurrentFields until set again.
	 */
	void setTime(long time);

	/**
	 * Values equal to a missing value are read as missing (NaN).
	 */
	void addMissingValue(float missingValue);

	void setValueResolution(float valueResolution);

	/**
	 * Stays current for following values until set again, also across headers.
	 */
	void setGeometry(Geometry geometry);

	/**
	 * @param values cells of the grid of the current geometry; null means a missing grid
	 */
	void setCoverageValues(float[] values);

	/**
	 * null for none; a comment stays set for every later time until it is set again.
	 */
	void setComment(String comment);

	void setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod interpolationMethod);

	void setRatingCurveMinStageValue(float minStage);

	void setRatingCurveMaxStageValue(float maxStage);

	/**
	 * Stages, discharges, offsets and flags of one table are set separately, one element per row,
	 * so their lengths must agree when the current fields are applied.
	 */
	void setRatingCurveStageValues(float[] stages);

	void setRatingCurveDischargeValues(float[] discharges);

	/**
	 * @param offsets null when the table has no offsets
	 */
	void setRatingCurveLogScaleStraightLineStageOffsets(float[] offsets);

	/**
	 * @param flags null when the table has no flags
	 */
	void setRatingCurveFlags(int[] flags);

	/**
	 * Stores the current fields as the value of the current series at the current time.
	 */
	void applyCurrentFields();
}
