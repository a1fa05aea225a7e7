package nl.ixvodex.util;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows a time as its distance to a T0 (e.g. the forecast time) instead of a date: "T0+06:00",
 * "T0-1d 12:00", "T0+2d 00:00:30" (seconds only when not zero). The time zone plays no part;
 * parse reads the same form back.
 */
public class RelativeT0DateFormat extends FastDateFormat {
	private final long t0;

	public RelativeT0DateFormat(final long t0) {
		// The pattern is only the literal 'T0'; format and parse below do the real work.
		super("'T0'", TimeZone.getTimeZone("GMT"), Locale.ROOT);
		this.t0 = t0;
	}

	@Override
	public String format(final long time) {
		// The sign comes from the millis, but sub-second parts are dropped toward zero. So -500 ms
		// gives "T0-00:00" and -1500 ms gives "T0-00:00:01".
		final long distance = time - t0;
		final StringBuilder sb = new StringBuilder(16);
		sb.append("T0").append(distance < 0L ? '-' : '+');
		// seconds, not millis, so the negation cannot overflow
		final long seconds = Math.abs(distance / 1000L);
		// E.g. 90061 s gives 1 day and "01:01:01", written as "T0+1d 01:01:01".
		final long days = seconds / 86_400L;
		if (days != 0L) sb.append(days).append("d ");
		append2(sb, seconds / 3600L % 24L);
		sb.append(':');
		append2(sb, seconds / 60L % 60L);
		if (seconds % 60L != 0L) {
			sb.append(':');
			append2(sb, seconds % 60L);
		}
		return sb.toString();
	}

	/**
	 * The text of format, without fields (SimpleDateFormat's would hold only the pattern 'T0').
	 */
	@Override
	public AttributedCharacterIterator formatToCharacterIterator(final Object obj) {
		return new AttributedString(format(obj)).getIterator();
	}

	private static void append2(final StringBuilder sb, final long value) {
		if (value < 10L) sb.append('0');
		sb.append(value);
	}

	@Override
	public Date parse(final String source, final ParsePosition pos) {
		final int start = pos.getIndex();
		int i = start;
		// At least one char must follow "T0" to hold the sign.
		if (!source.startsWith("T0", i) || i + 2 >= source.length()) return fail(pos, i);
		i += 2;
		final char sign = source.charAt(i++);
		if (sign != '+' && sign != '-') return fail(pos, i - 1);
		final long[] number = new long[1];
		int end = parseNumber(source, i, number);
		if (end == i) return fail(pos, i);
		long seconds = 0L;
		// The day part is optional, but when present 'd' must be followed by exactly one space.
		if (end < source.length() && source.charAt(end) == 'd') {
			seconds = number[0] * 86_400L;
			if (!source.startsWith("d ", end)) return fail(pos, end);
			i = end + 2;
			end = parseNumber(source, i, number);
			if (end == i) return fail(pos, i);
		}
		seconds += number[0] * 3600L;
		// part is 60 for minutes and then 1 for seconds; after seconds it becomes 0 and the loop
		// stops. E.g. "T0-1d 12:30" gives -(86400 + 43200 + 1800) s.
		for (int part = 60; part >= 1 && end < source.length() && source.charAt(end) == ':'; part /= 60) {
			i = end + 1;
			end = parseNumber(source, i, number);
			if (end == i) return fail(pos, i);
			seconds += number[0] * part;
		}
		// Parsing stops at the first char that does not fit, and the rest is left for the caller.
		// On failure the index stays unchanged.
		pos.setIndex(end);
		return new Date(t0 + (sign == '-' ? -seconds : seconds) * 1000L);
	}

	private static int parseNumber(final String source, final int pos, final long[] res) {
		int i = pos;
		long value = 0L;
		// At most 12 digits keep a number below 1e12, so even times 86 400 and then 1000 it stays
		// within long.
		while (i < source.length() && i - pos < 12 && Character.isDigit(source.charAt(i))) {
			value = value * 10L + (source.charAt(i++) - '0');
		}
		res[0] = value;
		return i;
	}

	private static Date fail(final ParsePosition pos, final int errorIndex) {
		pos.setErrorIndex(errorIndex);
		return null;
	}
}
