package nl.ixvodex.util;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gregorian calendar for the given zone and locale, for the date conversions of JDBC drivers.
 */
public class FastGregorianCalendar extends GregorianCalendar {
	/**
	 * Passes zone and locale to GregorianCalendar unchanged; nothing else is added here.
	 */
	public FastGregorianCalendar(final TimeZone timeZone, final Locale locale) {
		super(timeZone, locale);
	}
}
