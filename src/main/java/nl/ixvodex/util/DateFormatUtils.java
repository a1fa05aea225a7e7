/*
 * Measures the widest pixel text a date format can produce in a given font, and rewrites date
 * patterns to drop seconds, minutes or hours or to swap the date/time space for a line break. The
 * width is built in parts: month and weekday names are measured on their own by formatting every
 * month or weekday and keeping the widest, while the rest of the pattern is formatted once at time
 * zero. The remove methods edit the pattern with regexes and reapply it in place on the given
 * format.
 */
package nl.ixvodex.util;

import java.awt.FontMetrics;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;

public final class DateFormatUtils
{
	private DateFormatUtils() {}

	/**
	 * One day in milliseconds, taken from the DAY time step; the sample times below are built from
	 * it.
	 */
	private static final long dayStepMillis = SimpleEquidistantTimeStep.DAY.getStepMillis();
	/**
	 * Fifteen days after the epoch; starting mid-month keeps each sample well inside its month
	 * even after a time zone shift.
	 */
	private static final long millis15Jan = 15 * dayStepMillis;
	
	/**
	 * Runs of three or more M (month names) and two or more E (weekday names); numeric months such
	 * as MM are left in the pattern.
	 */
	private static final Pattern PATTERN_M = Pattern.compile("MMM[M]*");
	private static final Pattern PATTERN_E = Pattern.compile("EE[E]*");
	
	/**
	 * Each pattern removes its field and everything after it, e.g. "dd-MM-yyyy HH:mm:ss" loses
	 * ":ss", or with the hours pattern loses "HH:mm:ss" and then the trailing space.
	 */
	private static final Pattern SECONDS_PATTERN = Pattern.compile("[:]?ss.*");
	private static final Pattern MINUTES_PATTERN = Pattern.compile("[:]?mm.*");
	private static final Pattern HOURS_PATTERN = Pattern.compile("[HhKk]+.*");
	
	public static int calculateMaxStringWidth(FastDateFormat dateFormat, FontMetrics fontMetrics)
	{
		// A relative format is not split into fields; it is measured by formatting one fixed time.
		if (dateFormat instanceof RelativeT0DateFormat)
		{
			return fontMetrics.stringWidth(dateFormat.format(DateUtils.getTime(2190, 11, 28, 20, 59)));
		}
		
		final String pattern = dateFormat.toPattern();
		final int resE = getMaxTextWidthWeekDay(fontMetrics, dateFormat, pattern);
		final int resM = getMaxTextWidthForMonth(fontMetrics, dateFormat, pattern);
		
		// now also remove M and E from the pattern, their widths are added separately
		String patternWithoutTheE = PATTERN_E.matcher(pattern).replaceAll("");
		String patternWithoutTheME = PATTERN_M.matcher(patternWithoutTheE).replaceAll("");
		FastDateFormat formatNoME = FastDateFormat.getInstance(patternWithoutTheME, dateFormat.getTimeZone(), dateFormat.getLocale(), null);
		// Example: "EEE dd MMMM" gives resE from the short weekday format "EE", resM from "MMMM",
		// and measures the leftover " dd " at time zero.
		return fontMetrics.stringWidth(formatNoME.format(0L)) + resE + resM;
	}

	private static int getMaxTextWidthForMonth(FontMetrics fontMetrics, FastDateFormat dateFormat, final String pattern)
	{
		final int countM = TextUtils.countChar(pattern, 'M');
		int resM = 0;
		// More than three M means full month names and exactly three means short names; fewer adds
		// no width because numeric months stay in the remaining pattern.
		if (countM > 3)
		{
			// long month name
			final FastDateFormat format4m = FastDateFormat.getInstance("MMMM", dateFormat.getTimeZone(), dateFormat.getLocale(), null);
			resM = getMaxTextWidthMonthForFormat(fontMetrics, format4m);
		}
		else if (countM > 2)
		{
			// short month name
			final FastDateFormat format3m = FastDateFormat.getInstance("MMM", dateFormat.getTimeZone(), dateFormat.getLocale(), null);
			resM = getMaxTextWidthMonthForFormat(fontMetrics, format3m);
		}
		return resM;
	}

	private static int getMaxTextWidthWeekDay(FontMetrics fontMetrics, FastDateFormat dateFormat, final String pattern)
	{
		final int countE = TextUtils.countChar(pattern, 'E');
		int resE = 0;
		if (countE > 3)
		{
			// long week day name
			final FastDateFormat format4e = FastDateFormat.getInstance("EEEE", dateFormat.getTimeZone(), dateFormat.getLocale(), null);
			resE = getMaxTextWidthWeekDayForFormat(fontMetrics, format4e);
		}
		else if (countE > 1)
		{
			// short week day name
			final FastDateFormat format3e = FastDateFormat.getInstance("EE", dateFormat.getTimeZone(), dateFormat.getLocale(), null);
			resE = getMaxTextWidthWeekDayForFormat(fontMetrics, format3e);
		}
		return resE;
	}
	
