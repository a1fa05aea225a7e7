/*
 * Adapts one polygon to the Geometry interface as a geometry with a single cell. The constructor
 * closes the ring and computes the centroid once, using the package-level helpers of
 * PolygonsGeometry, and the polygon, area, point, coordinate and label accessors check the index
 * before reading those two fields. Grid, line and chainage queries throw
 * UnsupportedOperationException, levels are NaN, labels absent and the mask null. Marshalling goes
 * through a one-element PolygonsGeometry, so both classes share one binary layout.
 */
package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

/**
 * A single polygon exposed as a geometry with exactly one cell; index 0 is the only valid index.
 * The cell location is the centroid of the largest part.
 */
public final class PolygonGeometry implements Geometry {
	/**
	 * Shallow size of one instance, computed once for the class; getMemorySize adds the polygon
	 * and the centroid to it.
	 */
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(PolygonGeometry.class);

	/**
	 * Already closed by the constructor, so getPolygon hands it out as is.
	 */
	private final GeoMultiPoint polygon;
	/**
	 * Computed once from the closed polygon and shared by getPoint, the coordinate getters and
	 * marshal.
	 */
	private final GeoPoint centroid;

	public PolygonGeometry(final GeoMultiPoint polygon) {
		if (polygon == null) throw new IllegalArgumentException("polygon == null");
		// Closing comes first so the centroid and the area are taken from the stored ring; an
		// already closed, empty or multi-part polygon is kept as the same instance.
		this.polygon = PolygonsGeometry.close(polygon);
		this.centroid = PolygonsGeometry.getCentroid(this.polygon);
	}

	/**
	 * The cell accessors call this, so any index but 0, negative ones included, fails with
	 * IllegalArgumentException.
	 */
	private static void checkIndex(final int index) {
		if (index != 0) throw new IllegalArgumentException("index != 0");
	}

	@Override
	public GeometryType getType() {
		return GeometryType.POLYGON;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public IndexMap getMask() {
		return null;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return polygon.getGeoDatum();
	}

	/**
	 * Returns the stored, closed polygon; the buffer is not used.
	 */
	@Override
	public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint buffer) {
		checkIndex(index);
		return polygon;
	}

	@Override
	public double getArea(final int index) {
		checkIndex(index);
		return GeoPointUtils.getArea(polygon);
	}

	@Override
	public GeoPoint getPoint(final int index) {
		checkIndex(index);
		return centroid;
	}

	@Override
	public double getX(final int index) {
		checkIndex(index);
		return centroid.getX();
	}

	@Override
	public double getY(final int index) {
		checkIndex(index);
		return centroid.getY();
	}

	@Override
	public double getZ(final int index) {
		checkIndex(index);
		return centroid.getZ();
	}

	@Override
	public double getBottomZ(final int index) {
		// No levels are stored, so this and getTopZ return NaN for any index without checking it.
		return Double.NaN;
	}

	@Override
	public double getTopZ(final int index) {
		return Double.NaN;
	}

	@Override
	public String getLabel(final int index) {
		checkIndex(index);
		return null;
	}

	@Override
	public int indexOfLabel(final String label) {
		return -1;
	}

	@Override
	public int indexOfClosestPoint(final GeoPoint geoPoint) {
		// With one cell, every position maps to index 0, however far from the polygon it lies and
		// whatever its datum.
		return 0;
	}

	/**
	 * Written in the PolygonsGeometry format, which is what the "polygon" type reads back.
	 */
	@Override
	public void marshal(final DataOutput out) throws IOException {
		// Passing the stored centroid keeps the PolygonsGeometry constructor from recomputing it,
		// and the already closed polygon passes through close unchanged.
		new PolygonsGeometry(new GeoMultiPoint[]{polygon}, new GeoPoint[]{centroid}).marshal(out);
	}

	@Override
	public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public GeoMultiPoint getColumnSeparator(final int column, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public double getChainage(final int index) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public GeoPoint getNorthWest() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public GeoPoint getSouthEast() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public double getCellWidth() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public double getCellHeight() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public double getColumnWidth(final int colIndex) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public double getRowHeight(final int rowIndex) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public int getRows() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public int getCols() {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public int indexOfColRow(final int col, final int row) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public double getRow(final double y) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	@Override
	public double getCol(final double x) {
		throw new UnsupportedOperationException("Not supported for single polygon geometry");
	}

	/**
	 * By polygon only; the centroid is derived from it.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return polygon.equals(((PolygonGeometry) o).polygon);
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only the polygon.
		return polygon.hashCode();
	}

	@Override
	public long getMemorySize() {
		return SHALLOW_MEMORY_SIZE + MemorySizeUtils.sizeOf(polygon) + MemorySizeUtils.sizeOf(centroid);
	}

	@Override
	public String toString() {
		return "polygon=" + polygon;
	}
}
