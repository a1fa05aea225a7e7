/*
 * Checks that an editable shape tracks, as points are added, whether any height is present and
 * whether any is missing, for each mix of given and NaN heights. A NaN height counts as missing.
 */
package nl.ixvodex.util.geodatum;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class EditableGeoMultiPointTest {

	@Test
	public void heightFlagsFollowTheAddedHeights() {
		final double n = Double.NaN;
		// heights, then whether any height is available and whether any is missing
		final Object[][] cases = {{new double[]{5, 5}, true, false}, {new double[]{5, 7, 9}, true, false},
				{new double[]{5, n}, true, true}, {new double[]{n, 5}, true, true}, {new double[]{n, n}, false, true}};
		for (final Object[] c : cases) {
			// A fresh shape for each case, so the flags of one case cannot carry into the next.
			final EditableGeoMultiPoint points = new EditableGeoMultiPoint(1);
			points.setGeoDatum(GeoDatum.WGS_1984);
			final double[] heights = (double[]) c[0];
			for (int i = 0; i < heights.length; i++) points.addPoint(i, i, heights[i]);
			final String label = Arrays.toString(heights);
			assertEquals(label, c[1], points.isAnyHeightAvailable());
			assertEquals(label, c[2], points.isAnyHeightMissing());
			// JUnit treats two NaN values as equal here, so a missing last height must read back
			// as NaN.
			assertEquals(label, heights[heights.length - 1], points.getHeight(heights.length - 1), 0);
		}
	}
}
