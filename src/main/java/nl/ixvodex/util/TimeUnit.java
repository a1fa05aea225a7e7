package nl.ixvodex.util;

/**
 * Lengths of time units as constants.
 */
public final class TimeUnit {
	public static final long MINUTE_MILLIS = 60_000L;
	public static final long HOUR_MILLIS = 60L * MINUTE_MILLIS;
	/**
	 * A plain count of minutes, unlike the millisecond constants above.
	 */
	public static final int HOUR_MINUTES = 60;

	private TimeUnit() {
	}
}
