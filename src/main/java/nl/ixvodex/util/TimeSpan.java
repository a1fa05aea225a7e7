package nl.ixvodex.util;

import java.util.List;

/**
 * Durations as text for status messages.
 */
public final class TimeSpan {
	private static final long SECOND_MILLIS = 1000L;
	private static final long DAY_MILLIS = 24L * TimeUnit.HOUR_MILLIS;

	private TimeSpan() {
	}

	/**
	 * A duration as its non-zero days, hours, minutes and seconds, e.g. "1 day 2 hours 5 seconds";
	 * below a second in milliseconds, e.g. "250 ms".
	 *
	 * @param parts scratch list, cleared and then filled with the parts
	 */
	public static String formatTimeSpan(final long millis, final List<String> parts) {
		parts.clear();
		// Long.MIN_VALUE has no positive counterpart (negating it overflows to itself), so it is
		// clamped to Long.MAX_VALUE, one millisecond short. The recursive call clears the parts
		// again.
		if (millis < 0L) return '-' + formatTimeSpan(millis == Long.MIN_VALUE ? Long.MAX_VALUE : -millis, parts);
		if (millis < SECOND_MILLIS) return millis + " ms";
		// Milliseconds beyond whole seconds are dropped, e.g. 1,500 ms gives "1 second".
		addPart(parts, millis / DAY_MILLIS, "day");
		// E.g. 93,784,000 ms gives "1 day 2 hours 3 minutes 4 seconds".
		addPart(parts, millis % DAY_MILLIS / TimeUnit.HOUR_MILLIS, "hour");
		addPart(parts, millis % TimeUnit.HOUR_MILLIS / TimeUnit.MINUTE_MILLIS, "minute");
		addPart(parts, millis % TimeUnit.MINUTE_MILLIS / SECOND_MILLIS, "second");
		return TextUtils.join(parts, ' ');
	}

	private static void addPart(final List<String> parts, final long count, final String unit) {
		if (count == 0L) return;
		parts.add(count == 1L ? "1 " + unit : count + " " + unit + 's');
	}
}
