/*
 * Converts between TimeZone objects, offsets in hours or milliseconds, and text such as "GMT+5:30"
 * or "-3:30", and resolves zone ids through a shared cache. Several methods pass raw offsets to
 * getTimeZoneString, so its limits apply to all of them: the offset must be a whole number of
 * minutes and at most twelve hours either side. These include the zone factories, the display-name
 * methods and the date-format pattern helper. parseTimeZone wraps tryParseTimeZone and throws on
 * ids that cannot be resolved.
 */
package nl.ixvodex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class TimeZoneUtils {
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Cache of resolved zones, keyed by the id text given to tryParseTimeZone. Only ids that
	 * resolve are stored, and entries are never removed.
	 */
	private static final ConcurrentHashMap<String, TimeZone> TIME_ZONES = new ConcurrentHashMap<String, TimeZone>();

	private TimeZoneUtils() {
	}

	/**
	 * Return time zone GMT offset as double value [h]
	 *
	 * @param timeZone time zone
	 * @return time zone offset as double value [h]
	 */
	public static double getTimeZoneAsDouble(final TimeZone timeZone) {
		// Uses the raw offset only, so daylight saving is ignored and any part of an hour is kept
		// as a fraction.
		return timeZone.getRawOffset() / (double) TimeUnit.HOUR_MILLIS;
	}

	public static TimeZone createTimeZoneFromDouble(final double timeZoneOffsetInHours) {
		// Rounds to the nearest whole minute before formatting. For example, 5.75 becomes 345
		// minutes and then "GMT+5:45". A result of zero returns the shared GMT instance.
		final long offsetInMinutes = Math.round(timeZoneOffsetInHours * TimeUnit.HOUR_MINUTES);
		return offsetInMinutes == 0
				? GMT
				: TimeZone.getTimeZone(getTimeZoneString(offsetInMinutes * TimeUnit.MINUTE_MILLIS));
	}

	public static double getTimeZoneOffsetHours(final TimeZone timeZone) {
		if (timeZone.useDaylightTime()) throw new IllegalArgumentException("timeZone.useDaylightTime()");

		// Integer division truncates toward zero to whole minutes, so any seconds in the raw
		// offset are dropped before converting to hours.
		final long offsetInMinutes = timeZone.getRawOffset() / TimeUnit.MINUTE_MILLIS;

		return offsetInMinutes / (double) TimeUnit.HOUR_MINUTES;
	}

	public static TimeZone getTimeZone(final long timeZoneOffsetMillis) {
		// Math.abs of Long.MIN_VALUE stays negative, so this value would get past the range check
		// in getTimeZoneString.
		if (timeZoneOffsetMillis == Long.MIN_VALUE) throw new IllegalArgumentException("timeZoneOffsetMillis == Long.MIN_VALUE");
		return timeZoneOffsetMillis == 0
				? GMT : TimeZone.getTimeZone(getTimeZoneString(timeZoneOffsetMillis));
	}

	public static String getTimeZoneString(final long timeZoneOffsetMillis) {
		if (timeZoneOffsetMillis % TimeUnit.MINUTE_MILLIS != 0)
			throw new IllegalArgumentException("timeZoneOffsetMillis % TimeUnit.MINUTE_MILLIS != 0");
		// Zones whose raw offset is larger than twelve hours make every caller of this method
		// throw.
		if (Math.abs(timeZoneOffsetMillis) > 12 * TimeUnit.HOUR_MILLIS)
			throw new IllegalArgumentException("Math.abs(timeZoneOffsetMillis) > 12 * TimeUnit.HOUR_MILLIS");
		final char sign = timeZoneOffsetMillis >= 0 ? '+' : '-';

		final long unsignedTimeZoneOffsetMillis = Math.abs(timeZoneOffsetMillis);
		// Splits the unsigned offset into whole hours and leftover minutes. For example, minus 5 h
		// 30 min gives sign '-', hours 5, minutes 30 and "GMT-5:30". Zero gives "GMT+0".
		final long minuteMillis = unsignedTimeZoneOffsetMillis % TimeUnit.HOUR_MILLIS;
		final long hourMillis = unsignedTimeZoneOffsetMillis - minuteMillis;
		final int minutes = (int) (minuteMillis / TimeUnit.MINUTE_MILLIS);
		final int hours = (int) (hourMillis / TimeUnit.HOUR_MILLIS);
		if (minutes == 0) return "GMT" + sign + hours;
		// Minutes below ten are padded to two digits; hours are never padded.
		if (minutes <= 9) return "GMT" + sign + hours + ":0" + minutes;
		return "GMT" + sign + hours + ':' + minutes;
	}

	/**
	 * Accepts "h" or "h:mm"; the minutes take the sign of the hours, so "-3:30" yields -3.5 hours.
	 */
	public static long parseRawTimeZoneOffset(final String text) {
		final int pos = text.indexOf(':');
		final String hText = pos == -1
				? text
				: text.substring(0, pos);
		// Non-numeric text makes Integer.parseInt throw NumberFormatException.
		long res = Integer.parseInt(hText) * TimeUnit.HOUR_MILLIS;
		if (pos == -1) return res;
		final String mText = text.substring(pos + 1);
		res += (text.startsWith("-") ? -1 : 1) * Integer.parseInt(mText) * TimeUnit.MINUTE_MILLIS;
		return res;
	}

	public static String toRawTimeZoneOffSetString(final long timeZoneOffsetMillis) {
		// Java remainder keeps the sign, so the minutes are printed without it and an offset
		// under one hour west of GMT gets "-0" as hours.
		final long remainderMillis = timeZoneOffsetMillis % TimeUnit.HOUR_MILLIS;
		final long hours = timeZoneOffsetMillis / TimeUnit.HOUR_MILLIS;
		// Only whole hours are bounded, so offsets up to twelve hours and fifty-nine minutes pass
		// these checks.
		if (hours > 12) throw new IllegalArgumentException("hours > 12");
		if (hours < -12) throw new IllegalArgumentException("hours < -12");

		if (remainderMillis == 0) return Long.toString(hours);

		if (remainderMillis % TimeUnit.MINUTE_MILLIS != 0L)
			throw new IllegalArgumentException("timeZoneOffsetMillis % TimeUnit.MINUTE_MILLIS != 0L");
		// For example, minus 90 minutes leaves a remainder of minus 30 minutes and hours -1, which
		// gives "-1:30".
		final long minutes = Math.abs(remainderMillis / TimeUnit.MINUTE_MILLIS);
		final String hoursText = timeZoneOffsetMillis < 0 && hours == 0 ? "-0" : Long.toString(hours);
		if (minutes <= 9) return hoursText + ":0" + minutes;
		return hoursText + ":" + minutes;
	}

	public static TimeZone tryParseTimeZone(final String id) {
		if (id == null) throw new IllegalArgumentException("id == null");

		// Plain "GMT" returns before the cache is consulted.
		if (TextUtils.equals(id, "GMT")) return GMT;

		TimeZone res = TIME_ZONES.get(id);
		if (res != null) return res;

		// The abbreviations handled here get wrapped zones. Each wrapper keeps the platform or
		// fixed offset and rules but reports the short names given.
		if (isGmt(id))
			res = GMT;
		else if (TextUtils.equals(id, "AZT"))
			res = TimeZone.getTimeZone("Asia/Baku");
		else if (TextUtils.equals(id, "ACT")) {
			final TimeZone z = TimeZone.getTimeZone("Australia/Adelaide");
			res = new TimeZoneWrapper(z, "ACT", "ACST", "ACDT");
		} else if (TextUtils.equals(id, "AET")) {
			final TimeZone z = TimeZone.getTimeZone(id);
			res = new TimeZoneWrapper(z, "AEST", "AEDT");
		} else if (TextUtils.equals(id, "AWT")) {
			final TimeZone z = new SimpleTimeZone(28800000, "AWT");
			res = new TimeZoneWrapper(z, "AWST");
		} else if (TextUtils.equals(id, "ACST")) {
			final TimeZone z = new SimpleTimeZone(34200000, "ACST");
			res = new TimeZoneWrapper(z, "ACST");
		} else if (TextUtils.equals(id, "AEST")) {
			final TimeZone z = new SimpleTimeZone(36000000, "AEST");
			res = new TimeZoneWrapper(z, "AEST");
		} else {
			// An id that does not resolve returns null without being cached, so every later lookup
			// of it queries the platform again.
			res = TimeZone.getTimeZone(id);

			// Unknown ids fall back to GMT
			if (TextUtils.equals(res.getID(), "GMT")) return null;
		}

		// First one wins
		final TimeZone existing = TIME_ZONES.putIfAbsent(id, res);
		// If another thread stored this id first, its instance is returned, so all callers share
		// one object per id.
		if (existing != null) return existing;
		return res;
	}

	private static boolean isGmt(final String id) {
		if (TextUtils.equals(id, "GMT")) return true;
		if (TextUtils.equals(id, "GMT+0")) return true;
		if (TextUtils.equals(id, "GMT+0:00")) return true;
		if (TextUtils.equals(id, "GMT+00:00")) return true;
		return false;
	}

	public static boolean isGmt(final TimeZone timeZone) {
		// Identity is checked first. After that, any zone without daylight saving whose raw offset
		// is zero counts as GMT.
		if (timeZone == GMT) return true;
		if (timeZone.useDaylightTime()) return false;
		return timeZone.getRawOffset() == 0;
	}

	public static TimeZone parseTimeZone(final String id) throws ParseException {
		final TimeZone res = tryParseTimeZone(id);
		if (res == null) throw new ParseException("Can not parse time zone " + id, 0);
		return res;
	}

	public static long convertLocalWallTimeToGmtTime(final long localWallTime, final TimeZone timeZone) {
		// Without daylight saving time: UTC == localTime - timeZone.getRawOffset()
		if (!timeZone.useDaylightTime()) return localWallTime - timeZone.getRawOffset();

		// Tests daylight saving at the instant the wall time would mean in standard time, then
		// assumes a one-hour shift. With a one-hour raw offset and daylight saving in effect,
		// 14:00 local becomes 13:00 winter time and then 12:00 GMT.
		final boolean inDaylightTime = timeZone.inDaylightTime(new Date(localWallTime - timeZone.getRawOffset()));
		final long localWinterTime = inDaylightTime
				? localWallTime - TimeUnit.HOUR_MILLIS
				: localWallTime;

		return localWinterTime - timeZone.getRawOffset();
	}

	public static String getShortDisplayName(final TimeZone timeZone, final long time) {
		final String id = timeZone.getID();
		if (id.equals("GMT")) return "GMT";
		// Ids that start with GMT are rebuilt from the raw offset, so an id of "GMT+05:30" is
		// shown as "GMT+5:30".
		if (id.startsWith("GMT")) return getTimeZoneString(timeZone.getRawOffset());
		if (!timeZone.useDaylightTime()) return timeZone.getDisplayName(false, TimeZone.SHORT);

		// The given instant decides whether the daylight or the standard short name is used.
		return timeZone.getDisplayName(timeZone.inDaylightTime(new Date(time)), TimeZone.SHORT);
	}

	public static String getShortDisplayName(final TimeZone timeZone) {
		final String id = timeZone.getID();
		if (id.equals("GMT")) return "GMT";
		if (id.startsWith("GMT")) return getTimeZoneString(timeZone.getRawOffset());
		if (!timeZone.useDaylightTime()) return timeZone.getDisplayName(false, TimeZone.SHORT);

		// Zones with daylight saving show both short names, as "standard/daylight".
		return timeZone.getDisplayName(false, TimeZone.SHORT) + '/' + timeZone.getDisplayName(true, TimeZone.SHORT);
	}

	public static void appendTimeZonePattern(final SimpleDateFormat dateFormat) {
		// Reads the format's own time zone, so that zone must be set before this call. For
		// example, pattern "HH:mm" with a GMT+2 zone becomes "HH:mm '(GMT+2)'".
		dateFormat.applyPattern(dateFormat.toPattern() + ' ' + getTimeZonePatternAppend(dateFormat.getTimeZone()));
	}

	private static String getTimeZonePatternAppend(final TimeZone timeZone) {
		final String id = timeZone.getID();
		// Named zones use the z pattern letter. GMT ids become quoted literal text, because
		// SimpleDateFormat reads unquoted letters as pattern letters.
		if (!id.startsWith("GMT")) return "z";
		if (id.equals("GMT")) return "'GMT'";
		return "'(" + getTimeZoneString(timeZone.getRawOffset()) + ")'";
	}

}
