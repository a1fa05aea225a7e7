/*
 * Describes a profile as an ordered sequence of points, one per cell, with a chainage per point
 * and optional bottom levels, top levels and labels. The constructor validates lengths, nulls, a
 * shared datum and non-decreasing chainages, then keeps the arrays as given and wraps the labels
 * in a UniqueList. binarySearchChainage depends on that order and can start from an earlier search
 * result. Absent levels read as NaN and absent labels as null or -1; polygon, area, grid and
 * marshalling operations throw UnsupportedOperationException.
 */
package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

/**
 * Points along a profile, each with its chainage (distance along the profile, never decreasing)
 * and optionally a bottom and top level and a label. The arrays are kept without copying.
 */
public final class ProfileGeometry implements Geometry {
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(ProfileGeometry.class);

	/**
	 * Non-decreasing and free of NaN, as the constructor checks; binarySearchChainage depends on
	 * it.
	 */
	private final double[] chainages;
	/**
	 * Null when no bottom levels were given; getBottomZ then returns NaN, and tops below behave
	 * the same way.
	 */
	private final double[] bottoms;
	private final double[] tops;
	private final GeoPoint[] points;
	/**
	 * Null when no labels were given, which getLabel and indexOfLabel turn into null and -1.
	 */
	private final UniqueList<String> labels;
	/**
	 * Taken from the first point; every point shares it by identity.
	 */
	private final GeoDatum geoDatum;
	/**
	 * Zero means not yet computed; a hash that really is 0 is recomputed on each call.
	 */
	private int cachedHashCode = 0;

	/**
	 * @param bottoms [can be null] bottom level per point
	 * @param tops    [can be null] top level per point
	 * @param labels  [can be null] label per point
	 */
	public ProfileGeometry(final double[] chainages, final double[] bottoms, final double[] tops, final GeoPoint[] points, final String[] labels) {
		if (chainages == null) throw new IllegalArgumentException("chainages == null");
		if (points == null) throw new IllegalArgumentException("points == null");
		// At least one point is required because the datum is read from points[0].
		if (points.length == 0) throw new IllegalArgumentException("points.length == 0");
		if (ObjectArrayUtils.containsNull(points)) throw new IllegalArgumentException("ObjectArrayUtils.containsNull(points)");
		// chainages is mandatory and matches points one to one; the optional arrays are checked
		// only when present.
		if (chainages.length != points.length) throw new IllegalArgumentException("chainages.length != points.length");
		if (bottoms != null && bottoms.length != points.length) throw new IllegalArgumentException("bottoms.length != points.length");
		if (tops != null && tops.length != points.length) throw new IllegalArgumentException("tops.length != points.length");
		if (labels != null && labels.length != points.length) throw new IllegalArgumentException("labels.length != points.length");
		if (labels != null && ObjectArrayUtils.containsNull(labels)) throw new IllegalArgumentException("labels != null && ObjectArrayUtils.containsNull(labels)");
		// The binary search over chainages needs them in order; the negated test also rejects NaN.
		for (int i = 1; i < chainages.length; i++)
			if (!(chainages[i] >= chainages[i - 1])) throw new IllegalArgumentException("chainages[" + i + "] < chainages[" + (i - 1) + ']');
		// Datums are compared by identity, so distinct but equal datum instances are rejected.
		for (final GeoPoint point : points)
			if (point.getType() != points[0].getType())
				throw new IllegalArgumentException("All points should have the same geo datum");

		// Callers must not change these arrays afterwards: the order check and the cached hash
		// would no longer hold.
		this.chainages = chainages;
		this.bottoms = bottoms;
		this.tops = tops;
		this.points = points;
		// Labels are the only input wrapped in a new container instead of being kept as given.
		this.labels = labels == null ? null : new UniqueList<String>(labels);
		this.geoDatum = points[0].getType();
	}

	/**
	 * Same result as Arrays.binarySearch: the index of the chainage, or -(insertion point) - 1
	 * when absent. hint is the result of a previous search (negative results included) and only
	 * narrows the range searched.
	 */
	public int binarySearchChainage(final double chainage, final int hint) {
		final int n = chainages.length;
		// A negative hint is an earlier miss, -(insertion point) - 1, so it is turned back into
		// its insertion point, then clamped to 0..n. Example: hint -4 becomes 3.
		final int h = Math.max(0, Math.min(n, hint >= 0 ? hint : -hint - 1));
		// A chainage at or past chainages[h] cannot lie before h, so only [h, n) is searched.
		// Example: chainages {0, 10, 20, 30}, searching 25 with hint 1 searches [1, 4) and returns
		// -4; then 30 with hint -4 searches [3, 4) and returns 3.
		if (h < n && chainages[h] <= chainage) return Arrays.binarySearch(chainages, h, n, chainage);
		// For h below n, chainages[h] exceeds the chainage, so a miss here reports an insertion
		// point of at most h; for h equal to n the whole array is searched.
		return Arrays.binarySearch(chainages, 0, h, chainage);
	}