	private static int getMaxTextWidthWeekDayForFormat(FontMetrics fontMetrics, FastDateFormat dateFormat)
	{
		int res = 0;
		for (int i = 0; i < 7; i++)
		{
			// Seven consecutive days cover every weekday exactly once.
			final String text = dateFormat.format(millis15Jan + i * dayStepMillis);
			final int width = fontMetrics.stringWidth(text);
			if (width >= res)
			{
				res = width;
			}
		}
		return res;
	}

	private static int getMaxTextWidthMonthForFormat(FontMetrics fontMetrics, FastDateFormat dateFormat)
	{
		int res = 0;
		for (int i = 0; i < 12; i++)
		{
			// Steps of 30 days from day 15 land on days 15, 45, 75 and so on up to 345, which fall
			// in January through December, one per month.
			final String text = dateFormat.format(millis15Jan + i * 30 * dayStepMillis);
			final int width = fontMetrics.stringWidth(text);
			if (width >= res)
			{
				res = width;
			}
		}
		return res;
	}

	public static String removeSecondsFromFormatString(String stringFormat)
	{
		return SECONDS_PATTERN.matcher(stringFormat).replaceAll("").trim();
	}

	public static String removeMinutesFromFormatString(String stringFormat)
	{
		// The minutes and everything after them become a quoted literal H, so "HH:mm" turns into
		// "HH'H'".
		return MINUTES_PATTERN.matcher(stringFormat).replaceAll("'H'").trim();
	}

	public static String removeHoursFromFormatString(String stringFormat)
	{
		return HOURS_PATTERN.matcher(stringFormat).replaceAll("").trim();
	}

	public static String insertLineBreakBetweenDateAndTime(String format)
	{
		return format.replace(' ', '\n');
	}

	public static String removeLineBreakBetweenDateAndTime(String format)
	{
		return format.replace('\n', ' ');
	}

	/**
	 * The given format is changed in place and returned; an empty pattern is returned untouched,
	 * and null is returned when removing seconds would leave nothing.
	 */
	public static DateFormat removeSeconds(DateFormat dateFormat)
	{
		if (dateFormat instanceof FastDateFormat)
		{
			String stringFormat = ((FastDateFormat)dateFormat).toPattern();
			if (stringFormat.isEmpty()) return dateFormat;
			stringFormat = removeSecondsFromFormatString(stringFormat);
			if (stringFormat != null && stringFormat.isEmpty()) return null;
			((FastDateFormat)dateFormat).applyPattern(stringFormat);
		}

		if (dateFormat instanceof SimpleDateFormat)
		{
			String stringFormat = ((SimpleDateFormat)dateFormat).toPattern();
			if (stringFormat.isEmpty()) return dateFormat;
			stringFormat = removeSecondsFromFormatString(stringFormat);
			if (stringFormat != null && stringFormat.isEmpty()) return null;
			((SimpleDateFormat)dateFormat).applyPattern(stringFormat);
		}

		return dateFormat;
	}

	/**
	 * Same rules as removeSeconds, but minutes and later fields are replaced by the literal H.
	 */
	public static DateFormat removeMinutes(DateFormat dateFormat)
	{
		if (dateFormat instanceof FastDateFormat)
		{
			String stringFormat = ((FastDateFormat)dateFormat).toPattern();
			if (stringFormat.isEmpty()) return dateFormat;
			stringFormat = removeMinutesFromFormatString(stringFormat);
			if (stringFormat != null && stringFormat.isEmpty()) return null;
			((FastDateFormat)dateFormat).applyPattern(stringFormat);
		}

		if (dateFormat instanceof SimpleDateFormat)
		{
			String stringFormat = ((SimpleDateFormat)dateFormat).toPattern();
			if (stringFormat.isEmpty()) return dateFormat;
			stringFormat = removeMinutesFromFormatString(stringFormat);
			if (stringFormat != null && stringFormat.isEmpty()) return null;
			((SimpleDateFormat)dateFormat).applyPattern(stringFormat);
		}

		return dateFormat;
	}

	/**
	 * Same rules as removeSeconds; the first hour field and everything after it are removed, which
	 * leaves only the date part.
	 */
	public static DateFormat removeHours(DateFormat dateFormat)
	{
		if (dateFormat instanceof FastDateFormat)
		{
			String stringFormat = ((FastDateFormat)dateFormat).toPattern();
			if (stringFormat.isEmpty()) return dateFormat;
			stringFormat = removeHoursFromFormatString(stringFormat);
			if (stringFormat != null && stringFormat.isEmpty()) return null;
			((FastDateFormat)dateFormat).applyPattern(stringFormat);
		}

		if (dateFormat instanceof SimpleDateFormat)
		{
			String stringFormat = ((SimpleDateFormat)dateFormat).toPattern();
			if (stringFormat.isEmpty()) return dateFormat;
			stringFormat = removeHoursFromFormatString(stringFormat);
			if (stringFormat != null && stringFormat.isEmpty()) return null;
			((SimpleDateFormat)dateFormat).applyPattern(stringFormat);
		}

		return dateFormat;
	}

	
}
