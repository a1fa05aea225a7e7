/*
 * Converts a castor valid period to two GMT millisecond bounds and back; createFromCastor rejects
 * an end before the start, and getCastorObject leaves open sides out, so a round trip keeps them
 * open.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;

import nl.ixvodex.fews.castor.pi.ValidPeriodComplexType;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * Period in which a PI model parameter group is valid. A side that is not given stays open:
 * Long.MIN_VALUE as start, Long.MAX_VALUE as end. Times are in GMT. Value object.
 */
public final class PiPeriodCondition {
	/**
	 * Both sides open; equals any period built from a castor object that has neither date.
	 */
	public static final PiPeriodCondition ANY_PERIOD = new PiPeriodCondition(Long.MIN_VALUE, Long.MAX_VALUE);

	private final long startTime;
	private final long endTime;

	private PiPeriodCondition(final long startTime, final long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public static PiPeriodCondition createFromCastor(final ValidPeriodComplexType castor) throws IOException {
		if (castor == null) throw new IllegalArgumentException("castor == null");
		final long startTime = castor.getStartDate() == null ? Long.MIN_VALUE : PiCastorUtils.getDateTime(castor.getStartDate(), TimeZoneUtils.GMT);
		final long endTime = castor.getEndDate() == null ? Long.MAX_VALUE : PiCastorUtils.getDateTime(castor.getEndDate(), TimeZoneUtils.GMT);
		// Equal start and end pass and give a single instant; only a reversed pair fails.
		if (endTime < startTime) throw new IOException("End date of valid period before start date");
		return new PiPeriodCondition(startTime, endTime);
	}

	public ValidPeriodComplexType getCastorObject() {
		final ValidPeriodComplexType res = new ValidPeriodComplexType();
		// Open sides are recognised by their sentinel and written as missing dates, which
		// createFromCastor reads back as the same sentinels.
		if (startTime != Long.MIN_VALUE) res.setStartDate(PiCastorUtils.createPiDateTime(startTime, TimeZoneUtils.GMT));
		if (endTime != Long.MAX_VALUE) res.setEndDate(PiCastorUtils.createPiDateTime(endTime, TimeZoneUtils.GMT));
		return res;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof PiPeriodCondition)) return false;
		final PiPeriodCondition other = (PiPeriodCondition) o;
		return startTime == other.startTime && endTime == other.endTime;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal periods get equal hash codes.
		return Long.hashCode(startTime) * 31 + Long.hashCode(endTime);
	}
}