	@Override
	public GeometryType getType() {
		return GeometryType.PROFILE;
	}

	@Override
	public int size() {
		return points.length;
	}

	@Override
	public IndexMap getMask() {
		return null;
	}

	@Override
	public double getChainage(final int index) {
		// Only the array bounds are checked; an invalid index throws
		// ArrayIndexOutOfBoundsException.
		return chainages[index];
	}

	@Override
	public GeoPoint getPoint(final int index) {
		return points[index];
	}

	@Override
	public double getX(final int index) {
		return points[index].getX();
	}

	@Override
	public double getY(final int index) {
		return points[index].getY();
	}

	@Override
	public double getZ(final int index) {
		return points[index].getZ();
	}

	@Override
	public double getBottomZ(final int index) {
		return bottoms == null ? Double.NaN : bottoms[index];
	}

	@Override
	public double getTopZ(final int index) {
		return tops == null ? Double.NaN : tops[index];
	}

	@Override
	public String getLabel(final int index) {
		return labels == null ? null : labels.get(index);
	}

	@Override
	public int indexOfLabel(final String label) {
		return labels == null ? -1 : labels.indexOf(label);
	}

	@Override
	public int indexOfClosestPoint(final GeoPoint geoPoint) {
		// Searches the point positions, not the chainages.
		return GeoPointUtils.findClosest(points, geoPoint);
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	@Override
	public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public GeoMultiPoint getColumnSeparator(final int column, final EditableGeoMultiPoint buffer) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public double getArea(final int index) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public GeoPoint getNorthWest() {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public GeoPoint getSouthEast() {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public double getCellWidth() {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public double getCellHeight() {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public double getColumnWidth(final int colIndex) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public double getRowHeight(final int rowIndex) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public int getRows() {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public int getCols() {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public int indexOfColRow(final int col, final int row) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public double getRow(final double y) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public double getCol(final double x) {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	/**
	 * PROFILE has no unmarshaller, so this geometry cannot be marshalled.
	 */
	@Override
	public void marshal(final DataOutput out) throws IOException {
		throw new UnsupportedOperationException("Not supported for profile geometry");
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final ProfileGeometry that = (ProfileGeometry) o;
		// Comparing the cached hashes first rejects most unequal pairs without walking the arrays.
		if (that.hashCode() != hashCode()) return false;
		// Arrays.equals on double arrays compares bit patterns, so NaN levels at the same index
		// count as equal and two null arrays match.
		return Arrays.equals(chainages, that.chainages)
				&& Arrays.equals(bottoms, that.bottoms)
				&& Arrays.equals(tops, that.tops)
				&& Arrays.equals(points, that.points)
				&& UniqueList.equals(labels, that.labels);
	}

	@Override
	public int hashCode() {
		// 0 means not computed yet
		int h = cachedHashCode;
		if (h != 0) return h;
		// Arrays.hashCode returns 0 for a null array, so absent levels need no special case;
		// labels get an explicit null check instead.
		h = Arrays.hashCode(chainages);
		h = 31 * h + Arrays.hashCode(bottoms);
		h = 31 * h + Arrays.hashCode(tops);
		h = 31 * h + Arrays.hashCode(points);
		h = 31 * h + (labels != null ? labels.hashCode() : 0);
		// Unsynchronised caching; a racing thread at worst recomputes the same value.
		cachedHashCode = h;
		return h;
	}

	@Override
	public long getMemorySize() {
		long res = SHALLOW_MEMORY_SIZE;
		res += MemorySizeUtils.sizeOf(chainages);
		res += MemorySizeUtils.sizeOf(bottoms);
		res += MemorySizeUtils.sizeOf(tops);
		res += MemorySizeUtils.sizeOf(points);
		res += MemorySizeUtils.sizeOf(labels);
		return res;
	}

	@Override
	public String toString() {
		return "profile points=" + points.length + ' ' + geoDatum;
	}
}
