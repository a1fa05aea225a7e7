/*
 * Parses time step ids of each kind and checks next, previous and nearest times, index counts and
 * generated times, including both daylight saving changes in Amsterdam. Every step must come back
 * equal after a round trip through its id string and through binary marshalling.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;

import nl.ixvodex.util.Period;

public class TimeStepUtilsTest {
	private static final long HOUR = 3_600_000L;
	private static final long DAY = 24 * HOUR;
	private static final ZoneId AMSTERDAM = ZoneId.of("Europe/Amsterdam");

	private static long utc(final int year, final int month, final int day, final int hour) {
		return LocalDateTime.of(year, month, day, hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	private static long amsterdam(final int year, final int month, final int day, final int hour) {
		// For a local time that occurs twice, atZone picks the earlier offset, so 2:00 on
		// 2024-10-27 is the first 2:00.
		return LocalDateTime.of(year, month, day, hour, 0).atZone(AMSTERDAM).toInstant().toEpochMilli();
	}

	/**
	 * Writes the type id and the step, then reads both back as the registry does.
	 */
	private static TimeStep marshalAndUnmarshal(final TimeStep timeStep) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// The type id is written before the step's own bytes and read first, so the matching
		// unmarshaller can be picked.
		out.writeInt(timeStep.getType().getIntId());
		timeStep.marshal(out);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		return TimeStepType.getByIntId(in.readInt()).getUnmarshaller().unmarshal(in);
	}

	@Test
	public void stepsFromIdsGiveValidTimesAndReadBack() throws Exception {
		final TimeStep hourly = TimeStepUtils.parseTimeStep("ETS_1");
		// nextTime is strictly after: 2h + 1 ms gives 3h.
		assertEquals(3 * HOUR, hourly.nextTime(2 * HOUR + 1));
		// previousTime(-1) gives -1h, so negative times round down to the step.
		assertEquals(-HOUR, hourly.previousTime(-1));
		// 2:30 lies halfway between steps; the expected result is the earlier hour.
		assertEquals(2 * HOUR, hourly.nearestTime(2 * HOUR + HOUR / 2));
		assertEquals(DAY, SimpleEquidistantTimeStep.DAY.getStepMillis());

		final TimeStep tod = TimeStepUtils.parseTimeStep("TOD_6_18:30");
		assertEquals(6 * HOUR, tod.nextTime(0));
		// The step before 6:00 is 18:30 of the day before.
		assertEquals(18 * HOUR + HOUR / 2 - DAY, tod.previousTime(6 * HOUR));
		// Counting from 6:00: 18:30 is 1, next day 6:00 is 2, next day 18:30 is 3.
		assertEquals(3, tod.indexOfTime(DAY + 18 * HOUR + HOUR / 2, 6 * HOUR));
		// Both period ends fall on the step and both are included.
		assertArrayEquals(new long[]{6 * HOUR, 18 * HOUR + HOUR / 2, DAY + 6 * HOUR}, tod.createTimesArray(new Period(6 * HOUR, DAY + 6 * HOUR)));
		// The aggregation period of 18:30 starts at the step before it, 6:00.
		assertEquals(6 * HOUR, tod.getAggregationPeriod(18 * HOUR + HOUR / 2).getStartTime());

		// hours counted from Sunday: 25 is Monday 1:00, 1970-01-05
		final TimeStep tow = TimeStepUtils.parseTimeStep("TOW_25_49-50");
		assertEquals(utc(1970, 1, 5, 1), tow.nextTime(0));
		// Hours 49 and 50 are Tuesday 1:00 and 2:00; Monday 1:00, Tuesday 1:00 and Tuesday 2:00
		// fall within Monday 0:00 to Tuesday 2:00, so the end is included.
		assertEquals(3, tow.getNrOfTimesInPeriod(new Period(utc(1970, 1, 5, 0), utc(1970, 1, 6, 2))));

		// the clocks go back on 2024-10-27: local 2:00 occurs twice
		final TimeStep dtod = TimeStepUtils.parseTimeStep("DTOD_2_3TZ_Europe/Amsterdam");
		final long firstTwo = amsterdam(2024, 10, 27, 2);
		assertEquals(firstTwo, dtod.nextTime(amsterdam(2024, 10, 26, 3)));
		// One hour after the first 2:00 is the second 2:00, which is also returned.
		assertEquals(firstTwo + HOUR, dtod.nextTime(firstTwo));
		// Two hours after the first 2:00 is the 3:00 of standard time.
		assertEquals(firstTwo + 2 * HOUR, dtod.nextTime(firstTwo + HOUR));
		// on 2024-03-31 local 2:00 is skipped, 3:00 follows the 3:00 of the day before
		assertEquals(amsterdam(2024, 3, 31, 3), dtod.nextTime(amsterdam(2024, 3, 30, 3)));

		// the week starts on Sunday: the last Sunday 12:00 before Monday 2024-05-13 10:00
		final TimeStep dtow = TimeStepUtils.parseTimeStep("DTOW_12_84TZ_Europe/Amsterdam");
		assertEquals(amsterdam(2024, 5, 12, 12), dtow.previousTime(amsterdam(2024, 5, 13, 10)));
		assertEquals(amsterdam(2024, 5, 15, 12), dtow.nextTime(amsterdam(2024, 5, 13, 10)));
		// before the first entry of the week on a Monday: Monday 12:00 follows, not Wednesday
		assertEquals(amsterdam(2024, 5, 13, 12), TimeStepUtils.parseTimeStep("DTOW_36_84TZ_Europe/Amsterdam").nextTime(amsterdam(2024, 5, 13, 10)));

		final TimeStep irregular = TimeStepUtils.parseTimeStep("NETS");
		// The id NETS gives the shared irregular instance.
		assertSame(IrregularTimeStep.INSTANCE, irregular);
		assertFalse(irregular.isRegular());

		// The last entry adds a times-of-day id with a zone suffix to the round trips.
		for (final TimeStep timeStep : new TimeStep[]{hourly, tod, tow, dtod, dtow, irregular, TimeStepUtils.parseTimeStep("TOD_6TZ-3:30")}) {
			assertEquals(timeStep, TimeStepUtils.parseTimeStep(timeStep.getId()));
			assertEquals(timeStep, marshalAndUnmarshal(timeStep));
		}
		// compare orders the hourly step before the daily one.
		assertTrue(TimeStepUtils.compare(hourly, SimpleEquidistantTimeStep.DAY) < 0);
	}
}
