package nl.ixvodex.util;

import java.util.Date;

/**
 * Immutable time span in milliseconds; both the start and the end time belong to it.
 * The constants {@link #ANY_TIME} and {@link #NEVER} are compared by identity.
 */
public final class Period {
	/**
	 * Shared zero-length array; it has no elements that could be changed.
	 */
	public static final Period[] EMPTY_ARRAY = new Period[0];

	/**
	 * Unbounded period, contains every time.
	 */
	public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE);

	/**
	 * Empty period, contains no time; its start lies after its end.
	 */
	public static final Period NEVER = new Period();

	private final long startTime;
	private final long endTime;

	/**
	 * A start equal to the end gives a period of one instant.
	 */
	public Period(final long startTime, final long endTime) {
		// Only start > end is rejected; NEVER bypasses this through the private constructor.
		if (startTime > endTime) throw new IllegalArgumentException("startTime > endTime");
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Start Long.MAX_VALUE and end Long.MIN_VALUE make contains false for every time, including
	 * both extremes.
	 */
	private Period() {
		this.startTime = Long.MAX_VALUE;
		this.endTime = Long.MIN_VALUE;
	}

	/**
	 * Returns {@link #ANY_TIME} itself for the unbounded span, so identity checks hold.
	 */
	public static Period create(final long startTime, final long endTime) {
		if (startTime == Long.MIN_VALUE && endTime == Long.MAX_VALUE) return ANY_TIME;
		return new Period(startTime, endTime);
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public boolean contains(final long time) {
		return time >= startTime && time <= endTime;
	}

	/**
	 * Also takes a java.sql.Timestamp, whose millis include the nanos.
	 */
	public boolean contains(final Date date) {
		return contains(date.getTime());
	}
}
