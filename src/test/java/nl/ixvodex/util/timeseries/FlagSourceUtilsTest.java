/*
 * Checks that rowsEquals treats a null or absent column as all zeros, so it equals a zero column
 * but not one holding a nonzero byte.
 */
package nl.ixvodex.util.timeseries;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagSourceUtilsTest {
	@Test
	public void nullColumnEqualsZeroColumn() {
		final byte[][] a = {{1, 2}, null};
		final byte[][] b = {{1, 2}, {0, 0}};
		final byte[][] c = {{1, 2}, {0, 3}};
		assertTrue(FlagSourceUtils.rowsEquals(a, 0, 2, b, 0, 2));
		// This array has only one column, yet its second column still compares as zeros.
		assertTrue(FlagSourceUtils.rowsEquals(new byte[][]{{1, 2}}, 0, 2, b, 0, 2));
		assertFalse(FlagSourceUtils.rowsEquals(a, 0, 2, c, 0, 2));
	}
}
