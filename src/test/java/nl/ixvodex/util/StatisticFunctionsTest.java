package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StatisticFunctionsTest {
	private static ArraySegmentIterator segments() {
		// elements 0..1 and 4..5
		return ArraySegmentIteratorUtils.createSegmentIterator(new int[]{0, 4}, new int[]{2, 2});
	}

	@Test
	public void statisticsOverSelectedSegments() {
		final float[] values = {2, Float.NaN, 100, 100, 4, 6};
		assertEquals(6f, StatisticFunctions.MAX_SKIP_NAN.calc(values, segments()), 0f);
		assertEquals(Float.NaN, StatisticFunctions.MAX.calc(values, segments()), 0f);
		assertEquals(4f, StatisticFunctions.MEAN_SKIP_NAN.calc(values, segments()), 0f);
		assertEquals(3f, StatisticFunctions.COUNT_SKIP_NAN.calc(values, segments()), 0f);
		assertEquals(2f, StatisticFunctions.STANDARD_DEVIATION.calc(new float[]{2, 4, 6}, ArraySegmentIteratorUtils.createSingleSegmentIterator(0, 3)), 1e-6f);
		assertSame(StatisticFunctions.SUM_SKIP_NAN, StatisticFunctions.get(StatisticFunctions.SUM_SKIP_NAN.toString()));
	}
}
