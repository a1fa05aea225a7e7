/*
 * Holds a set of polygons as the cells of a geometry, each paired with a centroid that serves as
 * the cell's point and its X, Y and Z. The constructor validates the arrays, stores a closed
 * version of each polygon through close, and either keeps the given centroids or derives them with
 * getCentroid; PolygonGeometry uses close and getCentroid as well. marshal and the DataInput
 * constructor share one tagged, versioned binary layout: polygons with their datum first, then
 * centroids with theirs. Grid, line and chainage queries throw UnsupportedOperationException, and
 * the hash code is computed lazily and cached.
 */
package nl.ixvodex.util.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

/**
 * One or more polygons, each polygon being one cell, with a centroid per polygon as the cell
 * location. Single-part polygons are stored closed. Without given centroids, the centroid of the
 * largest part of each polygon is used.
 */
public final class PolygonsGeometry implements Geometry {
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(PolygonsGeometry.class);

	/**
	 * An array owned by this object and filled by the constructor, so later changes to the
	 * caller's array are not seen here.
	 */
	private final GeoMultiPoint[] polygons;
	/**
	 * Either the caller's array as given or one computed per polygon; entry i is the centroid of
	 * polygons[i].
	 */
	private final GeoPoint[] centroids;
	/**
	 * Taken from the first centroid; for computed centroids that is the datum of the polygons.
	 */
	private final GeoDatum geoDatum;
	/**
	 * Zero means not yet computed; a hash that really is 0 is just recomputed on each call.
	 */
	private int cachedHashCode = 0;

	/**
	 * polygons must be non-empty and free of nulls, all in one datum. centroids may be null; when
	 * given they must match polygons in length and share one datum, which is then the datum of
	 * this geometry.
	 */
	public PolygonsGeometry(final GeoMultiPoint[] polygons, final GeoPoint[] centroids) {
		if (polygons == null) throw new IllegalArgumentException("polygons == null");
		if (polygons.length == 0) throw new IllegalArgumentException("polygons.length == 0");
		if (ObjectArrayUtils.containsNull(polygons)) throw new IllegalArgumentException("ObjectArrayUtils.containsNull(polygons)");
		if (centroids != null && centroids.length != polygons.length) throw new IllegalArgumentException("centroids.length != polygons.length");
		if (centroids != null && ObjectArrayUtils.containsNull(centroids)) throw new IllegalArgumentException("ObjectArrayUtils.containsNull(centroids)");
		// Datums are compared by identity, so distinct datum instances fail even when equals would
		// accept them.
		for (final GeoMultiPoint polygon : polygons)
			if (polygon.getGeoDatum() != polygons[0].getGeoDatum())
				throw new IllegalArgumentException("All polygons should have the same geo datum");
		// Centroids are compared only with the first centroid; their shared datum is what
		// getGeoDatum reports.
		if (centroids != null)
			for (final GeoPoint centroid : centroids)
				if (centroid.getType() != centroids[0].getType())
					throw new IllegalArgumentException("All centroids should have the same geo datum");

		this.polygons = new GeoMultiPoint[polygons.length];
		for (int i = 0; i < polygons.length; i++) this.polygons[i] = close(polygons[i]);
		if (centroids == null) {
			this.centroids = new GeoPoint[polygons.length];
			// Uses the closed polygons, so each centroid is taken from the stored ring.
			for (int i = 0; i < polygons.length; i++) this.centroids[i] = getCentroid(this.polygons[i]);
		} else {
			this.centroids = centroids;
		}
		this.geoDatum = this.centroids[0].getType();
	}

	/**
	 * Reads what marshal writes; bound as the unmarshaller of the "polygons" and "polygon" types.
	 */
	public PolygonsGeometry(final DataInput in) throws IOException {
		// Java evaluates arguments left to right, so the polygon section is read before the
		// centroid section, in the order marshal writes them.
		this(unmarshalPolygons(in), unmarshalCentroids(in));
	}

