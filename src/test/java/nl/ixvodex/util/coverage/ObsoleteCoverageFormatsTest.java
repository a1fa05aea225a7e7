/*
 * Writes version 1.0 grid coverage and longitudinal profile records by hand with DataOutputStream
 * and checks that Coverage.unmarshal still reads them. The records are read in the order they were
 * written. A record without its own geometry or pair count needs the previously read coverage
 * passed in, and profiles also need the label geometry.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import nl.ixvodex.util.Floats;
import nl.ixvodex.util.geodatum.GeoDatum;

import org.junit.Test;

public class ObsoleteCoverageFormatsTest {
	private static final float NaN = Float.NaN;

	@Test
	public void version1RecordsAreReadBack() throws Exception {
		final GeoDatum rd = GeoDatum.RIJKS_DRIEHOEKSTELSEL;
		final RegularGridGeometry grid = RegularGridGeometry.create(rd, rd.createXYZ(5, 5, 0), 10, 10, 1, 3);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// grid coverage 1.0: geometry flag byte, geometry, then the values without missings status
		out.writeUTF("GC");
		out.writeUTF("1.0");
		// Flag 1 means a geometry follows, named by its type and then marshalled.
		out.writeByte(1);
		out.writeUTF("regular");
		grid.marshal(out);
		new Floats(new float[]{1, NaN, 2.5f}, 0.5f).marshall(out, false);
		// a second one without geometry takes that of the first
		out.writeUTF("GC");
		out.writeUTF("1.0");
		// Flag 0 means no geometry follows.
		out.writeByte(0);
		new Floats(new float[]{4, 5, 6}, NaN).marshall(out, false);
		// longitudinal profile 1.0: label and value pairs, the pair count only in the first record
		out.writeUTF("LP");
		out.writeUTF("1.0");
		// The first profile writes 1 and then the pair count 2; the second profile writes 0 and no
		// count.
		out.writeInt(1);
		out.writeInt(2);
		out.writeUTF("b");
		out.writeFloat(7);
		// A label that is absent from the label geometry is expected to be ignored.
		out.writeUTF("unknown");
		out.writeFloat(8);
		out.writeUTF("LP");
		out.writeUTF("1.0");
		out.writeInt(0);
		out.writeUTF("c");
		out.writeFloat(9);
		out.writeUTF("a");
		out.writeFloat(1);

		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		final Coverage first = Coverage.unmarshal(in, null, null, null, null);
		assertEquals(grid, first.getGeometry());
		assertArrayEquals(new float[]{1, NaN, 2.5f}, CoverageTest.values(first), 0f);
		final Coverage second = Coverage.unmarshal(in, null, null, first, null);
		assertSame(first.getGeometry(), second.getGeometry());
		assertArrayEquals(new float[]{4, 5, 6}, CoverageTest.values(second), 0f);

		final Geometry labels = NonGeoReferencedGridGeometry.create(1, 3, new String[]{"a", "b", "c"});
		// Labels a and c get no pair, so they read as NaN, while b takes 7.
		final Coverage profile = Coverage.unmarshal(in, null, null, null, labels);
		assertArrayEquals(new float[]{NaN, 7, NaN}, CoverageTest.values(profile), 0f);
		// The second profile reuses the count of the first, so both pairs, c = 9 and a = 1, are
		// read.
		assertArrayEquals(new float[]{1, NaN, 9}, CoverageTest.values(Coverage.unmarshal(in, null, null, profile, labels)), 0f);
	}
}
