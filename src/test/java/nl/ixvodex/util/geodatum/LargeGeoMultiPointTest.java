/*
 * Checks multi-part shapes in several ways. It covers hole detection, point-in-shape tests, area
 * and centroid, and conversion between datums through GeoMultiPoints and back. It also covers
 * dropping points that have no place in the target datum while the heights stay in line, and
 * containment across the 180 degree line. The shared builder yields a two-part square with a hole
 * in RD coordinates.
 */
package nl.ixvodex.util.geodatum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LargeGeoMultiPointTest {

	/** A 100 m square in RD, clockwise, with a counter-clockwise 20 m square hole in its middle. */
	static GeoMultiPoint squareWithHole() {
		final EditableGeoMultiPoint editable = new EditableGeoMultiPoint(4);
		editable.setGeoDatum(GeoDatum.RIJKS_DRIEHOEKSTELSEL);
		// Each ring is given as x, y pairs in metres, offset from 155000, 463000, and repeats its
		// first point at the end. That gives 5 points per ring and 10 in all.
		final double[][] rings = {{0, 0, 0, 100, 100, 100, 100, 0, 0, 0}, {40, 40, 60, 40, 60, 60, 40, 60, 40, 40}};
		for (final double[] ring : rings) {
			// A new part starts before each ring but the first, which gives the two parts asserted
			// below.
			if (!editable.isEmpty()) editable.startNewPart();
			for (int i = 0; i < ring.length; i += 2) editable.addPoint(155000 + ring[i], 463000 + ring[i + 1], Double.NaN);
		}
		return editable.toImmutable();
	}

	@Test
	public void shapesWithHolesConvertAndMeasure() {
		final GeoMultiPoint rd = squareWithHole();
		assertEquals(2, rd.getPartCount());
		final int size = rd.size();
		// Marks which parts are holes. isHole is queried only after this call, with buffers for
		// the point count and two part entries.
		rd.validateHoles(new byte[0], new double[size], new double[size], new int[2]);
		assertFalse(rd.isHole(0));
		assertTrue(rd.isHole(1));
		final LargeGeoMultiPoint large = (LargeGeoMultiPoint) rd;
		assertTrue(large.contains(155010, 463010));
		// 155050, 463050 lies in the hole and 155110, 463010 lies east of the square, so neither
		// is contained.
		assertFalse(large.contains(155050, 463050));
		assertFalse(large.contains(155110, 463010));
		// The area is the outer square minus the hole: 10000 - 400 = 9600 m².
		assertEquals(100 * 100 - 20 * 20, GeoPointUtils.getArea(rd), 1E-6);

		final double[] xs = new double[size];
		final double[] ys = new double[size];
		rd.readXYs(xs, ys, new byte[0]);
		// The square and its hole share the same middle, so the centroid lies 50 m in from each
		// side.
		final GeoPoint centroid = GeoPointUtils.getCentroid(xs, ys, 0, 5, 0, GeoDatum.RIJKS_DRIEHOEKSTELSEL);
		assertEquals(155050, centroid.getX(), 1E-6);
		assertEquals(463050, centroid.getY(), 1E-6);

		// to WGS 1984 and back, through a set of shapes held in one datum
		final GeoMultiPoints wgs = new GeoMultiPoints(GeoDatum.WGS_1984, new GeoMultiPoint[]{rd, EmptyGeoMultiPoint.getInstance(GeoDatum.RIJKS_DRIEHOEKSTELSEL)});
		final GeoMultiPoint square = wgs.get(0);
		assertEquals(GeoDatum.WGS_1984, square.getGeoDatum());
		// The first edge runs 100 m north. In WGS 1984, getY gives the latitude and getX the
		// longitude.
		assertEquals(100, GeoPointUtils.distanceMeters(square.getY(0), square.getX(0), square.getY(1), square.getX(1)), 0.5);
		assertTrue(wgs.getMinX() > 5.38 && wgs.getMaxX() < 5.39 && wgs.getMinY() > 52.15 && wgs.getMaxY() < 52.16);
		// removeEmpty drops the empty shape and leaves only the square.
		assertEquals(1, wgs.removeEmpty().size());

		final GeoMultiPoint back = wgs.convert(GeoDatum.RIJKS_DRIEHOEKSTELSEL).get(0);
		final double[] backXs = new double[size];
		final double[] backYs = new double[size];
		back.readXYs(backXs, backYs, new byte[0]);
		// Back in RD, every point must lie within 5 cm of where it started.
		assertArrayEquals(xs, backXs, 0.05);
		assertArrayEquals(ys, backYs, 0.05);
		assertEquals(2, back.getPartCount());
	}

	@Test
	public void convertDropsPointsWithoutAPlaceAndKeepsTheirHeightsInLine() {
		// Seen from above longitude 0, the point at 120E lies beyond the disk. It is dropped, and
		// the heights 1, 2 and 4 of the kept points stay with their points.
		final LargeGeoMultiPoint wgs = new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{0, 10, 120, 20}, new double[]{0, 10, 10, 20}, new double[]{1, 2, 3, 4});
		final GeoMultiPoint view = wgs.convert(GeoDatum.getGeostationarySatelliteView(0));
		assertEquals(3, view.size());
		final double[] heights = new double[3];
		view.readHeights(heights, new byte[0]);
		assertArrayEquals(new double[]{1, 2, 4}, heights, 0);

		// a satellite view beyond the earth's disk has no latitude and longitude, so no grid position either
		final GeoMultiPoint osgb = new LargeGeoMultiPoint(view.getGeoDatum(), new double[]{0, 0, 9}, new double[]{7, 7.5, 9}, Double.NaN)
				.convert(GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936);
		// One of the three view coordinates has no place, which leaves two grid points.
		assertEquals(2, osgb.size());
	}

	@Test
	public void containsANegativeLongitudeInsideABoxAcrossThe180DegreeLine() {
		// a grid cell from 170 to 190 degrees east
		final LargeGeoMultiPoint cell = new LargeGeoMultiPoint(GeoDatum.WGS_1984, new double[]{170, 190, 190, 170}, new double[]{0, 0, 10, 10}, Double.NaN);
		assertTrue(cell.contains(185, 5));
		assertTrue(cell.contains(-175, 5));
		assertFalse(cell.contains(-165, 5));
	}
}
