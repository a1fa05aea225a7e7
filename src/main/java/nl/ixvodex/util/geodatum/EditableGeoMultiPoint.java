/*
 * Builds a mutable set of points split into consecutive parts, with x/y coordinates, optional
 * heights and a running bounding box, and reads it back through the GeoMultiPoint interface.
 * Callers set the datum first, then either add points with addPoint (calling startNewPart between
 * parts) or replace everything with setQuadrilateral. toImmutable copies the used prefix into a
 * LargeGeoMultiPoint, or returns the shared empty instance when there are no points. Heights stay
 * as one constantHeight while every added value matches, and spill into the heights array once a
 * differing or NaN value arrives. Hole flags are computed lazily by validateHoles, which must run
 * before isHole, containsHoles or contains on more than one part; addPoint and setQuadrilateral
 * discard them.
 */
package nl.ixvodex.util.geodatum;

import java.util.Arrays;

import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;

public final class EditableGeoMultiPoint implements GeoMultiPoint {
	/**
	 * Base value of getMemorySize; the arrays are added on top.
	 */
	public static final long SHALLOW_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(EditableGeoMultiPoint.class);

	/**
	 * Offsets {0} for the single-part case, shared between instances; startNewPart grows the array
	 * before writing index partCount, so this one is only read.
	 */
	private static final int[] ONE_PART_OFFSETS = new int[1];

	//invariant: xs.length == ys.length == heights.length
	private GeoDatum geoDatum = null;
	/**
	 * Both flags can be true at once when some points have a height and others carry NaN.
	 */
	private boolean anyHeightAvailable = false;
	private boolean anyHeightMissing = false;
	/**
	 * size counts used slots; capacity is the allocated length of xs and ys (and of heights once
	 * allocated).
	 */
	private int size = 0;
	private int capacity = 0;
	private double[] xs;
	private double[] ys;
	/**
	 * Stays null until a NaN or differing height forces per-point storage.
	 */
	private double[] heights = null;
	/**
	 * A non-NaN value means every point has this height and heights is not read; NaN means
	 * heights[0..size) holds the per-point values.
	 */
	private double constantHeight = Double.NaN;

	//partOffsets example: for one outer and two chamber:
	//partOffsets[0] = 0
	//partOffsets[1] = 4
	//partOffsets[2] = 8
	private int[] partOffsets = ONE_PART_OFFSETS; //monotonically ascending, partOffsets[partCount - 1] <= size
	/**
	 * Starts at 1 even with no points; getPartCount reports 0 while size is 0.
	 */
	private int partCount = 1;

	// note: although redundant with xs and ys, maintaining these improves performance
	private double minX = Double.NaN;
	private double minY = Double.NaN;
	private double maxX = Double.NaN;
	private double maxY = Double.NaN;

	private int holeBits0 = 0;
	private int holeBits32 = 0;
	/**
	 * Filled from GeoPointUtils.calculateHoleFlags; null means the flags have not been computed
	 * for the current points.
	 */
	private int[] holeBits64 = null;
	/**
	 * Zero means not yet computed; the first hashCode call stores the value and later calls return
	 * it.
	 */
	private int cachedHashCode = 0;

	/**
	 * A capacity of 0 is allowed; addPoint grows the arrays on demand.
	 */
	public EditableGeoMultiPoint(int initialCapacity) {
		xs = new double[initialCapacity];
		ys = new double[initialCapacity];
		heights = null;
		constantHeight = Double.NaN;
		capacity = initialCapacity;
	}

	/**
	 * Grows to ObjectArrayUtils.newCapacity(minCapacity) and copies only the first size entries;
	 * heights is resized only if it has been allocated.
	 */
	public void ensureCapacity(int minCapacity) {
		if (minCapacity <= capacity) return;

		capacity = ObjectArrayUtils.newCapacity(minCapacity);
		xs = DoubleArrayUtils.copyOfRange(xs, 0, size, capacity);
		ys = DoubleArrayUtils.copyOfRange(ys, 0, size, capacity);
		if (heights != null) heights = DoubleArrayUtils.copyOfRange(heights, 0, size, capacity);
	}

