/*
 * Checks that a chain of argument checks on Arguments.require reports, in its message, which check
 * in the chain failed, and that the exception appears to be thrown from the caller's frame.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class ArgumentsTest {
	@Test
	public void failedCheckNamesItsPosition() {
		final TimeSeriesArray array = new TimeSeriesArray(TimeSeriesArray.Type.SCALAR, TimeSeriesHeader.NONE);
		try {
			// The first two checks pass; the third fails because the array has no values.
			Arguments.require.notNull("a").inRange(0, 7, 3).notNullAndNotEmpty(array);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Empty TimeSeriesArray not allowed for 3rd check", e.getMessage());
			// The top stack frame is the test method, not Arguments.
			assertEquals(ArgumentsTest.class.getName(), e.getStackTrace()[0].getClassName());
		}
		array.putOriginal(0L, 1f);
		// With one value added, the same chain passes.
		Arguments.require.notNull("a").notNullAndNotEmpty(array);
	}
}