	private static GeoMultiPoint[] unmarshalPolygons(final DataInput in) throws IOException {
		final String check = in.readUTF();
		// Tag and version are the two UTF strings marshal writes first; anything else ends the
		// read with an IOException.
		if (!check.equals("PG")) throw new IOException("Illegal format; PG tag missing;" + check);
		final String version = in.readUTF();
		if (!version.equals("1.0")) throw new IOException("Illegal format; Unknown version format;" + version);
		final GeoDatum geoDatum = GeoDatum.unmarshall(in);
		final int count = in.readInt();
		// The constructor also demands at least one polygon, but failing here reports the problem
		// as an IOException.
		if (count < 1) throw new IOException("Illegal format; polygon count " + count);
		final GeoMultiPoint[] res = new GeoMultiPoint[count];
		// Every polygon is decoded in the single datum read above.
		for (int i = 0; i < count; i++) res[i] = LinesGeometry.unmarshalMultiPoint(in, geoDatum);
		return res;
	}

	private static GeoPoint[] unmarshalCentroids(final DataInput in) throws IOException {
		final GeoDatum geoDatum = GeoDatum.unmarshall(in);
		// This count is not checked here; the constructor rejects it when it differs from the
		// polygon count.
		final int count = in.readInt();
		final GeoPoint[] res = new GeoPoint[count];
		// Arguments are evaluated left to right, so the three reads take X, Y and Z in the order
		// marshal wrote them.
		for (int i = 0; i < count; i++) res[i] = geoDatum.createXYZ(in.readDouble(), in.readDouble(), in.readDouble());
		return res;
	}

	@Override
	public void marshal(final DataOutput out) throws IOException {
		out.writeUTF("PG");
		out.writeUTF("1.0");
		// The polygon datum and the centroid datum are written separately, so each section is read
		// back in its own datum.
		polygons[0].getGeoDatum().marshall(out);
		out.writeInt(polygons.length);
		for (final GeoMultiPoint polygon : polygons) LinesGeometry.marshallMultiPoint(out, polygon);
		geoDatum.marshall(out);
		out.writeInt(centroids.length);
		for (final GeoPoint centroid : centroids) {
			out.writeDouble(centroid.getX());
			out.writeDouble(centroid.getY());
			out.writeDouble(centroid.getZ());
		}
	}

	/**
	 * Returns the polygon with its ring closed, the last point equal to the first. Empty and
	 * multi-part polygons are returned as given.
	 */
	static GeoMultiPoint close(final GeoMultiPoint polygon) {
		final int size = polygon.size();
		if (size == 0 || polygon.getPartCount() > 1) return polygon;
		final double[] xs = new double[size];
		final double[] ys = new double[size];
		// One scratch buffer of the polygon's minimum size serves every read from the polygon.
		final byte[] buffer = new byte[polygon.getMinByteBufferSize()];
		polygon.readXYs(xs, ys, buffer);
		// Exact double comparison: any difference between first and last point leads to a copy
		// with a closing point. Example: a square (0,0), (1,0), (1,1), (0,1) has 4 points and
		// comes back with 5, the last equal to (0,0).
		if (xs[0] == xs[size - 1] && ys[0] == ys[size - 1]) return polygon;
		final double[] heights = new double[size];
		// Heights are read only when a copy is made, so they carry over into the closed ring.
		polygon.readHeights(heights, buffer);
		// Capacity size + 1 leaves room for the closing point.
		final EditableGeoMultiPoint res = new EditableGeoMultiPoint(size + 1);
		res.setGeoDatum(polygon.getGeoDatum());
		for (int i = 0; i < size; i++) res.addPoint(xs[i], ys[i], heights[i]);
		res.closePolygon();
		return res.toImmutable();
	}

