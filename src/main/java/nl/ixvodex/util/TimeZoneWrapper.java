/*
 * Wraps another TimeZone: offsets, daylight rules and the id come from the wrapped zone, while the
 * display names are fixed strings set at construction. Offset, daylight and id calls are
 * forwarded, so setID and setRawOffset change the wrapped zone itself.
 */
package nl.ixvodex.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneWrapper extends TimeZone {
	private final TimeZone timeZone;
	private final String displayName;
	private final String daylightDisplayName;

	public TimeZoneWrapper(final TimeZone timeZone, final String displayName) {
		this.timeZone = timeZone;
		this.displayName = displayName;
		this.daylightDisplayName = displayName;
	}

	public TimeZoneWrapper(final TimeZone timeZone, final String displayName, final String daylightDisplayName) {
		this.timeZone = timeZone;
		this.displayName = displayName;
		this.daylightDisplayName = daylightDisplayName;
	}

	public TimeZoneWrapper(final TimeZone timeZone, final String overrulingId, final String displayName, final String daylightDisplayName) {
		this.timeZone = timeZone;
		// Renames the passed zone in place, so the caller's own instance reports the new id too.
		this.timeZone.setID(overrulingId);
		this.displayName = displayName;
		this.daylightDisplayName = daylightDisplayName;
	}

	public int getOffset(final int era, final int year, final int month, final int day, final int dayOfWeek, final int milliseconds)
	{ return timeZone.getOffset(era, year, month, day, dayOfWeek, milliseconds); }

	public int getRawOffset()
	{ return timeZone.getRawOffset(); }

	public boolean useDaylightTime()
	{ return timeZone.useDaylightTime(); }

	public boolean inDaylightTime(final Date date)
	{ return timeZone.inDaylightTime(date); }

	public void setID(final String id) {timeZone.setID(id); }

	public void setRawOffset(final int offsetMillis) {timeZone.setRawOffset(offsetMillis); }

	public String getDisplayName(final boolean daylight, final int style, final Locale locale)
	{
		// Style and locale are ignored. The two-argument constructor stores one name for both
		// cases.
		if (daylight) return daylightDisplayName;
		return displayName;
	}

	public String getID()
	{ return timeZone.getID(); }

}
