package nl.ixvodex.fews.pi;

import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Mutable header of a PI rating curve: the fields of a TimeSeriesHeader that a rating curve has,
 * plus the PI-only ones (long name, source organisation and system, file description, region).
 * Fields that are not set give null, no qualifiers and creation time Long.MIN_VALUE.
 */
public class PiTimeSeriesHeader implements TimeSeriesHeader {
	private static final String[] NO_QUALIFIERS = new String[0];

	private String locationId = null;
	private String locationName = null;
	private String[] qualifierIds = NO_QUALIFIERS;
	private long creationTime = Long.MIN_VALUE;
	private String ratingCurveStageUnit = null;
	private String ratingCurveDischargeUnit = null;
	private String longName = null;
	private String sourceOrganisation = null;
	private String sourceSystem = null;
	private String fileDescription = null;
	private String region = null;

	public PiTimeSeriesHeader() {
	}

	/**
	 * Resets every field to not set.
	 */
	public void clear() {
		locationId = null;
		locationName = null;
		qualifierIds = NO_QUALIFIERS;
		creationTime = Long.MIN_VALUE;
		ratingCurveStageUnit = null;
		ratingCurveDischargeUnit = null;
		longName = null;
		sourceOrganisation = null;
		sourceSystem = null;
		fileDescription = null;
		region = null;
	}

	@Override
	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(final String locationId) {
		this.locationId = locationId;
	}

	@Override
	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(final String locationName) {
		this.locationName = locationName;
	}

	/**
	 * A rating curve has no parameter.
	 */
	@Override
	public String getParameterId() {
		return null;
	}

	@Override
	public int getQualifierCount() {
		return qualifierIds.length;
	}

	@Override
	public String getQualifierId(final int index) {
		return qualifierIds[index];
	}

	/**
	 * The array is copied; null means no qualifiers.
	 */
	public void setQualifierIds(final String[] qualifierIds) {
		this.qualifierIds = qualifierIds == null || qualifierIds.length == 0 ? NO_QUALIFIERS : qualifierIds.clone();
	}

	/**
	 * A rating curve has no time step.
	 */
	@Override
	public TimeStep getTimeStep() {
		return null;
	}

	@Override
	public String getEnsembleId() {
		return null;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(final long creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public String getRatingCurveStageUnit() {
		return ratingCurveStageUnit;
	}

	public void setRatingCurveStageUnit(final String ratingCurveStageUnit) {
		this.ratingCurveStageUnit = ratingCurveStageUnit;
	}

	@Override
	public String getRatingCurveDischargeUnit() {
		return ratingCurveDischargeUnit;
	}

	public void setRatingCurveDischargeUnit(final String ratingCurveDischargeUnit) {
		this.ratingCurveDischargeUnit = ratingCurveDischargeUnit;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(final String longName) {
		this.longName = longName;
	}

	public String getSourceOrganisation() {
		return sourceOrganisation;
	}

	public void setSourceOrganisation(final String sourceOrganisation) {
		this.sourceOrganisation = sourceOrganisation;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(final String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(final String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(final String region) {
		this.region = region;
	}

	/**
	 * E.g. "location=H-1 qualifiers=q1,q2 stageUnit=m dischargeUnit=m3/s file=curves.xml".
	 */
	@Override
	public String toString() {
		final StringBuilder res = new StringBuilder();
		res.append("location=").append(locationId);
		if (qualifierIds.length > 0) res.append(" qualifiers=").append(String.join(",", qualifierIds));
		res.append(" stageUnit=").append(ratingCurveStageUnit);
		res.append(" dischargeUnit=").append(ratingCurveDischargeUnit);
		if (fileDescription != null) res.append(" file=").append(fileDescription);
		return res.toString();
	}
}
