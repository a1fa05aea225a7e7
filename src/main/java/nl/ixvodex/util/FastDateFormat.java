package nl.ixvodex.util;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SimpleDateFormat with a compiled pattern of its own that formats a long without a Calendar and
 * parses Strings and ASCII bytes. The pattern letters y M d E a H k K h m s S Z X and quoted
 * literals are supported. Dates use the Gregorian calendar also before 1582. Not thread safe.
 * formatToCharacterIterator is SimpleDateFormat's, which marks the fields of the same text, so a
 * JSpinner.DateEditor takes it and steps the field at the caret.
 * <p>
 * An instance made with a separate date and a time pattern also parses a date text and a time
 * text given apart ({@link #parseToMillis(String, String)}); it formats with both patterns
 * joined by a space.
 */
public class FastDateFormat extends SimpleDateFormat {
	private static final long DAY_MILLIS = 86_400_000L;
	/**
	 * compile rejects any pattern letter not in this list.
	 */
	private static final String PATTERN_LETTERS = "yMdEaHkKhmsSZX";
	/**
	 * For 'a', which has no short names.
	 */
	private static final String[] NO_NAMES = {};

	/**
	 * Two digit years are put in the hundred years starting 80 years ago, as SimpleDateFormat does.
	 */
	private static final long TWO_DIGIT_YEAR_START_MILLIS = ZonedDateTime.now(ZoneOffset.UTC).minusYears(80).toInstant().toEpochMilli();
	private static final int TWO_DIGIT_YEAR_START = ZonedDateTime.now(ZoneOffset.UTC).minusYears(80).getYear();

	// indices in the parse state
	private static final int YEAR = 0;
	private static final int MONTH = 1;
	private static final int DAY = 2;
	private static final int HOUR = 3;
	private static final int HOUR12 = 4;
	private static final int PM = 5;
	private static final int MINUTE = 6;
	private static final int SECOND = 7;
	private static final int MILLI = 8;
	private static final int ZONE_OFFSET = 9;
	private static final int TWO_DIGIT_YEAR = 10;
	private static final int STATE_SIZE = 11;
	/**
	 * Marks an entry that was not parsed; the other entries start at 0 or at the defaults set in
	 * newState.
	 */
	private static final int UNSET = Integer.MIN_VALUE;

	private final Locale locale;
	private final DateFormatSymbols symbols;
	private String pattern;
	private Field[] fields;
	private String datePattern = null;
	private String timePattern = null;
	private Field[] dateFields = null;
	private Field[] timeFields = null;

	/**
	 * @param reuse an earlier instance (may be null) that is returned when it has the same pattern,
	 *              zone and locale
	 */
	public static FastDateFormat getInstance(final String pattern, final TimeZone timeZone, final Locale locale, final FastDateFormat reuse) {
		// Only the exact class is reused, never a subclass, and never an instance with a separate
		// date and time pattern, because that one also parses the two parts apart.
		if (reuse != null && reuse.getClass() == FastDateFormat.class && reuse.datePattern == null
				&& reuse.pattern.equals(pattern) && reuse.getTimeZone().equals(timeZone) && reuse.locale.equals(locale))
			return reuse;
		return new FastDateFormat(pattern, timeZone, locale);
	}

	/**
	 * For a date and a time that are parsed apart, see {@link #parseToMillis(String, String)}.
	 *
	 * @param reuse an earlier instance (may be null) that is returned when it has the same patterns,
	 *              zone and locale
	 */
	public static FastDateFormat getInstance(final String datePattern, final String timePattern, final TimeZone timeZone, final Locale locale, final FastDateFormat reuse) {
		if (datePattern == null) throw new IllegalArgumentException("datePattern == null");
		if (timePattern == null) throw new IllegalArgumentException("timePattern == null");
		if (reuse != null && reuse.getClass() == FastDateFormat.class && datePattern.equals(reuse.datePattern)
				&& timePattern.equals(reuse.timePattern) && reuse.getTimeZone().equals(timeZone) && reuse.locale.equals(locale))
			return reuse;
		// Joined by a space, so format and parse(String, ParsePosition) use both parts as one
		// pattern.
		final FastDateFormat res = new FastDateFormat(datePattern + ' ' + timePattern, timeZone, locale);
		res.datePattern = datePattern;
		res.timePattern = timePattern;
		res.dateFields = compile(datePattern);
		res.timeFields = compile(timePattern);
		return res;
	}

	protected FastDateFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
		// SimpleDateFormat throws a NullPointerException for a null pattern or locale
		super(pattern, locale);
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		// compile also rejects the letters that SimpleDateFormat accepts but this class does not.
		this.fields = compile(pattern);
		this.pattern = pattern;
		this.locale = locale;
		this.symbols = DateFormatSymbols.getInstance(locale);
		// the calendar holds the zone and the leniency (DateFormat) and resolves parsed fields,
		// pure Gregorian like the formatting below
		final GregorianCalendar calendar = new GregorianCalendar(timeZone, locale);
		calendar.setGregorianChange(new Date(Long.MIN_VALUE));
		this.calendar = calendar;
		// Set because inherited SimpleDateFormat methods such as formatToCharacterIterator format
		// through these fields; without grouping a year like 2024 gets no separator.
		this.numberFormat = NumberFormat.getIntegerInstance(locale);
		this.numberFormat.setGroupingUsed(false);
	}

	public Locale getLocale() {
		return locale;
	}

	public String toPattern() {
		return pattern;
	}

	/**
	 * Replaces the pattern; a separate date and time pattern no longer apply afterwards.
	 */
	public void applyPattern(final String pattern) {
		if (pattern == null) throw new IllegalArgumentException("pattern == null");
		// Compiled first, so a pattern rejected here leaves the instance unchanged.
		this.fields = compile(pattern);
		super.applyPattern(pattern);
		this.pattern = pattern;
		this.datePattern = null;
		this.timePattern = null;
		this.dateFields = null;
		this.timeFields = null;
	}

	//--- formatting -------------------------------------------------------------------------------------------------

	public String format(final long time) {
		final StringBuilder sb = new StringBuilder(pattern.length() + 16);
		final TimeZone timeZone = getTimeZone();
		// The zone's offset at this instant, daylight saving included.
		final int offset = timeZone.getOffset(time);
		// local time split in days and millis of the day without overflow near Long.MIN/MAX_VALUE
		long days = Math.floorDiv(time, DAY_MILLIS);
		// Example: time -1 gives day -1 at 86 399 999 ms; an offset of +1 h moves that to day 0 at
		// 3 599 999 ms. One correction is enough while the offset is less than a day.
		long millisOfDay = Math.floorMod(time, DAY_MILLIS) + offset;
		if (millisOfDay < 0L) {
			days--;
			millisOfDay += DAY_MILLIS;
		} else if (millisOfDay >= DAY_MILLIS) {
			days++;
			millisOfDay -= DAY_MILLIS;
		}
		final long[] ymd = toYearMonthDay(days);
		final long year = ymd[0];
		final int month = (int) ymd[1];
		final int day = (int) ymd[2];
		final int millisInDay = (int) millisOfDay;
		final int hour = millisInDay / 3_600_000;
		final int minute = millisInDay / 60_000 % 60;
		final int second = millisInDay / 1000 % 60;
		final int milli = millisInDay % 1000;

		for (final Field field : fields) {
			final int count = field.count;
			switch (field.letter) {
				case 0:
					sb.append(field.literal);
					break;
				case 'y':
					// 'yy' writes the last two digits, e.g. 2024 gives "24"; floorMod keeps the
					// result between 0 and 99 for negative years too.
					if (count == 2) appendPadded(sb, Math.floorMod(year, 100L), 2);
					else appendPadded(sb, year, count);
					break;
				case 'M':
					// month - 1 because DateFormatSymbols counts January as 0.
					if (count >= 4) sb.append(symbols.getMonths()[month - 1]);
					else if (count == 3) sb.append(symbols.getShortMonths()[month - 1]);
					else appendPadded(sb, month, count);
					break;
				case 'd':
					appendPadded(sb, day, count);
					break;
				case 'E':
					// 1970-01-01 was a Thursday; DateFormatSymbols counts from Sunday = 1
					final int dayOfWeek = (int) Math.floorMod(days + 4L, 7L) + 1;
					sb.append(count >= 4 ? symbols.getWeekdays()[dayOfWeek] : symbols.getShortWeekdays()[dayOfWeek]);
					break;
				case 'a':
					sb.append(symbols.getAmPmStrings()[hour < 12 ? 0 : 1]);
					break;
				case 'H':
					appendPadded(sb, hour, count);
					break;
				case 'k':
					// 'k' runs 1-24, with midnight as 24.
					appendPadded(sb, hour == 0 ? 24 : hour, count);
					break;
				case 'K':
					// 'K' runs 0-11; 'h' below runs 1-12.
					appendPadded(sb, hour % 12, count);
					break;
				case 'h':
					appendPadded(sb, hour % 12 == 0 ? 12 : hour % 12, count);
					break;
				case 'm':
					appendPadded(sb, minute, count);
					break;
				case 's':
					appendPadded(sb, second, count);
					break;
				case 'S':
					appendPadded(sb, milli, count);
					break;
				case 'Z':
					// Always hours and minutes without a colon, e.g. "+0100".
					appendOffset(sb, offset, true, false);
					break;
				case 'X':
					if (offset == 0) sb.append('Z');
					else appendOffset(sb, offset, count >= 2, count >= 3);
					break;
				default:
					throw new IllegalStateException("letter " + field.letter);
			}
		}
		return sb.toString();
	}

	@Override
	public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition) {
		// No field positions are reported; the position is always 0 to 0.
		fieldPosition.setBeginIndex(0);
		fieldPosition.setEndIndex(0);
		return toAppendTo.append(format(date.getTime()));
	}

	private static void appendPadded(final StringBuilder sb, final long value, final int width) {
		long abs = value;
		// The sign goes before the padding, so -5 at width 3 gives "-005".
		if (value < 0L) {
			sb.append('-');
			abs = -value;
		}
		final String digits = Long.toString(abs);
		for (int i = digits.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(digits);
	}

	private static void appendOffset(final StringBuilder sb, final int offset, final boolean minutes, final boolean colon) {
		// Any seconds in the offset are dropped.
		final int offsetMinutes = Math.abs(offset) / 60_000;
		sb.append(offset < 0 ? '-' : '+');
		appendPadded(sb, offsetMinutes / 60, 2);
		if (!minutes) return;
		if (colon) sb.append(':');
		appendPadded(sb, offsetMinutes % 60, 2);
	}

	/**
	 * Gregorian year, month (1-12) and day (1-31) of a day number counted from 1970-01-01.
	 */
	private static long[] toYearMonthDay(final long epochDay) {
		// cycles of 400 years, counted from 0000-03-01 so the leap day ends a year
		final long z = epochDay + 719_468L;
		final long era = Math.floorDiv(z, 146_097L);
		final long dayOfEra = z - era * 146_097L;
		// Year within the 400 year cycle, 0-399; the three divisions take out the leap days of the
		// 4, 100 and 400 year rules.
		final long yearOfEra = (dayOfEra - dayOfEra / 1460L + dayOfEra / 36_524L - dayOfEra / 146_096L) / 365L;
		final long dayOfYear = dayOfEra - (365L * yearOfEra + yearOfEra / 4L - yearOfEra / 100L);
		// Month counted from March as 0 to February as 11; 153 days make the five months March to
		// July. Example: epoch day 0 gives day of year 306 and mp 10, so January 1970 with day 1.
		final long mp = (5L * dayOfYear + 2L) / 153L;
		final long day = dayOfYear - (153L * mp + 2L) / 5L + 1L;
		final long month = mp < 10L ? mp + 3L : mp - 9L;
		// January and February belong to the next calendar year, since the count starts in March.
		final long year = yearOfEra + era * 400L + (month <= 2L ? 1L : 0L);
		return new long[]{year, month, day};
	}

	//--- parsing ----------------------------------------------------------------------------------------------------

	@Override
	public Date parse(final String source, final ParsePosition pos) {
		final int[] state = newState();
		// Not the whole text: parsing stops after the last field, and pos tells where.
		final int end = parseFields(fields, source, pos.getIndex(), source.length(), false, state);
		if (end < 0) {
			// parseFields encodes the error position p as -p - 1.
			pos.setErrorIndex(-end - 1);
			return null;
		}
		try {
			final long res = toMillis(state);
			pos.setIndex(end);
			return new Date(res);
		} catch (final IllegalArgumentException e) {
			// A field out of range for a non-lenient calendar is reported at the start position.
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
	}

	/**
	 * Parses a date and a time given apart, with the date and the time pattern of
	 * {@link #getInstance(String, String, TimeZone, Locale, FastDateFormat)}. Both texts must match
	 * completely.
	 */
	public long parseToMillis(final String dateText, final String timeText) throws ParseException {
		if (dateFields == null) throw new IllegalStateException("No separate date and time pattern: " + pattern);
		final int[] state = newState();
		final int dateEnd = parseFields(dateFields, dateText, 0, dateText.length(), true, state);
		if (dateEnd < 0) throw new ParseException("Unparseable date: \"" + dateText + "\" for pattern " + datePattern, -dateEnd - 1);
		final int timeEnd = parseFields(timeFields, timeText, 0, timeText.length(), true, state);
		if (timeEnd < 0) throw new ParseException("Unparseable time: \"" + timeText + "\" for pattern " + timePattern, -timeEnd - 1);
		try {
			return toMillis(state);
		} catch (final IllegalArgumentException e) {
			throw new ParseException("Invalid date/time: \"" + dateText + ' ' + timeText + "\" " + e.getMessage(), 0);
		}
	}

	/**
	 * Parses ASCII text from a byte buffer without making a String; the whole range must match.
	 */
	public long parseToMillis(final byte[] bytes, final int pos, final int length) throws ParseException {
		final AsciiChars text = new AsciiChars(bytes);
		final int[] state = newState();
		final int end = parseFields(fields, text, pos, pos + length, true, state);
		// The error offset is made relative to pos.
		if (end < 0) throw new ParseException("Unparseable date: \"" + text.subSequence(pos, pos + length) + "\" for pattern " + pattern, -end - 1 - pos);
		try {
			return toMillis(state);
		} catch (final IllegalArgumentException e) {
			throw new ParseException("Invalid date: \"" + text.subSequence(pos, pos + length) + "\" " + e.getMessage(), 0);
		}
	}

	private static int[] newState() {
		final int[] res = new int[STATE_SIZE];
		// Fields absent from the pattern default to 1970-01-01 00:00:00.000. HOUR12 and PM start
		// unset so 'H' applies unless 'h' or 'K' was parsed; an unset ZONE_OFFSET means the
		// calendar's zone.
		res[YEAR] = 1970;
		res[MONTH] = 1;
		res[DAY] = 1;
		res[HOUR12] = UNSET;
		res[PM] = UNSET;
		res[ZONE_OFFSET] = UNSET;
		return res;
	}

	/**
	 * @return the position after the parsed text, or -(error index) - 1
	 */
	private int parseFields(final Field[] fields, final CharSequence text, final int start, final int end, final boolean wholeText, final int[] state) {
		int p = start;
		for (final Field field : fields) {
			if (field.letter == 0) {
				final String literal = field.literal;
				// Literals must match exactly, case included.
				if (end - p < literal.length()) return -p - 1;
				for (int i = 0; i < literal.length(); i++) {
					if (text.charAt(p + i) != literal.charAt(i)) return -(p + i) - 1;
				}
				p += literal.length();
				continue;
			}

			if (field.isText()) {
				final int match;
				switch (field.letter) {
					case 'M':
						match = matchName(text, p, end, symbols.getMonths(), symbols.getShortMonths());
						if (match < 0) return -p - 1;
						// The index in the high 16 bits is 0 for January.
						state[MONTH] = (match >>> 16) + 1;
						break;
					case 'E':
						// the day of the week follows from the date, the name is only checked
						match = matchName(text, p, end, symbols.getWeekdays(), symbols.getShortWeekdays());
						if (match < 0) return -p - 1;
						break;
					case 'a':
						match = matchName(text, p, end, symbols.getAmPmStrings(), NO_NAMES);
						if (match < 0) return -p - 1;
						state[PM] = match >>> 16;
						break;
					default:
						final int offsetEnd = parseOffset(text, p, end, state);
						// Already encoded as -(error index) - 1.
						if (offsetEnd < 0) return offsetEnd;
						p = offsetEnd;
						continue;
				}
				// The low 16 bits hold the matched length.
				p += match & 0xFFFF;
				continue;
			}

			// numbers: exactly count digits when the next field is a number as well
			final int limit = field.abutting ? Math.min(end, p + field.count) : end;
			int q = p;
			while (q < limit && q - p < 9 && isDigit(text.charAt(q))) q++;
			// At least one digit, and exactly count digits for an abutting field.
			if (q == p || field.abutting && q - p != field.count) return -p - 1;
			int value = 0;
			for (int i = p; i < q; i++) {
				value = value * 10 + text.charAt(i) - '0';
			}
			switch (field.letter) {
				case 'y':
					// Only exactly two digits for 'y' or 'yy' are a two digit year; "2024" under
					// "yy" stays 2024.
					if (field.count <= 2 && q - p == 2) {
						// Example with start year 1944: "50" gives 1950, "43" gives 1943, which is
						// then moved to 2043.
						value += TWO_DIGIT_YEAR_START / 100 * 100;
						if (value < TWO_DIGIT_YEAR_START) value += 100;
						// Marked for the start date check in toMillis.
						state[TWO_DIGIT_YEAR] = 1;
					}
					state[YEAR] = value;
					break;
				case 'M':
					state[MONTH] = value;
					break;
				case 'd':
					state[DAY] = value;
					break;
				case 'H':
					state[HOUR] = value;
					break;
				case 'k':
					// 'k' writes midnight as 24.
					state[HOUR] = value == 24 ? 0 : value;
					break;
				case 'K':
					state[HOUR12] = value;
					break;
				case 'h':
					// 'h' writes the first hour of am or pm as 12.
					state[HOUR12] = value == 12 ? 0 : value;
					break;
				case 'm':
					state[MINUTE] = value;
					break;
				case 's':
					state[SECOND] = value;
					break;
				case 'S':
					state[MILLI] = value;
					break;
				default:
					throw new IllegalStateException("letter " + field.letter);
			}
			p = q;
		}
		// The parseToMillis methods require the whole text to match.
		if (wholeText && p != end) return -p - 1;
		return p;
	}

	/**
	 * The longest name of either array that the text starts with (ignoring case).
	 *
	 * @return (index << 16) | matched length, or -1 if none matches
	 */
	private static int matchName(final CharSequence text, final int pos, final int end, final String[] names, final String[] shortNames) {
		int res = -1;
		int bestLength = 0;
		for (int i = 0; i < names.length; i++) {
			// The longest name wins, so "March" is not stopped after "Mar"; on equal length the
			// first name found wins.
			if (names[i].length() > bestLength && regionMatches(text, pos, end, names[i])) {
				res = i;
				bestLength = names[i].length();
			}
			if (i < shortNames.length && shortNames[i].length() > bestLength && regionMatches(text, pos, end, shortNames[i])) {
				res = i;
				bestLength = shortNames[i].length();
			}
		}
		// The index fits in the high 16 bits and a name is shorter than 65 536 chars.
		return res == -1 ? -1 : res << 16 | bestLength;
	}

	private static boolean regionMatches(final CharSequence text, final int pos, final int end, final String name) {
		// Empty names never match, such as the unused first entry of the weekday arrays.
		if (name.isEmpty() || end - pos < name.length()) return false;
		for (int i = 0; i < name.length(); i++) {
			final char a = text.charAt(pos + i);
			final char b = name.charAt(i);
			if (a != b && Character.toLowerCase(a) != Character.toLowerCase(b)) return false;
		}
		return true;
	}

	/**
	 * Parses "Z" or a signed offset "+HH", "+HHmm" or "+HH:mm".
	 *
	 * @return the position after the offset, or -(error index) - 1
	 */
	private static int parseOffset(final CharSequence text, final int pos, final int end, final int[] state) {
		if (pos >= end) return -pos - 1;
		final char sign = text.charAt(pos);
		if (sign == 'Z') {
			state[ZONE_OFFSET] = 0;
			return pos + 1;
		}
		if (sign != '+' && sign != '-') return -pos - 1;
		int p = pos + 1;
		if (end - p < 2 || !isDigit(text.charAt(p)) || !isDigit(text.charAt(p + 1))) return -p - 1;
		final int hours = (text.charAt(p) - '0') * 10 + text.charAt(p + 1) - '0';
		p += 2;
		int minutes = 0;
		// The colon and the minutes are optional; without two digits after it the colon is left
		// unparsed.
		int q = p < end && text.charAt(p) == ':' ? p + 1 : p;
		if (end - q >= 2 && isDigit(text.charAt(q)) && isDigit(text.charAt(q + 1))) {
			minutes = (text.charAt(q) - '0') * 10 + text.charAt(q + 1) - '0';
			p = q + 2;
		}
		// Example: "-05:30" gives -(5 * 60 + 30) * 60 000 = -19 800 000 ms.
		final int offset = (hours * 60 + minutes) * 60_000;
		state[ZONE_OFFSET] = sign == '-' ? -offset : offset;
		return p;
	}

	private static boolean isDigit(final char ch) {
		return ch >= '0' && ch <= '9';
	}

	/**
	 * Resolves the parsed fields in the zone through the calendar, so leniency and daylight saving
	 * behave as in SimpleDateFormat.
	 *
	 * @throws IllegalArgumentException when the calendar is not lenient and a field is out of range
	 */
	private long toMillis(final int[] state) {
		final long res = toMillis(state, state[YEAR]);
		// a two digit year in the start year of the hundred years, but before its start date
		if (state[TWO_DIGIT_YEAR] == 1 && res < TWO_DIGIT_YEAR_START_MILLIS) return toMillis(state, state[YEAR] + 100);
		return res;
	}

	private long toMillis(final int[] state, final int year) {
		int hour = state[HOUR];
		// A parsed 12-hour field overrides 'H'; an unset or 0 PM counts as am.
		if (state[HOUR12] != UNSET) hour = state[HOUR12] + (state[PM] == 1 ? 12 : 0);
		final Calendar calendar = this.calendar;
		// Cleared so no field of an earlier parse remains; sharing this calendar is one reason the
		// class is not thread safe.
		calendar.clear();
		// Year 0 is 1 BC and -1 is 2 BC, since BC years count from 1.
		if (year <= 0) {
			calendar.set(Calendar.ERA, GregorianCalendar.BC);
			calendar.set(Calendar.YEAR, 1 - year);
		} else {
			calendar.set(Calendar.YEAR, year);
		}
		calendar.set(Calendar.MONTH, state[MONTH] - 1);
		calendar.set(Calendar.DAY_OF_MONTH, state[DAY]);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, state[MINUTE]);
		calendar.set(Calendar.SECOND, state[SECOND]);
		calendar.set(Calendar.MILLISECOND, state[MILLI]);
		if (state[ZONE_OFFSET] != UNSET) {
			// A parsed offset replaces the zone's offset; DST 0 so daylight saving is not added on
			// top of it.
			calendar.set(Calendar.ZONE_OFFSET, state[ZONE_OFFSET]);
			calendar.set(Calendar.DST_OFFSET, 0);
		}
		// A non-lenient calendar throws IllegalArgumentException here when a field is out of
		// range.
		return calendar.getTimeInMillis();
	}

	//--- pattern ----------------------------------------------------------------------------------------------------

	/**
	 * Splits a pattern in fields and literals, as SimpleDateFormat reads it.
	 */
	private static Field[] compile(final String pattern) {
		final ArrayList<Field> res = new ArrayList<>();
		final StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			final char ch = pattern.charAt(i);
			if (ch == '\'') {
				// '' outside quotes is one literal quote.
				if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
					literal.append('\'');
					i += 2;
					continue;
				}
				// quoted text, in which '' is a quote
				i++;
				while (true) {
					if (i >= pattern.length()) throw new IllegalArgumentException("Unterminated quote in pattern " + pattern);
					final char c = pattern.charAt(i);
					if (c == '\'') {
						if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
							literal.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					literal.append(c);
					i++;
				}
				continue;
			}
			// Only ASCII letters are pattern letters; other characters such as '-', ':' and spaces
			// are literal text.
			if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
				if (PATTERN_LETTERS.indexOf(ch) == -1) throw new IllegalArgumentException("Illegal pattern character '" + ch + "' in " + pattern);
				int count = 1;
				while (i + count < pattern.length() && pattern.charAt(i + count) == ch) count++;
				if (literal.length() > 0) {
					// The pending literal is added first, so the order of the pattern is kept.
					res.add(new Field((char) 0, 0, literal.toString()));
					literal.setLength(0);
				}
				res.add(new Field(ch, count, null));
				i += count;
				continue;
			}
			literal.append(ch);
			i++;
		}
		if (literal.length() > 0) res.add(new Field((char) 0, 0, literal.toString()));

		final Field[] array = res.toArray(new Field[0]);
		// Marks each number field directly followed by another number field; the last one stays
		// free to take more digits. Example: "HHmm" marks HH only.
		for (int j = 0; j + 1 < array.length; j++) {
			final Field field = array[j];
			final Field next = array[j + 1];
			if (field.letter != 0 && !field.isText() && next.letter != 0 && !next.isText()) {
				array[j] = new Field(field.letter, field.count, null, true);
			}
		}
		return array;
	}

	/**
	 * One pattern letter run (letter != 0) or a literal text (letter == 0).
	 */
	private static final class Field {
		final char letter;
		final int count;
		final String literal;
		/**
		 * A number directly followed by another number: parsed with exactly count digits.
		 */
		final boolean abutting;

		Field(final char letter, final int count, final String literal) {
			this(letter, count, literal, false);
		}

		Field(final char letter, final int count, final String literal, final boolean abutting) {
			this.letter = letter;
			this.count = count;
			this.literal = literal;
			this.abutting = abutting;
		}

		boolean isText() {
			// M and MM are numbers; MMM and longer are names.
			return letter == 'E' || letter == 'a' || letter == 'Z' || letter == 'X' || letter == 'M' && count >= 3;
		}
	}

	/**
	 * ASCII bytes seen as chars.
	 */
	private static final class AsciiChars implements CharSequence {
		private final byte[] bytes;

		AsciiChars(final byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public int length() {
			// The whole array; the parse range comes from pos and length.
			return bytes.length;
		}

		@Override
		public char charAt(final int index) {
			// & 0xFF maps a byte to a char 0-255, so a byte above 127 never matches a digit or an
			// ASCII literal.
			return (char) (bytes[index] & 0xFF);
		}

		@Override
		public CharSequence subSequence(final int start, final int end) {
			final StringBuilder sb = new StringBuilder(end - start);
			for (int i = start; i < end; i++) {
				sb.append(charAt(i));
			}
			return sb.toString();
		}
	}
}
