/*
 * Resamples a ten-minute series whose values equal their step index onto destination windows and
 * checks each method. The helper returns the values at every destination time after the first,
 * since the first time only opens the first window.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import nl.ixvodex.util.timeseries.TimeSeriesResamplingUtils.Method;

public class TimeSeriesResamplingUtilsTest {
	private static final long MINUTE = 60_000L;

	private static float[] resample(final Method method, final long... destTimes) throws Exception {
		// ten-minute values 0 to 12 from 0:00 to 2:00
		final TimeSeriesArray source = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE, TimeStepUtils.parseTimeStep("ETS_0:10"), 13);
		for (int i = 0; i <= 12; i++) source.putOriginal(i * 10 * MINUTE, i);
		final TimeSeriesArray dest = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE);
		for (final long time : destTimes) dest.insertTime(time);
		TimeSeriesResamplingUtils.resample(source, dest, method, false);
		final float[] res = new float[dest.size() - 1];
		for (int i = 0; i < res.length; i++) res[i] = dest.getValue(i + 1);
		return res;
	}

	@Test
	public void resampleTenMinutesToHours() throws Exception {
		// The window 0:00 to 1:00 excludes its start: values 1 to 6 give minimum 1 and sum 21, and
		// instantaneous takes 6 at 1:00. The window 1:00 to 2:00 holds 7 to 12: maximum 12, mean
		// 9.5.
		assertEquals(1f, resample(Method.MINIMUM, 0, 60 * MINUTE, 120 * MINUTE)[0], 0f);
		assertEquals(12f, resample(Method.MAXIMUM, 0, 60 * MINUTE, 120 * MINUTE)[1], 0f);
		assertEquals(9.5f, resample(Method.MEAN, 0, 60 * MINUTE, 120 * MINUTE)[1], 0f);
		assertEquals(21f, resample(Method.SUM, 0, 60 * MINUTE, 120 * MINUTE)[0], 0f);
		assertEquals(6f, resample(Method.INSTANTANEOUS, 0, 60 * MINUTE, 120 * MINUTE)[0], 0f);
		// a window ending between source times takes the covering step in part: 10 * 21 + 5 * 7 over 65
		assertEquals(245f / 65, resample(Method.MEAN, 0, 65 * MINUTE)[0], 1e-5f);
		// a window starting before the source takes the first step in part: 0 / 2 + 1 + 2 + 3 / 2
		assertEquals(4.5f, resample(Method.SUM, -5 * MINUTE, 25 * MINUTE)[0], 1e-5f);
		// The 30-minute window spans three ten-minute steps, so the mean is 4.5 / 3 = 1.5.
		assertEquals(1.5f, resample(Method.MEAN, -5 * MINUTE, 25 * MINUTE)[0], 1e-5f);
	}
}
