/*
 * Exercises TimeSeriesArray on an hourly step: puts in any order, lookups by time, flags from NaN
 * and doubtful values, inserting and extending times, and copying a mean, sum or maximum over a
 * range. A second test checks that a time off the step is rejected.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nl.ixvodex.util.Period;

public class TimeSeriesArrayTest {
	private static final long HOUR = 3_600_000L;

	@Test
	public void valuesFlagsTimesAndCopiedStatistics() throws Exception {
		final TimeSeriesArray array = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, TimeStepUtils.parseTimeStep("ETS_1"), 2);
		// Times are put out of order; the index checks below show the array keeps them sorted: 0h,
		// 1h, 2h, 3h.
		array.putOriginal(2 * HOUR, 3f);
		array.putOriginal(0, 1f);
		array.putOriginal(3 * HOUR, 5f);
		// A NaN put as original gets ORIGINAL_MISSING and counts as unreliable.
		array.putOriginal(HOUR, Float.NaN);
		array.setValueDoubtful(2);

		assertEquals(4, array.size());
		assertEquals(2, array.indexOfTime(2 * HOUR));
		assertEquals(-1, array.indexOfTime(2 * HOUR + 1));
		// The "after" and "before" lookups are strict: after 1h is index 2 (2h), before 1h is
		// index 0 (0h), while "before or at" 1h + 1 ms gives index 1.
		assertEquals(2, array.firstIndexAfterTime(HOUR));
		assertEquals(0, array.lastIndexBeforeTime(HOUR));
		assertEquals(1, array.lastIndexBeforeOrAtTime(HOUR + 1));
		assertEquals(Flag.ORIGINAL_MISSING.toByte(), array.getFlag(1));
		assertTrue(array.isValueUnreliable(1));
		assertEquals("original doubtful", array.getFlagString(2));
		// A doubtful value is not counted as unreliable.
		assertFalse(array.isValueUnreliable(2));

		// insertTime returns the new index; -1h sorts first and holds a missing value.
		assertEquals(0, array.insertTime(-HOUR));
		assertTrue(Float.isNaN(array.getValue(0)));
		// The end 5h + 1 ms is off the step, so the hours -2h to 5h are kept: 8 times, with the
		// original values unchanged.
		array.ensurePeriod(new Period(-2 * HOUR, 5 * HOUR + 1));
		assertEquals(8, array.size());
		assertEquals(-2 * HOUR, array.getTime(0));
		assertEquals(5f, array.getValue(array.indexOfTime(3 * HOUR)), 0f);
		// A plain put flags the value as original reliable.
		array.put(5 * HOUR, 7f);
		assertEquals(Flag.ORIGINAL_RELIABLE.toByte(), array.getFlag(array.indexOfTime(5 * HOUR)));

		// statistics of 0h to 3h: 1, missing, 3 (doubtful), 5
		final TimeSeriesArray copies = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE);
		// Four destination slots at 0 to 3 ms, one per statistic below.
		for (int i = 0; i < 4; i++) copies.insertTime(i);
		final int start = array.indexOfTime(0);
		// Source entries 0h to 3h are 1, missing, 3, 5; skipping the missing one gives mean 9 / 3
		// = 3, sum 9 and maximum 5.
		copies.copyMeanValueFrom(array, start, 4, 0, true);
		copies.copyAccumulatedValueFrom(array, start, 4, 1, true);
		TimeSeriesAggregationUtils.copyMaxValue(array, start, 4, copies, 2, true);
		// Without skipping, the missing entry makes the mean unreliable.
		copies.copyMeanValueFrom(array, start, 4, 3, false);
		assertEquals(3f, copies.getValue(0), 0f);
		assertEquals(9f, copies.getValue(1), 0f);
		assertEquals(5f, copies.getValue(2), 0f);
		assertFalse(copies.isValueUnreliable(2));
		assertTrue(copies.isValueUnreliable(3));
	}

	@Test(expected = IllegalArgumentException.class)
	public void timeOffTheStepIsRejected() throws Exception {
		// Half past the hour is not on the hourly step, so the insert throws.
		new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, TimeStepUtils.parseTimeStep("ETS_1"), 0).insertTime(HOUR / 2);
	}
}
