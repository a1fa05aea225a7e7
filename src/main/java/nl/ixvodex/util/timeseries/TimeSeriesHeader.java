package nl.ixvodex.util.timeseries;

/**
 * Describes one time series. Getters of fields that are not known give null, getQualifierCount 0
 * and getCreationTime Long.MIN_VALUE.
 */
public interface TimeSeriesHeader {
	/**
	 * Header of a series that has no description at all.
	 */
	TimeSeriesHeader NONE = new DefaultTimeSeriesHeader();

	String getLocationId();

	String getLocationName();

	String getParameterId();

	/**
	 * Qualifier ids have indices 0 to getQualifierCount() - 1.
	 */
	int getQualifierCount();

	String getQualifierId(int index);

	/**
	 * null when unknown; a TimeSeriesArray then uses an irregular time step.
	 */
	TimeStep getTimeStep();

	/**
	 * @return null when the series is no member of an ensemble
	 */
	String getEnsembleId();

	/**
	 * @return Long.MIN_VALUE when not known
	 */
	long getCreationTime();

	String getRatingCurveStageUnit();

	String getRatingCurveDischargeUnit();
}
