/*
 * Checks TimeZoneUtils conversions between time zones, hour offsets and offset strings, that
 * offsets below an hour or with minutes survive a round trip, and local wall time to GMT on both
 * sides of daylight saving.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.TimeZone;

import org.junit.Test;

public class TimeZoneUtilsTest {
	@Test
	public void timeZonesToAndFromOffsetText() throws Exception {
		assertSame(TimeZoneUtils.GMT, TimeZoneUtils.createTimeZoneFromDouble(0d));
		final TimeZone india = TimeZoneUtils.createTimeZoneFromDouble(5.5);
		assertEquals("GMT+05:30", india.getID());
		assertEquals(5.5, TimeZoneUtils.getTimeZoneOffsetHours(india), 0d);
		// -185 minutes is 3 h 5 min west, written GMT-3:05 with the hour not padded.
		assertEquals("GMT-3:05", TimeZoneUtils.getTimeZoneString(-185L * 60000L));
		assertEquals("GMT+5:30", TimeZoneUtils.getShortDisplayName(india));
		assertNull(TimeZoneUtils.tryParseTimeZone("No/Such_Zone"));
		assertEquals("Europe/Amsterdam", TimeZoneUtils.parseTimeZone("Europe/Amsterdam").getID());
	}

	@Test
	public void negativeOffsetsThatAreNotWholeHoursReadBack() {
		// -(3 * 3600000 + 30 * 60000) = -12600000 ms, so the sign applies to the minutes too.
		assertEquals(-12600000L, TimeZoneUtils.parseRawTimeZoneOffset("-3:30"));
		assertEquals("-3:30", TimeZoneUtils.toRawTimeZoneOffSetString(-12600000L));
		// -300000 ms is -5 min; the hour part is 0, so the minus must come from the whole value.
		assertEquals("-0:05", TimeZoneUtils.toRawTimeZoneOffSetString(-300000L));
		for (final String text : new String[]{"5", "-3", "5:30", "-3:30", "-0:05", "11:45"}) {
			assertEquals(text, TimeZoneUtils.toRawTimeZoneOffSetString(TimeZoneUtils.parseRawTimeZoneOffset(text)));
		}
	}

	@Test
	public void localWallTimeToGmtAcrossDaylightSaving() throws Exception {
		final TimeZone amsterdam = TimeZoneUtils.parseTimeZone("Europe/Amsterdam");
		// 2020-07-01 12:00 local summer time is 10:00 GMT; 2020-01-01 12:00 local is 11:00 GMT
		assertEquals(1593597600000L, TimeZoneUtils.convertLocalWallTimeToGmtTime(1593604800000L, amsterdam));
		assertEquals(1577876400000L, TimeZoneUtils.convertLocalWallTimeToGmtTime(1577880000000L, amsterdam));
	}
}
