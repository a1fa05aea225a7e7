/*
 * Checks that compressing shapes to a fixed precision keeps every point within that precision, and
 * that lower-detail versions keep the first and last points of a ring or a line. Each test builds
 * a full-precision shape, compresses it, then reduces it or looks it up at a coarser resolution.
 * All points are read back through the read helper.
 */
package nl.ixvodex.util.geodatum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompressedGeoMultiPointTest {

	/**
	 * Reads every x and y of a shape into two arrays of its size. The byte buffer is sized by the
	 * shape's own minimum, so a compressed shape can be expanded into it.
	 */
	private static double[][] read(final GeoMultiPoint points) {
		final double[][] res = new double[2][points.size()];
		points.readXYs(res[0], res[1], new byte[points.getMinByteBufferSize()]);
		return res;
	}

	@Test
	public void compressedRingStaysClosedAtReducedDetail() {
		// a closed ring of 401 points, 1 km around the centre of the RD grid
		final int n = 400;
		final double[] xs = new double[n + 1];
		final double[] ys = new double[n + 1];
		for (int i = 0; i <= n; i++) {
			xs[i] = 155000 + 1000 * Math.cos(2 * Math.PI * i / n);
			ys[i] = 463000 + 1000 * Math.sin(2 * Math.PI * i / n);
		}
		final GeoMultiPoints full = new GeoMultiPoints(GeoDatum.RIJKS_DRIEHOEKSTELSEL, new GeoMultiPoint[]{new LargeGeoMultiPoint(GeoDatum.RIJKS_DRIEHOEKSTELSEL, xs, ys, Double.NaN)});
		// With a precision of 0.01, each point read back must lie within 0.01 of its input, as the
		// next asserts check.
		final GeoMultiPoints compressed = full.compress(0.01);
		final CompressedGeoMultiPoint ring = (CompressedGeoMultiPoint) compressed.get(0);
		final double[][] expanded = read(ring);
		assertArrayEquals(xs, expanded[0], 0.01);
		assertArrayEquals(ys, expanded[1], 0.01);

		// Prepares the coarser versions that get returns below when it is given a nonzero
		// resolution.
		compressed.calculateQuarterSizeResolutions();
		final double[] xsBuffer = new double[n + 1];
		final double[] ysBuffer = new double[n + 1];
		final byte[] buffer = new byte[ring.getMinByteBufferSize()];
		// Resolution 0 must give back the very same compressed ring object, not a new one.
		assertTrue(compressed.get(0, 0, xsBuffer, ysBuffer, new int[1], buffer, new byte[10000]) == ring);
		// At resolution 1000 on a ring of radius 1000 m, fewer than 200 points but more than 4
		// must remain.
		final GeoMultiPoint reduced = compressed.get(0, 1000, xsBuffer, ysBuffer, new int[1], buffer, new byte[10000]);
		assertTrue(reduced.size() < n / 2 && reduced.size() > 4);
		final double[][] points = read(reduced);
		final int last = reduced.size() - 1;
		// A tolerance of zero means the reduced ring must still close exactly on its first point.
		assertEquals(points[0][0], points[0][last], 0);
		assertEquals(points[1][0], points[1][last], 0);
	}

	@Test
	public void reducedLineKeepsItsEndPoints() {
		final double[] xs = {0, 10, 20, 30, 45};
		final LargeGeoMultiPoint line = new LargeGeoMultiPoint(GeoDatum.RIJKS_DRIEHOEKSTELSEL, xs, xs.clone(), Double.NaN);
		final CompressedGeoMultiPoint compressed = line.getCompressed(0.01);
		// The gaps between points are 10, 10, 10 and 15, so a reduction size of 15 merges the
		// inner points.
		final CompressedGeoMultiPoint reduced = compressed.reduceSize(15, new double[5], new double[5], new int[1], new byte[40], new byte[1000]);
		final double[][] points = read(reduced);
		// 10 lies within 15 of the first point, which stays; 30 lies within 15 of 20 and takes its place
		assertArrayEquals(new double[]{0, 30, 45}, points[0], 1E-9);
		assertArrayEquals(new double[]{0, 30, 45}, points[1], 1E-9);
	}
}
