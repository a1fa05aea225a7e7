/*
 * Checks aggregating an hourly series into daily values, spreading daily or irregular values over
 * hours, and interpolating irregular values onto hours. The aggregate helper always builds the
 * same hourly input and returns the daily value at time DAY.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.TimeSeriesAggregationUtils.AggregationRule;

public class TimeSeriesAggregationUtilsTest {
	private static final long HOUR = 3_600_000L;
	private static final long DAY = 24 * HOUR;

	/**
	 * Hourly values 0 to 24 over the first day, hour 5 missing.
	 */
	private static TimeSeriesArray createHourly() throws Exception {
		final TimeSeriesArray res = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, TimeStepUtils.parseTimeStep("ETS_1"), 25);
		// Hour 5 is NaN, so the skipNan flag decides whether the missing hour spoils the day.
		for (int i = 0; i <= 24; i++) res.putOriginal(i * HOUR, i == 5 ? Float.NaN : i);
		return res;
	}

	private static float aggregate(final AggregationRule rule, final boolean skipNan) throws Exception {
		final TimeSeriesArray daily = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, SimpleEquidistantTimeStep.DAY, 2);
		// ensurePeriod creates the daily times 0 and DAY; index 1 is the day ending at DAY, which
		// gathers hours 1 to 24 as the sums below show.
		daily.ensurePeriod(new Period(0, DAY));
		TimeSeriesAggregationUtils.calculateAggregation(createHourly(), rule, daily, skipNan);
		return daily.getValue(1);
	}

	@Test
	public void hourlyToDailyAndBack() throws Exception {
		// hours 1 to 24 without hour 5: sum 295 over 23 values
		assertEquals(295f / 23, aggregate(AggregationRule.MEAN, true), 1e-5f);
		// 1 + ... + 24 = 300, minus the missing 5, gives 295.
		assertEquals(295f, aggregate(AggregationRule.ACCUMULATIVE, true), 0f);
		// Without skipping, the missing hour makes the whole sum NaN.
		assertTrue(Float.isNaN(aggregate(AggregationRule.ACCUMULATIVE, false)));
		// The maximum is 24 even without skipping, so the missing hour does not spoil MAX.
		assertEquals(24f, aggregate(AggregationRule.MAX, false), 0f);

		final TimeSeriesArray daily = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, SimpleEquidistantTimeStep.DAY, 1);
		daily.putOriginal(DAY, 48f);
		final TimeSeriesArray hourly = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, TimeStepUtils.parseTimeStep("ETS_1"), 0);
		// 48 spread over the 24 hours of the day gives 2 each; the first hour is 1:00, not 0:00,
		// so the block ending at DAY covers the hours after 0:00 up to and including DAY.
		TimeSeriesAggregationUtils.disaggregateBlock(daily, hourly, true);
		assertEquals(24, hourly.size());
		assertEquals(HOUR, hourly.getTime(0));
		assertEquals(2f, hourly.getValue(23), 0f);

		// a source time between two hours is skipped, the rest is still spread: 6 over 1:00 and 2:00
		final TimeSeriesArray irregular = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE);
		irregular.putOriginal(0, 1f);
		irregular.putOriginal(HOUR / 2, 5f);
		irregular.putOriginal(2 * HOUR, 6f);
		final TimeSeriesArray spread = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, TimeStepUtils.parseTimeStep("ETS_1"), 0);
		TimeSeriesAggregationUtils.disaggregateBlock(irregular, spread, true);
		assertEquals(3, spread.size());
		// 6 split over the two hours gives 3.
		assertEquals(3f, spread.getValue(2), 0f);
	}

	@Test
	public void interpolateIrregularValuesOntoHours() throws Exception {
		final TimeSeriesArray source = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE);
		source.putOriginal(0, 0f);
		source.putOriginal(2 * HOUR, 2f);
		source.putOriginal(5 * HOUR, 8f);
		final TimeSeriesArray hourly = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, TimeStepUtils.parseTimeStep("ETS_1"), 6);
		hourly.ensurePeriod(new Period(0, 5 * HOUR));
		// Linear interpolation between 2 at 2:00 and 8 at 5:00 rises 2 per hour: 3:00 gives 4 and
		// 4:00 gives 6.
		TimeSeriesAggregationUtils.calculateAggregation(source, AggregationRule.INTERPOLATE, hourly);
		final float[] expected = {0, 1, 2, 4, 6, 8};
		for (int i = 0; i < expected.length; i++) assertEquals(expected[i], hourly.getValue(i), 1e-6f);
	}
}