	/**
	 * Replaces all content with four corners forming one part and recomputes the bounding box from
	 * them. A non-NaN z is kept as constantHeight without touching heights; a NaN z writes four
	 * NaN entries.
	 */
	public void setQuadrilateral(GeoDatum geoDatum, double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double z) {
		// The check is on the argument, so the datum comes from this call rather than from
		// setGeoDatum.
		if (geoDatum == null) throw new IllegalStateException("First call set geo datum");
		if (capacity < 4) ensureCapacity(4);

		this.geoDatum = geoDatum;
		size = 4;
		partCount = 1;

		setValues(xs, x1, x2, x3, x4);
		setValues(ys, y1, y2, y3, y4);
		// z == z is false only for NaN.
		if (z == z) {
			constantHeight = z;
			anyHeightMissing = false;
			anyHeightAvailable = true;
		} else {
			double[] heights = this.heights;
			if (heights == null) {
				// Allocated at the current capacity so it keeps the same length as xs and ys.
				heights = new double[capacity];
				this.heights = heights;
			}
			setValues(heights, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
			constantHeight = Double.NaN;
			anyHeightMissing = true;
			anyHeightAvailable = false;
		}

		minX = MathUtils.min(x1, x2, x3, x4);
		maxX = MathUtils.max(x1, x2, x3, x4);
		minY = MathUtils.min(y1, y2, y3, y4);
		maxY = MathUtils.max(y1, y2, y3, y4);

		holeBits64 = null;
	}

	public void addPoint(double x, double y, double z) {
		int i = size;
		// Grows only when every slot is used.
		if (i == capacity) ensureCapacity(i + 1);

		xs[i] = x;
		ys[i] = y;
		if (z == z) anyHeightAvailable = true;
		else anyHeightMissing = true;

		// The first point starts the bounding box and its height becomes the constant; a NaN first
		// height puts the object in per-point mode, with heights[0] = NaN.
		if (i == 0) {
			minX = x;
			maxX = x;
			minY = y;
			maxY = y;
			constantHeight = z;
			if (z != z) {
				if (heights == null) heights = new double[capacity];
				heights[i] = Double.NaN;
			}
		} else {
			// When constantHeight is NaN this test always succeeds, so each later height goes into
			// heights[i]. Example: heights 5, 5, 7 keep constant 5 for two points; the third
			// writes heights[2] = 7, fills heights[0..2) with 5 and sets the constant to NaN.
			if (constantHeight != z) {
				if (heights == null) heights = new double[capacity];
				heights[i] = z;
				// If the constant was already NaN, heights[0..i) already holds the values.
				if (constantHeight == constantHeight) {
					Arrays.fill(heights, 0, i, constantHeight);
					constantHeight = Double.NaN;
				}
			}
			if (x < minX) minX = x;
			if (y < minY) minY = y;
			if (x > maxX) maxX = x;
			if (y > maxY) maxY = y;
		}

		size = i + 1;
		holeBits64 = null;
	}

	public void startNewPart() {
		// A new part must start after at least one point has been added since the previous offset.
		if (partOffsets[partCount - 1] == size) throw new IllegalStateException("partOffsets[partCount] == size, empty part");
		if (partOffsets.length == partCount) partOffsets = IntArrayUtils.ensureCapacity(partOffsets, partCount + 1);
		partOffsets[partCount] = size;
		partCount++;
	}

	/**
	 * Keeps the arrays, capacity and datum so the object can be refilled without allocating.
	 */
	public void clear() {
		size = 0;
		partCount = 1;
		minX = Double.NaN;
		maxX = Double.NaN;
		minY = Double.NaN;
		maxY = Double.NaN;
	}

	public GeoMultiPoint toImmutable() {
		// With no points, the shared per-datum empty instance is returned instead of zero-length
		// arrays.
		if (size == 0) return EmptyGeoMultiPoint.getInstance(geoDatum);
		double[] xs = DoubleArrayUtils.copyOfRange(this.xs, 0, size);
		double[] ys = DoubleArrayUtils.copyOfRange(this.ys, 0, size);
		// The test is on the array length: the shared one-part array is reused, otherwise the
		// offsets are trimmed to partCount.
		int[] partOffsets = this.partOffsets.length == 1 ? ONE_PART_OFFSETS : IntArrayUtils.copyOfRange(this.partOffsets, 0, partCount);

		final double constantHeight = this.constantHeight;
		// Picks the constant-height constructor while every height is equal, otherwise copies the
		// per-point heights.
		if (constantHeight == constantHeight) {
			return new LargeGeoMultiPoint(geoDatum, xs, ys, constantHeight, partOffsets);
		} else {
			final double[] heights = DoubleArrayUtils.copyOfRange(this.heights, 0, size);
			return new LargeGeoMultiPoint(geoDatum, xs, ys, heights, partOffsets);
		}

	}

	public void setGeoDatum(GeoDatum geoDatum) {
		// The datum may only change while no points are held.
		if (size > 0) throw new IllegalStateException("Call setGeoDatum before adding points");
		this.geoDatum = geoDatum;
	}

	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public double getX(int index) {
		return xs[index];
	}

	public double getY(int index) {
		return ys[index];
	}

	public double getHeight(int index) {
		final double constantHeight = this.constantHeight;
		// A constant height answers for every index without reading heights.
		if (constantHeight == constantHeight) return constantHeight;
		return heights[index];
	}

	//---------------------------------------------------------------------------------------------
	// Implementation GeoMultiPoint
	//---------------------------------------------------------------------------------------------

	public int getMinByteBufferSize() {
		// None of the read methods here use the byte buffer, so no minimum size is needed.
		return 0;
	}

	public int readXs(final double[] buffer, final byte[] byteBuffer) {
		final int size = this.size;
		// The buffer must hold at least size values; only the first size are written.
		if (buffer.length < size) throw new IllegalArgumentException("buffer.length < size");
		final double[] xs = this.xs;
		DoubleArrayUtils.arraycopy(xs, 0, buffer, 0, size);
		return size;
	}

	public int readYs(final double[] buffer, final byte[] byteBuffer) {
		final int size = this.size;
		if (buffer.length < size) throw new IllegalArgumentException("buffer.length < size");
		final double[] ys = this.ys;
		DoubleArrayUtils.arraycopy(ys, 0, buffer, 0, size);
		return size;
	}

	public int readHeights(final double[] buffer, final byte[] byteBuffer) {
		final int size = this.size;
		if (buffer.length < size) throw new IllegalArgumentException("buffer.length < size");
		// Constant mode fills the whole buffer with the one height.
		if (constantHeight == constantHeight) {
			Arrays.fill(buffer, constantHeight);
			return size;
		} else {
			double[] heights = this.heights;
			DoubleArrayUtils.arraycopy(heights, 0, buffer, 0, size);
			return size;
		}
	}

	public int readXYs(final double[] bufferXs, final double[] bufferYs, final byte[] byteBuffer) {
		final int size = this.size;
		if (bufferXs.length < size) throw new IllegalArgumentException("bufferXs.length < size");
		if (bufferYs.length < size) throw new IllegalArgumentException("bufferYs.length < size");
		double[] xs = this.xs;
		double[] ys = this.ys;
		for (int i = 0; i < size; i++) {
			bufferXs[i] = xs[i];
			bufferYs[i] = ys[i];
		}
		return size;
	}

	public int getPartCount() {
		// Reports 0 parts when empty, even though partCount itself is 1.
		if (size == 0) return 0;
		else return partCount;
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public int readPartOffSets(final int[] bufferPartOffSets, final byte[] byteBuffer) {
		if (bufferPartOffSets == null) throw new IllegalArgumentException("bufferPartOffSets == null");
		final int partCount = this.partCount;
		if (bufferPartOffSets.length < partCount) throw new IllegalArgumentException("bufferPartOffSets.length < partCount");

		if (partCount == 0) return 0;
		else if (partCount == 1) {
			bufferPartOffSets[0] = 0;
			return 1;
		} else {
			IntArrayUtils.arraycopy(partOffsets, 0, bufferPartOffSets, 0, partCount);
			return partCount;
		}
	}

	public boolean isAnyHeightAvailable() {
		return anyHeightAvailable;
	}

	public boolean isAnyHeightMissing() {
		return anyHeightMissing;
	}

	public double getConstantHeight() {
		return constantHeight;
	}

	//---------------------------------------------------------------------------------------------
	// Implementation Object
	//---------------------------------------------------------------------------------------------
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EditableGeoMultiPoint that = (EditableGeoMultiPoint) o;
		// Compares cached hash codes first as a cheap rejection before the element-wise checks.
		if (this.hashCode() != o.hashCode()) return false;

		if (Double.compare(that.constantHeight, constantHeight) != 0) return false;
		if (Double.compare(that.maxX, maxX) != 0) return false;
		if (Double.compare(that.maxY, maxY) != 0) return false;
		if (Double.compare(that.minX, minX) != 0) return false;
		if (Double.compare(that.minY, minY) != 0) return false;
		if (!geoDatum.equals(that.geoDatum)) return false;
		if (!DoubleArrayUtils.equals(heights, 0, size, that.heights, 0, that.size)) return false;
		if (!IntArrayUtils.equals(partOffsets, 0, partCount, that.partOffsets, 0, that.partCount)) return false;
		if (!DoubleArrayUtils.equals(xs, 0, size, that.xs, 0, that.size)) return false;
		if (!DoubleArrayUtils.equals(ys, 0, size, that.ys, 0, that.size)) return false;

		return true;
	}

	/**
	 * Combines datum, constant height, the whole partOffsets array (including slots past
	 * partCount) and the bounding box; coordinates and per-point heights are not included. -0.0 ==
	 * 0.0, so both zeros hash to 0.
	 */
	public int hashCode() {
		if (cachedHashCode != 0) return cachedHashCode;
		int h = geoDatum.hashCode();
		long temp = constantHeight != 0.0d ? Double.doubleToLongBits(constantHeight) : 0L;
		h = 31 * h + (int) (temp ^ (temp >>> 32));
		h = 31 * h + ((partOffsets != null) ? Arrays.hashCode(partOffsets) : 0);
		temp = minX != 0.0d ? Double.doubleToLongBits(minX) : 0L;
		h = 31 * h + (int) (temp ^ (temp >>> 32));
		temp = minY != 0.0d ? Double.doubleToLongBits(minY) : 0L;
		h = 31 * h + (int) (temp ^ (temp >>> 32));
		temp = maxX != 0.0d ? Double.doubleToLongBits(maxX) : 0L;
		h = 31 * h + (int) (temp ^ (temp >>> 32));
		temp = maxY != 0.0d ? Double.doubleToLongBits(maxY) : 0L;
		h = 31 * h + (int) (temp ^ (temp >>> 32));

		cachedHashCode = h;
		return h;
	}

	public long getMemorySize() {
		long res = SHALLOW_SIZE;
		res += MemorySizeUtils.sizeOf(partOffsets);
		res += MemorySizeUtils.sizeOf(xs);
		res += MemorySizeUtils.sizeOf(ys);
		res += MemorySizeUtils.sizeOf(heights);
		res += MemorySizeUtils.sizeOf(holeBits64);
		return res;
	}

	/**
	 * Rejects points outside the bounding box, then returns false if any hole part contains the
	 * point, and true if any non-hole part does. With more than one part, validateHoles must have
	 * run, since isHole throws otherwise.
	 */
	public boolean contains(final double x, final double y) {
		if (x < minX || x > maxX) return false;
		if (y < minY || y > maxY) return false;

		final double[] xs = this.xs;
		final double[] ys = this.ys;
		final int[] partOffsets = this.partOffsets;
		final int partCount = this.partCount;
		final int size = this.size;

		for (int i = 0; i < partCount; i++) {
			if (isHole(i)) {
				final int start = partOffsets[i];
				// The last part runs up to size.
				final int nextStart = i + 1 < partCount ? partOffsets[i + 1] : size;
				final int length = nextStart - start;
				if (GeoPointUtils.contains(x, y, xs, ys, start, length)) return false;
			}
		}
		for (int i = 0; i < partCount; i++) {
			if (!isHole(i)) {
				final int start = partOffsets[i];
				final int nextStart = i + 1 < partCount ? partOffsets[i + 1] : size;
				final int length = nextStart - start;
				if (GeoPointUtils.contains(x, y, xs, ys, start, length)) return true;
			}
		}
		return false;
	}

	public GeoMultiPoint convert(GeoDatum geoDatum) {
		// The same datum returns this mutable object itself; otherwise an immutable snapshot is
		// converted.
		if (this.geoDatum == geoDatum) return this;
		return toImmutable().convert(geoDatum);
	}

	public boolean isHole(final int partIndex) {
		// A single part is never a hole, so no flags are needed.
		if (partCount <= 1) return false;
		if (holeBits64 == null) throw new IllegalStateException("First call validateHoles once");
		return GeoPointUtils.isHole(partIndex, holeBits0, holeBits32, holeBits64);
	}

	public boolean containsHoles() {
		if (partCount <= 1) return false;
		if (holeBits64 == null) throw new IllegalStateException("First call validateHoles once");
		return GeoPointUtils.containsHoles(holeBits0, holeBits32, holeBits64);
	}

	public void validateHoles(byte[] byteBuffer, double[] xsBuffer, double[] ysBuffer, int[] partOffsetsBuffer) {
		// Returns at once for a single part or when the flags are already computed. Otherwise row
		// 0 of the result supplies holeBits0 and holeBits32, and row 1 becomes holeBits64.
		if (partCount <= 1) return;
		if (holeBits64 != null) return;
		int[][] ints = GeoPointUtils.calculateHoleFlags(this, byteBuffer, xsBuffer, ysBuffer, partOffsetsBuffer);
		holeBits0 = ints[0][0];
		holeBits32 = ints[0][1];
		holeBits64 = ints[1];
	}

	public boolean isVisible(double minX, double maxX, double minY, double maxY) {
		// Tests the query box against the cached bounding box; the last argument tells
		// GeoPointUtils whether the datum is WGS 1984.
		return GeoPointUtils.intersects(minX, maxX, minY, maxY, this.minX, this.maxX, this.minY, this.maxY, geoDatum == GeoDatum.WGS_1984);
	}

	public String toString() {
		return partCount + " parts, " + size + " points";
	}

	//---------------------------------------------------------------------------------------------
	// Implementation
	//---------------------------------------------------------------------------------------------

	private static void setValues(double[] array, double a, double b, double c, double d) {
		// Writes only slots 0 to 3; callers have already ensured a capacity of at least 4.
		array[0] = a;
		array[1] = b;
		array[2] = c;
		array[3] = d;
	}

	/**
	 * Closes a one-part ring by appending a copy of the first point when the last point differs
	 * from it. The bounding box is unchanged, since the new point repeats an existing one. An
	 * empty or already closed ring is left as it is.
	 */
	public void closePolygon() {
		if (partCount > 1) throw new UnsupportedOperationException("partCount > 1");
		int size = this.size;
		if (size == 0) return;
		double[] xs = this.xs;
		double[] ys = this.ys;
		if (xs[0] == xs[size - 1] && ys[0] == ys[size - 1]) return;
		if (size + 1 > capacity) {
			ensureCapacity(size + 1);
			// ensureCapacity replaces the arrays, so the local references must be reloaded.
			xs = this.xs;
			ys = this.ys;
		}
		xs[size] = xs[0];
		ys[size] = ys[0];
		double[] heights = this.heights;
		// In constant-height mode no entry is needed; the constant covers the new point.
		if (heights != null) heights[size] = heights[0];
		this.size++;
	}
}
