/*
 * Checks a times-of-day step at 6:00 and 12:00 on times before 1970, where negative millisecond
 * values must still map to the right time of day.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimesOfDayTimeStepTest {
	private static final long HOUR = 3_600_000L;

	@Test
	public void timesBefore1970() {
		final TimesOfDayTimeStep timeStep = TimesOfDayTimeStep.getInstance("TOD_6_12");
		final long sixOClock = -18 * HOUR; // 1969-12-31 06:00 UTC
		assertTrue(timeStep.isValidTime(sixOClock));
		assertEquals(sixOClock, timeStep.nextTime(sixOClock - HOUR));
		assertEquals(sixOClock + 6 * HOUR, timeStep.nextTime(sixOClock));
		// The step before 6:00 is 12:00 of the day before, 18 hours earlier.
		assertEquals(sixOClock - 18 * HOUR, timeStep.previousTime(sixOClock));
		// From 6:00 the steps run 12:00 (1) and next-day 6:00 (2).
		assertEquals(2, timeStep.indexOfTime(sixOClock + 24 * HOUR, sixOClock));
	}
}
