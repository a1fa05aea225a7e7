/*
 * Holds the descriptive fields of one time series in a mutable bean that implements
 * TimeSeriesHeader, with a copy constructor that reads any other TimeSeriesHeader through its
 * getters. Qualifiers sit in a private array that setQualifierIds and the copy constructor always
 * build fresh. clone() is shallow, so a clone shares that array with its source, but no method
 * writes into an existing array; the setter only replaces the reference. equals and hashCode cover
 * the same fields, so a header used as a map key must not be changed while it is a key.
 */
package nl.ixvodex.util.timeseries;

import java.util.Arrays;
import java.util.Objects;

/**
 * Mutable header; two headers are equal when all their fields are, the ensemble member index
 * included.
 */
public class DefaultTimeSeriesHeader implements TimeSeriesHeader, Cloneable {
	/**
	 * Empty array shared by all instances, so a header without qualifiers needs no allocation and
	 * qualifierIds is never null.
	 */
	private static final String[] NO_QUALIFIERS = new String[0];

	private String locationId = null;
	private String locationName = null;
	private String parameterId = null;
	private String[] qualifierIds = NO_QUALIFIERS;
	private TimeStep timeStep = null;
	private String ensembleId = null;
	private int ensembleMemberIndex = 0;
	/**
	 * Default when no creation time has been set; equals and hashCode treat it like any other
	 * value.
	 */
	private long creationTime = Long.MIN_VALUE;
	private String ratingCurveStageUnit = null;
	private String ratingCurveDischargeUnit = null;

	public DefaultTimeSeriesHeader() {
	}

	/**
	 * Copies every field of header; the ensemble member index only from another
	 * DefaultTimeSeriesHeader, other headers give 0.
	 */
	public DefaultTimeSeriesHeader(final TimeSeriesHeader header) {
		if (header == null) throw new IllegalArgumentException("header == null");
		locationId = header.getLocationId();
		locationName = header.getLocationName();
		parameterId = header.getParameterId();
		// Qualifiers are read one by one through the interface into a new array; for example 2
		// qualifiers give a fresh String[2], and 0 reuses NO_QUALIFIERS.
		final int n = header.getQualifierCount();
		qualifierIds = n == 0 ? NO_QUALIFIERS : new String[n];
		for (int i = 0; i < n; i++) {
			qualifierIds[i] = header.getQualifierId(i);
		}
		timeStep = header.getTimeStep();
		ensembleId = header.getEnsembleId();
		// Read straight from the private field, which is reachable here because the source is the
		// same class.
		if (header instanceof DefaultTimeSeriesHeader) ensembleMemberIndex = ((DefaultTimeSeriesHeader) header).ensembleMemberIndex;
		creationTime = header.getCreationTime();
		ratingCurveStageUnit = header.getRatingCurveStageUnit();
		ratingCurveDischargeUnit = header.getRatingCurveDischargeUnit();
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

	@Override
	public String getParameterId() {
		return parameterId;
	}

	public void setParameterId(final String parameterId) {
		this.parameterId = parameterId;
	}

	@Override
	public int getQualifierCount() {
		return qualifierIds.length;
	}

	@Override
	public String getQualifierId(final int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getQualifierCount() - 1.
		return qualifierIds[index];
	}

	/**
	 * The array is copied; null means no qualifiers.
	 */
	public void setQualifierIds(final String[] qualifierIds) {
		// Cloning keeps later changes to the caller's array out of this header, and mapping null
		// and empty arrays to NO_QUALIFIERS keeps the field non-null for getQualifierCount.
		this.qualifierIds = qualifierIds == null || qualifierIds.length == 0 ? NO_QUALIFIERS : qualifierIds.clone();
	}

	@Override
	public TimeStep getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(final TimeStep timeStep) {
		this.timeStep = timeStep;
	}

	@Override
	public String getEnsembleId() {
		return ensembleId;
	}

	public int getEnsembleMemberIndex() {
		return ensembleMemberIndex;
	}

	public void setEnsembleMemberIndex(final int ensembleMemberIndex) {
		this.ensembleMemberIndex = ensembleMemberIndex;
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

	/**
	 * A copy of the same class, so a subclass keeps its own fields too.
	 */
	@Override
	public DefaultTimeSeriesHeader clone() {
		try {
			// Object.clone copies fields shallowly, so the qualifier array and the time step
			// object are shared with this header.
			return (DefaultTimeSeriesHeader) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// getClass rather than instanceof, so a subclass instance never equals a plain header and
		// equals stays symmetric.
		if (o == null || getClass() != o.getClass()) return false;
		final DefaultTimeSeriesHeader that = (DefaultTimeSeriesHeader) o;
		// Primitive fields are compared first as the cheapest checks; qualifiers are compared
		// element by element.
		return ensembleMemberIndex == that.ensembleMemberIndex
				&& creationTime == that.creationTime
				&& Objects.equals(locationId, that.locationId)
				&& Objects.equals(locationName, that.locationName)
				&& Objects.equals(parameterId, that.parameterId)
				&& Arrays.equals(qualifierIds, that.qualifierIds)
				&& Objects.equals(timeStep, that.timeStep)
				&& Objects.equals(ensembleId, that.ensembleId)
				&& Objects.equals(ratingCurveStageUnit, that.ratingCurveStageUnit)
				&& Objects.equals(ratingCurveDischargeUnit, that.ratingCurveDischargeUnit);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal headers get equal hash codes; the array goes
		// through Arrays.hashCode because an array's own hashCode is identity based.
		int res = Objects.hash(locationId, locationName, parameterId, timeStep, ensembleId, ratingCurveStageUnit, ratingCurveDischargeUnit);
		res = 31 * res + Arrays.hashCode(qualifierIds);
		res = 31 * res + ensembleMemberIndex;
		return 31 * res + Long.hashCode(creationTime);
	}
}
