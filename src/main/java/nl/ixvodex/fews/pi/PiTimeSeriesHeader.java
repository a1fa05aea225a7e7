package nl.ixvodex.fews.pi;

import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;

/**
 * Mutable header of a PI rating curve: the fields of a DefaultTimeSeriesHeader plus the PI-only
 * ones (long name, source organisation and system, file description, region). Fields that are not
 * set give null, no qualifiers and creation time Long.MIN_VALUE. The PI-only fields do not count
 * in equals.
 */
public class PiTimeSeriesHeader extends DefaultTimeSeriesHeader {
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
		setLocationId(null);
		setLocationName(null);
		setParameterId(null);
		// null here gives no qualifiers, as the class comment states for unset fields.
		setQualifierIds(null);
		setTimeStep(null);
		// 0 is the value this header treats as not set for the ensemble member index.
		setEnsembleMemberIndex(0);
		setCreationTime(Long.MIN_VALUE);
		setRatingCurveStageUnit(null);
		setRatingCurveDischargeUnit(null);
		// The PI-only fields have no setters in the superclass, so they are reset directly.
		longName = null;
		sourceOrganisation = null;
		sourceSystem = null;
		fileDescription = null;
		region = null;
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
		res.append("location=").append(getLocationId());
		// With no qualifiers the qualifiers part is left out. The first one is prefixed "
		// qualifiers=" and the rest follow after commas.
		final int n = getQualifierCount();
		for (int i = 0; i < n; i++) {
			res.append(i == 0 ? " qualifiers=" : ",").append(getQualifierId(i));
		}
		// Units that are not set are printed as "null", because StringBuilder.append writes null
		// that way.
		res.append(" stageUnit=").append(getRatingCurveStageUnit());
		res.append(" dischargeUnit=").append(getRatingCurveDischargeUnit());
		// The file part appears only when a description is set.
		if (fileDescription != null) res.append(" file=").append(fileDescription);
		return res.toString();
	}
}
