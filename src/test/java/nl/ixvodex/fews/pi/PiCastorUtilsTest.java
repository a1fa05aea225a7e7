/*
 * Converts equidistant time steps to PI castor objects and back, checking the unit, multiplier and
 * divider written, and that the step read back lies on the grid of the start time given.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

import org.exolab.castor.xml.ValidationException;
import org.junit.Test;

public class PiCastorUtilsTest {
	private static final long T0 = 1_577_836_800_000L; // 2020-01-01 00:00 GMT

	@Test
	public void equidistantStepIsReadBackOnTheGridOfTheStartTime() throws Exception {
		final TimeStepComplexType hour = PiCastorUtils.getPiTimeStepCastorObject(SimpleEquidistantTimeStep.getInstance("ETS_1"), TimeZoneUtils.GMT, PiVersion.VERSION_1_2);
		assertEquals("hour", hour.getUnit().toString());
		// A start half an hour after T0, so the hourly step read back falls on half past each
		// hour, for example T0 + 1.5 hours.
		final TimeStep halfPast = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(hour, T0 + 1_800_000L, TimeZoneUtils.GMT);
		assertEquals(3_600_000L, halfPast.getStepMillis());
		assertTrue(halfPast.isValidTime(T0 + 5_400_000L));

		final TimeStep millis = SimpleEquidistantTimeStep.getInstance("ETS_0:00:01.500");
		final TimeStepComplexType seconds = PiCastorUtils.getPiTimeStepCastorObject(millis, TimeZoneUtils.GMT, PiVersion.VERSION_1_2);
		// 1.5 seconds is written as 3 / 2 seconds.
		assertEquals(3, seconds.getMultiplier());
		assertEquals(2, seconds.getDivider());
		// Read back at T0, the step equals the original 1.5-second step.
		assertEquals(millis, PiCastorUtils.createTimeStepFromPiCastorAndStartTime(seconds, T0, TimeZoneUtils.GMT));
	}

	@Test(expected = ValidationException.class)
	public void weekStepFarFromTheStartTimeIsRejected() throws Exception {
		final TimeStepComplexType week = PiCastorUtils.getPiTimeStepCastorObject(SimpleEquidistantTimeStep.getInstance("ETS_168"), TimeZoneUtils.GMT, PiVersion.VERSION_1_2);
		// 2020-01-01 is a Wednesday, a day before the week grid of 1970-01-01 (a Thursday)
		PiCastorUtils.createTimeStepFromPiCastorAndStartTime(week, T0, TimeZoneUtils.GMT);
	}
}