	/**
	 * Centroid of the largest part, at height 0. An empty polygon gives a point without
	 * coordinates.
	 */
	static GeoPoint getCentroid(final GeoMultiPoint polygon) {
		final GeoDatum geoDatum = polygon.getGeoDatum();
		final int size = polygon.size();
		if (size == 0) return geoDatum.createXYZ(Double.NaN, Double.NaN, Double.NaN);
		final double[] xs = new double[size];
		final double[] ys = new double[size];
		final byte[] buffer = new byte[polygon.getMinByteBufferSize()];
		polygon.readXYs(xs, ys, buffer);
		final int partCount = polygon.getPartCount();
		final int[] partOffsets = new int[partCount];
		polygon.readPartOffSets(partOffsets, buffer);
		final int part = GeoPointUtils.getLargestPart(partOffsets, partCount, xs, ys, size);
		// The part ends at the next part's offset, or at size for the last part. Example: offsets
		// {0, 5} with 9 points and part 1 largest gives start 5 and end 9, so 4 points are passed.
		final int end = part == partCount - 1 ? size : partOffsets[part + 1];
		return GeoPointUtils.getCentroid(xs, ys, partOffsets[part], end - partOffsets[part], 0, geoDatum);
	}

	@Override
	public GeometryType getType() {
		return GeometryType.POLYGONS;
	}

	@Override
	public int size() {
		return polygons.length;
	}

	@Override
	public IndexMap getMask() {
		return null;
	}

	/**
	 * Returns the stored, closed polygon; the buffer is not used.
	 */
	@Override
	public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint buffer) {
		// An index outside 0..size() - 1 throws ArrayIndexOutOfBoundsException, as in getArea,
		// getPoint and the coordinate getters.
		return polygons[index];
	}

	/**
	 * Area of the polygon minus its holes, in the squared units of the polygon datum.
	 */
	@Override
	public double getArea(final int index) {
		return GeoPointUtils.getArea(polygons[index]);
	}

	@Override
	public GeoPoint getPoint(final int index) {
		return centroids[index];
	}

	@Override
	public double getX(final int index) {
		return centroids[index].getX();
	}

	@Override
	public double getY(final int index) {
		return centroids[index].getY();
	}

	@Override
	public double getZ(final int index) {
		return centroids[index].getZ();
	}

	@Override
	public double getBottomZ(final int index) {
		// No levels are stored; this and getTopZ return NaN for any index, which is not checked.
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
		// Polygons carry no labels, so a label lookup never finds a cell.
		return -1;
	}

	/**
	 * Searches the centroids, not the polygon outlines.
	 */
	@Override
	public int indexOfClosestPoint(final GeoPoint geoPoint) {
		return GeoPointUtils.findClosest(centroids, geoPoint);
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public GeoMultiPoint getColumnSeparator(final int column, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public double getChainage(final int index) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public GeoPoint getNorthWest() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public GeoPoint getSouthEast() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public double getCellWidth() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public double getCellHeight() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public double getColumnWidth(final int colIndex) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public double getRowHeight(final int rowIndex) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public int getRows() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public int getCols() {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public int indexOfColRow(final int col, final int row) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public double getRow(final double y) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public double getCol(final double x) {
		throw new UnsupportedOperationException("Not supported for polygons geometry");
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final PolygonsGeometry that = (PolygonsGeometry) o;
		// Comparing the cached hashes first rejects most unequal pairs without walking the arrays.
		if (that.hashCode() != hashCode()) return false;
		// Element-wise through each element's equals, so geometries built from equal but distinct
		// polygon and centroid objects compare equal.
		return Arrays.equals(polygons, that.polygons) && Arrays.equals(centroids, that.centroids);
	}

	@Override
	public int hashCode() {
		// 0 means not computed yet
		int h = cachedHashCode;
		if (h != 0) return h;
		// Polygons are weighted by 31 before the centroids are added, so the two arrays do not
		// contribute symmetrically.
		h = 31 * Arrays.hashCode(polygons) + Arrays.hashCode(centroids);
		// Unsynchronised caching; a racing thread at worst recomputes the same value.
		cachedHashCode = h;
		return h;
	}

	@Override
	public long getMemorySize() {
		return SHALLOW_MEMORY_SIZE + MemorySizeUtils.sizeOf(polygons) + MemorySizeUtils.sizeOf(centroids);
	}

	@Override
	public String toString() {
		return "polygons=" + polygons.length + ' ' + geoDatum;
	}
}
