/*
 * Describes a geometry of loose points: cell i is the point (xs[i], ys[i]), with its height taken
 * from zs[i] or, when there is no z array, from one shared constantZ. Lookups by index read the
 * arrays directly. indexOfClosestPoint first converts the query point into this geometry's datum.
 * Grid, polygon, line, area and chainage queries throw UnsupportedOperationException, and so does
 * marshal. Labels, a mask and bottom and top heights are absent. The arrays are held by reference,
 * and the hash code is cached once computed, so callers must not change the arrays after
 * construction.
 */
package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

/**
 * Scattered points, each point being one cell. Coordinates may be NaN (a point without a location
 * keeps its index) and the arrays may be empty. The arrays are kept without copying.
 */
public final class PointsGeometry implements Geometry {
	/**
	 * Computed once when the class loads. getMemorySize adds the arrays to it.
	 */
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(PointsGeometry.class);

	private final GeoDatum geoDatum;
	private final double[] xs;
	private final double[] ys;
	/**
	 * Null when all points have constantZ.
	 */
	private final double[] zs;
	/**
	 * getZ reads this only when zs is null. Through the constructor that takes a z array it is
	 * NaN.
	 */
	private final double constantZ;
	/**
	 * A value of 0 means not computed yet. A hash that really is 0 is simply recomputed on each
	 * call, with the same result.
	 */
	private int cachedHashCode = 0;

	/**
	 * The zs checks can only run after this(...), so the datum, xs and ys are checked first. zs
	 * must have the same length as xs.
	 */
	public PointsGeometry(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double[] zs) {
		this(geoDatum, xs, ys, zs, Double.NaN);
		if (zs == null) throw new IllegalArgumentException("zs == null");
		if (zs.length != xs.length) throw new IllegalArgumentException("zs.length != xs.length");
	}

	/**
	 * No z array is kept here, so every point gets constantZ, which may itself be NaN.
	 */
	public PointsGeometry(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double constantZ) {
		this(geoDatum, xs, ys, null, constantZ);
	}

	/**
	 * These checks are shared by both public constructors. Empty arrays are allowed and give size
	 * 0, and the arrays are stored as given.
	 */
	private PointsGeometry(final GeoDatum geoDatum, final double[] xs, final double[] ys, final double[] zs, final double constantZ) {
		if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
		if (xs == null) throw new IllegalArgumentException("xs == null");
		if (ys == null) throw new IllegalArgumentException("ys == null");
		if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");
		this.geoDatum = geoDatum;
		this.xs = xs;
		this.ys = ys;
		this.zs = zs;
		this.constantZ = constantZ;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.POINTS;
	}

	@Override
	public int size() {
		// ys has the same length, which the constructor enforces.
		return xs.length;
	}

	@Override
	public IndexMap getMask() {
		// With no mask, a Coverage on this geometry must hold exactly size() values.
		return null;
	}

	@Override
	public GeoPoint getPoint(final int index) {
		// With zs null, index 2 gives (xs[2], ys[2], constantZ) in this geometry's datum.
		return geoDatum.createXYZ(xs[index], ys[index], getZ(index));
	}

	@Override
	public double getX(final int index) {
		return xs[index];
	}

	@Override
	public double getY(final int index) {
		return ys[index];
	}

	@Override
	public double getZ(final int index) {
		return zs == null ? constantZ : zs[index];
	}

	@Override
	public double getBottomZ(final int index) {
		// A point has no vertical extent, so this is NaN for any index.
		return Double.NaN;
	}

	@Override
	public double getTopZ(final int index) {
		return Double.NaN;
	}

	@Override
	public String getLabel(final int index) {
		return null;
	}

	@Override
	public int indexOfLabel(final String label) {
		// There are no labels, so this is -1 for any label, null included.
		return -1;
	}

	@Override
	public int indexOfClosestPoint(final GeoPoint geoPoint) {
		// Converting into this datum first makes the query's x and y comparable with the stored
		// arrays.
		final GeoPoint point = GeoPointUtils.ensureGeoDatum(geoPoint, geoDatum);
		return GeoPointUtils.findClosest(geoDatum, xs, ys, point.getX(), point.getY(), Double.POSITIVE_INFINITY);
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint buffer) {
		// Loose points have no cell shape, rows or columns, so this and the following queries
		// throw for any argument.
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public GeoMultiPoint getColumnSeparator(final int column, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getArea(final int index) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getChainage(final int index) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public GeoPoint getNorthWest() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public GeoPoint getSouthEast() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getCellWidth() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getCellHeight() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getColumnWidth(final int colIndex) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getRowHeight(final int rowIndex) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public int getRows() {
		// A caller that handles several geometry types has to check getType() for POINTS before
		// asking for a grid size.
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public int getCols() {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public int indexOfColRow(final int col, final int row) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getRow(final double y) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public double getCol(final double x) {
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	/**
	 * POINTS has no unmarshaller, so this geometry cannot be marshalled.
	 */
	@Override
	public void marshal(final DataOutput out) throws IOException {
		// Coverage.marshall with storeGeometry true reaches this call unless an equal previous
		// coverage lets it write PREVIOUS_GEOMETRY instead.
		throw new UnsupportedOperationException("Not supported for points geometry");
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final PointsGeometry that = (PointsGeometry) o;
		// Equal geometries always have equal hashes, because both are built from the same fields.
		// So comparing the cached hashes rejects most unequal pairs without walking the arrays.
		if (that.hashCode() != hashCode()) return false;
		// Double.compare treats two NaN constantZ values as equal, so two geometries built with a
		// NaN height can compare equal.
		return geoDatum.equals(that.geoDatum)
				&& Arrays.equals(xs, that.xs)
				&& Arrays.equals(ys, that.ys)
				&& Arrays.equals(zs, that.zs)
				&& Double.compare(constantZ, that.constantZ) == 0;
	}

	@Override
	public int hashCode() {
		// 0 means not computed yet
		int h = cachedHashCode;
		if (h != 0) return h;
		h = geoDatum.hashCode();
		h = 31 * h + Arrays.hashCode(xs);
		h = 31 * h + Arrays.hashCode(ys);
		// With zs null only constantZ counts. With zs present, constantZ is NaN and is left out.
		h = 31 * h + (zs == null ? Double.hashCode(constantZ) : Arrays.hashCode(zs));
		cachedHashCode = h;
		return h;
	}

	@Override
	public long getMemorySize() {
		// The datum is not included, only the instance and its three arrays.
		return SHALLOW_MEMORY_SIZE + MemorySizeUtils.sizeOf(xs) + MemorySizeUtils.sizeOf(ys) + MemorySizeUtils.sizeOf(zs);
	}

	@Override
	public String toString() {
		// Three points give "points=3 " followed by the datum's text.
		return "points=" + xs.length + ' ' + geoDatum;
	}
}
