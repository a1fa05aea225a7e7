/*
 * Tests cell queries on regular, rectangular, quadrilateral and non geo-referenced grids: centres,
 * closest cell, area, outline and equality. Marshalling round trips and grid lines are also
 * covered, and PolygonsGeometryTest reuses roundTrip.
 */
package nl.ixvodex.util.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;

import org.junit.Test;

public class RectangularGridGeometryTest {
	private static final GeoDatum RD = GeoDatum.RIJKS_DRIEHOEKSTELSEL;

	/**
	 * Marshals into memory and reads back with the unmarshaller of the geometry's own type, so the
	 * result may be of another class than the input, as the PolygonGeometry that reads back as
	 * POLYGONS shows.
	 */
	static Geometry roundTrip(final Geometry geometry) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		geometry.marshal(new DataOutputStream(bytes));
		return geometry.getType().getUnmarshaller().unmarshal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	/**
	 * Columns 10 and 30 wide, rows 20 and 40 high, north-west corner (0, 100).
	 */
	private static RectangularGridGeometry rectangular() {
		// The given point is the centre of cell 0, and the row heights come before the column
		// widths.
		return new RectangularGridGeometry(RD, RD.createXYZ(5, 90, 0), new double[]{20, 40}, new double[]{10, 30}, null, null, null, null);
	}

	@Test
	public void gridGeometriesAnswerCellQueries() throws Exception {
		// One buffer is passed to every getPolygon call, and each outline is read before the next
		// call.
		final EditableGeoMultiPoint buffer = new EditableGeoMultiPoint(4);
		// 2 rows x 3 cols of 10 x 20, row 0 in the north
		final RegularGridGeometry regular = RegularGridGeometry.create(RD, RD.createXYZ(5, 90, 0), 10, 20, 2, 3);
		// Cell 5 is row 1, column 2: x = 5 + 2 x 10 = 25 and y = 90 - 20 = 70.
		assertEquals(25, regular.getX(5), 0);
		assertEquals(70, regular.getY(5), 0);
		// x = 12 is column 1 and y = 75 is row 1, so the index is 1 x 3 + 1 = 4; x = 45 lies past
		// the east edge at 30, giving -1.
		assertEquals(4, regular.indexOfClosestPoint(RD.createXYZ(12, 75, 0)));
		assertEquals(-1, regular.indexOfClosestPoint(RD.createXYZ(45, 75, 0)));
		assertEquals(200, regular.getArea(0), 0);
		final GeoMultiPoint outline = regular.getPolygon(5, buffer);
		assertEquals(20, outline.getMinX(), 0);
		assertEquals(60, outline.getMinY(), 0);
		assertEquals(0, regular.getNorthWest().getX(), 0);
		assertEquals(regular, roundTrip(regular));

		final RectangularGridGeometry rectangular = rectangular();
		// Cell 3 is row 1, column 1: x = 10 + 30 / 2 = 25 and y = 80 - 40 / 2 = 60.
		assertEquals(25, rectangular.getX(3), 0);
		assertEquals(60, rectangular.getY(3), 0);
		assertEquals(3, rectangular.indexOfClosestPoint(RD.createXYZ(30, 50, 0)));
		// 30 wide by 40 high gives 1200, and the cell's south edge lies at 100 - 20 - 40 = 40.
		assertEquals(1200, rectangular.getArea(3), 0);
		assertEquals(40, rectangular.getPolygon(3, buffer).getMinY(), 0);

		// 3 x 3 in degrees with a dry cell 1; outlines are the means of neighbouring centres
		final QuadrilateralGridGeometry quadrilateral = new QuadrilateralGridGeometry(3, 3, GeoDatum.WGS_1984,
				new double[]{0, Double.NaN, 20, 0, 10, 20, 0, 10, 20}, new double[]{20, Double.NaN, 20, 10, 10, 10, 0, 0, 0});
		// Nine cells less the dry one leave 8 in the mask.
		assertEquals(8, quadrilateral.getMask().size());
		assertTrue(Double.isNaN(quadrilateral.getX(1)));
		assertTrue(quadrilateral.getPolygon(1, buffer).isEmpty());
		final GeoMultiPoint cell = quadrilateral.getPolygon(4, buffer);
		// Cell 4 has its centre at (10, 10) with neighbours 10 apart, so its outline runs from 5
		// to 15.
		assertEquals(5, cell.getMinX(), 1e-4);
		assertEquals(15, cell.getMaxY(), 1e-4);
		assertEquals(4, quadrilateral.indexOfClosestPoint(GeoDatum.WGS_1984.createXYZ(11, 9, 0)));

		final NonGeoReferencedGridGeometry nonGeoReferenced = NonGeoReferencedGridGeometry.create(2, 3);
		// Column 2 of row 1 in a grid of 3 columns is 1 x 3 + 2 = 5.
		assertEquals(5, nonGeoReferenced.indexOfColRow(2, 1));
		// Unmarshalling returns the same instance, not only an equal one.
		assertSame(nonGeoReferenced, roundTrip(nonGeoReferenced));
	}

	@Test
	public void cellZeroTakesItsElevationAndEveryRowHeightCountsForEquality() {
		final RectangularGridGeometry withElevations = new RectangularGridGeometry(RD, RD.createXYZ(5, 90, 0), new double[]{20, 40}, new double[]{10, 30}, new double[]{1, 2, 3, 4}, null, null, null);
		// Elevations are given per cell, and cell 0 takes the first one.
		assertEquals(1, withElevations.getPoint(0).getZ(), 0);
		// Only the second row height differs, yet the grids are unequal.
		assertNotEquals(rectangular(), new RectangularGridGeometry(RD, RD.createXYZ(5, 90, 0), new double[]{20, 50}, new double[]{10, 30}, null, null, null, null));
	}

	@Test
	public void gridLinesIncludeTheOuterEdges() {
		final GeoMultiPoints lines = GeometryUtils.getGridLines(rectangular(), RD);
		// 3 column separators, then 3 row separators
		assertEquals(6, lines.size());
		// Index 2 is the east edge at x = 10 + 30 = 40; index 5 is the south edge at y = 40,
		// running to x = 40.
		assertEquals(40, lines.get(2).getMinX(), 0);
		assertEquals(40, lines.get(5).getMinY(), 0);
		assertEquals(40, lines.get(5).getMaxX(), 0);
	}
}
