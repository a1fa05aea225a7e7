package nl.ixvodex.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Static helpers for millisecond times. Dates given as year, month and day are GMT, with the month
 * counted from 1.
 */
public final class DateUtils {
	private static final long SECOND_MILLIS = 1000L;
	/**
	 * 24 * 60 * 60 * 1000.
	 */
	private static final long DAY_MILLIS = 86_400_000L;

	/**
	 * Julian day of 1970-01-01 00:00 GMT; Julian days start at 12:00h.
	 */
	private static final double JULIAN_DAY_AT_EPOCH = 2440587.5d;

	/**
	 * Milliseconds from the start of the Windows FILETIME count, 1601-01-01 GMT, to 1970-01-01 GMT.
	 */
	private static final long WINDOWS_FILE_TIME_EPOCH_MILLIS = 11_644_473_600_000L;

	// uuuu instead of yyyy, so years before year 1 keep their sign
	private static final DateTimeFormatter TO_STRING_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

	/**
	 * 1800-01-01 00:00 GMT, used as an open start.
	 */
	public static final long YEAR1800 = getTime(1800, 1, 1);

	/**
	 * 3000-01-01 00:00 GMT, used as an open end.
	 */
	public static final long YEAR3000 = getTime(3000, 1, 1);

	private DateUtils() {
	}

	public static long getTime(final int year, final int month, final int day) {
		return getTime(year, month, day, 0, 0);
	}

	/**
	 * @param month 1 for January
	 */
	public static long getTime(final int year, final int month, final int day, final int hour, final int minute) {
		// LocalDateTime.of throws DateTimeException for a day or month out of range, e.g. February
		// 30; nothing rolls over.
		return LocalDateTime.of(year, month, day, hour, minute).toEpochSecond(ZoneOffset.UTC) * SECOND_MILLIS;
	}

	/**
	 * Largest time on the grid origin + n * step that is not after time, also for times before origin.
	 */
	public static long floorTime(final long time, final long origin, final long step) {
		if (step <= 0L) throw new IllegalArgumentException("step <= 0");
		// floorDiv rounds toward minus infinity, so time -1 with origin 0 and step 1000 gives
		// -1000, not 0.
		return origin + Math.floorDiv(time - origin, step) * step;
	}

	/**
	 * Smallest time on the grid origin + n * step that is not before time.
	 */
	public static long ceilTime(final long time, final long origin, final long step) {
		final long res = floorTime(time, origin, step);
		// A time already on the grid is returned unchanged.
		return res == time ? res : res + step;
	}

	/**
	 * Nearest time on the grid origin + n * step; halfway between two grid times the earlier one wins,
	 * as in the nearestTime of the time steps.
	 */
	public static long roundTime(final long time, final long origin, final long step) {
		final long floor = floorTime(time, origin, step);
		// Example with step 1000: 500 past the floor gives the floor, 501 past gives the next grid
		// time. step / 2 truncates, so for step 5 an offset of 2 rounds down and 3 rounds up.
		return time - floor <= step / 2L ? floor : floor + step;
	}

	/**
	 * Half a second rounds up. Long.MIN_VALUE and Long.MAX_VALUE (open bounds) stay as they are.
	 */
	public static long roundTimeToWholeSeconds(final long time) {
		// Rounding these would overflow past the range of long.
		if (time == Long.MIN_VALUE || time == Long.MAX_VALUE) return time;
		final long floor = floorTime(time, 0L, SECOND_MILLIS);
		// Example: 1499 gives 1000, 1500 gives 2000, and -500 gives 0.
		return time - floor >= SECOND_MILLIS / 2L ? floor + SECOND_MILLIS : floor;
	}

	/**
	 * Julian day (days since 4713 BC 12:00h GMT, with fraction) of a time.
	 */
	public static double toJulian(final long time) {
		// Example: time 0 gives 2440587.5; noon of that day is 2440588.0.
		return JULIAN_DAY_AT_EPOCH + time / (double) DAY_MILLIS;
	}

	/**
	 * Time of a Julian day, rounded to whole milliseconds; the inverse of {@link #toJulian(long)}.
	 */
	public static long toTime(final double julianDay) {
		// Math.round takes up the rounding error of the double, so toTime(toJulian(t)) returns t
		// for times of ordinary size.
		return Math.round((julianDay - JULIAN_DAY_AT_EPOCH) * DAY_MILLIS);
	}

	/**
	 * @param fileTime Windows FILETIME, 100 nanosecond ticks since 1601-01-01 GMT
	 */
	public static long toTimeFromMicrosoftWindowFileTime(final long fileTime) {
		// 10 000 ticks of 100 ns make a millisecond. Example: 116 444 736 000 000 000 gives 0.
		return Math.floorDiv(fileTime, 10_000L) - WINDOWS_FILE_TIME_EPOCH_MILLIS;
	}

	/**
	 * Readable GMT date and time for messages, e.g. "2024-05-13 10:00:00.000 GMT".
	 */
	public static String toString(final long time) {
		return TO_STRING_FORMAT.format(Instant.ofEpochMilli(time)) + " GMT";
	}

	/**
	 * Time passed since startNanos, a {@link System#nanoTime()} value, as text.
	 */
	public static String formatDurationNanos(final long startNanos) {
		// Whole milliseconds; the nanoseconds left over are dropped.
		return formatTimeSpanMillis((System.nanoTime() - startNanos) / 1_000_000L);
	}

	/**
	 * A span as text in its two largest units, e.g. "850 ms", "12.3 s", "4 min 5 s", "2 h 30 min", "3 d 4 h".
	 */
	public static String formatTimeSpanMillis(final long millis) {
		// -Long.MIN_VALUE overflows back to itself, so Long.MAX_VALUE is shown instead, one
		// millisecond off.
		if (millis < 0L) return '-' + formatTimeSpanMillis(millis == Long.MIN_VALUE ? Long.MAX_VALUE : -millis);
		if (millis < SECOND_MILLIS) return millis + " ms";
		// Tenths are truncated, not rounded: 12 399 ms gives "12.3 s".
		if (millis < TimeUnit.MINUTE_MILLIS) return millis / SECOND_MILLIS + "." + millis % SECOND_MILLIS / 100L + " s";
		if (millis < TimeUnit.HOUR_MILLIS) return millis / TimeUnit.MINUTE_MILLIS + " min " + millis % TimeUnit.MINUTE_MILLIS / SECOND_MILLIS + " s";
		if (millis < DAY_MILLIS) return millis / TimeUnit.HOUR_MILLIS + " h " + millis % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS + " min";
		return millis / DAY_MILLIS + " d " + millis % DAY_MILLIS / TimeUnit.HOUR_MILLIS + " h";
	}
}
