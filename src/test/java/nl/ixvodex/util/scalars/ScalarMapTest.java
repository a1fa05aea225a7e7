/*
 * Marshals two ScalarMaps over the same frozen axes into one stream and unmarshals them in the
 * same order. It then checks they equal the originals and computes value and domain-axis ranges
 * over an array that contains a null.
 */
package nl.ixvodex.util.scalars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import nl.ixvodex.util.FloatRange;
import nl.ixvodex.util.Floats;

public class ScalarMapTest {

	private static Floats axis(final float... values) {
		final Floats res = new Floats(values, Float.NaN);
		res.freeze();
		return res;
	}

	@Test
	public void marshalledMapsReadBackEqualWithRanges() throws Exception {
		final Floats[] axes = {axis(0f, 1f, 2f), axis(10f, 20f)};
		final ScalarMap first = new ScalarMap(axes, Float.NaN);
		// Six values fill the 3 by 2 grid spanned by the two axes.
		first.getValues().putValues(new float[]{1, 2, 3, 4, 5, 6});
		final ScalarMap second = new ScalarMap(axes, Float.NaN);
		second.getValues().putValues(new float[]{-1, 0, 0, 0, 0, 9});

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		first.marshall(out, null);
		// the second map shares the axes of the first, so they are not written again
		second.marshall(out, first);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		final ScalarMap firstRead = ScalarMap.unmarshal(in, null, null, null);
		// The second map is read with firstRead as its reference, mirroring marshall(out, first),
		// so the two reads must keep the write order.
		final ScalarMap secondRead = ScalarMap.unmarshal(in, null, null, firstRead);
		assertEquals(first, firstRead);
		assertEquals(second, secondRead);
		assertTrue(secondRead.domainAxesValuesEquals(new float[][]{{0f, 1f, 2f}, {10f, 20f}}));

		final ScalarMap[] maps = {firstRead, null, secondRead};
		// The null slot is skipped: the range over all three entries runs from -1 (second map) to
		// 9.
		final FloatRange values = ScalarMapUtils.getValueRange(maps, 0, 3);
		assertEquals(-1f, values.getLowerValue(), 0f);
		assertEquals(9f, values.getUpperValue(), 0f);
		assertEquals(20f, ScalarMapUtils.getDomainAxisRange(1, maps, 0, 3).getUpperValue(), 0f);
		// A range covering no entries returns the shared FloatRange.EMPTY instance itself.
		assertSame(FloatRange.EMPTY, ScalarMapUtils.getValueRange(maps, 1, 1));
	}
}
