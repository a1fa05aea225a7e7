/*
 * Fixed-size collection of GeoMultiPoint items, all converted to one datum at construction. It
 * precomputes union bounds plus the largest point and part counts so callers can size shared read
 * buffers. An optional per-item resolution threshold, set once by calculateQuarterSizeResolutions,
 * lets get(index, resolution, ...) hand out a reduced copy of a compressed item, built on first
 * request and then cached. compress, convert and removeEmpty build new collections through the
 * same constructor.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;

public final class GeoMultiPoints implements MemorySizeProvider {
	public static final long SHALLOW_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(GeoMultiPoints.class);
	private final GeoDatum geoDatum;
	private final int size;
	private final GeoMultiPoint[] items;
	/**
	 * Per-item thresholds; null until calculateQuarterSizeResolutions runs, and until then the
	 * resolution-aware get always returns originals.
	 */
	private double[] quarterSizeResolutions = null;
	/**
	 * Lazily created cache of reduced items, parallel to items; an entry stays null until first
	 * requested.
	 */
	private GeoMultiPoint[] quarterSizeItems = null;
	/**
	 * Largest size and part count among non-empty items, 0 when there are none.
	 */
	private final int maxSize;
	private final int maxPartCount;
	private final double minX;
	private final double minY;
	private final double maxX;
	private final double maxY;

	/**
	 * Clones the input so later writes to the caller's array are not seen; a null element makes
	 * the convert call throw NullPointerException.
	 */
	public GeoMultiPoints(GeoDatum geoDatum, GeoMultiPoint[] geoMultiPoints) {
		if (geoDatum == null)
			throw new IllegalArgumentException("geoDatum == null");
		if (geoMultiPoints == null)
			throw new IllegalArgumentException("geoMultiPoints == null");

		this.geoDatum = geoDatum;
		this.size = geoMultiPoints.length;
		items = geoMultiPoints.clone();
		for (int i = 0; i < items.length; i++)
			items[i] = geoMultiPoints[i].convert(geoDatum);

		// Bounds start at opposite infinities so the first non-empty item sets them.
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		int maxSize = 0;
		int maxPartCount = 0;
		for (int i = 0; i < size; i++) {
			GeoMultiPoint geoMultiPoint = items[i];
			if (!geoMultiPoint.isEmpty()) {
				double newMinX = geoMultiPoint.getMinX();
				if (newMinX < minX)
					minX = newMinX;

				double newMinY = geoMultiPoint.getMinY();
				if (newMinY < minY)
					minY = newMinY;

				double newMaxX = geoMultiPoint.getMaxX();
				if (newMaxX > maxX)
					maxX = newMaxX;

				double newMaxY = geoMultiPoint.getMaxY();
				if (newMaxY > maxY)
					maxY = newMaxY;

				int size = geoMultiPoint.size();
				if (size > maxSize)
					maxSize = size;

				int partCount = geoMultiPoint.getPartCount();
				if (partCount > maxPartCount)
					maxPartCount = partCount;
			}
		}
		this.maxSize = maxSize;
		this.maxPartCount = maxPartCount;
		// Still infinite means there was no non-empty item, or no item at all, so all four bounds
		// become NaN.
		if (minX == Double.POSITIVE_INFINITY) {
			this.minX = Double.NaN;
			this.minY = Double.NaN;
			this.maxX = Double.NaN;
			this.maxY = Double.NaN;
		}
		else {
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}
	}

	public int size() {
		return size;
	}

	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	public GeoMultiPoint get(int index) {
		return items[index];
	}

	/**
	 * A resolution below the item's threshold returns the original. For example, with threshold
	 * 5.0, resolution 3.0 gives items[index], while 5.0 or more gives the cached reduced copy. The
	 * buffers are only scratch space passed to reduceSize on the first reduced request for an
	 * index.
	 */
	public GeoMultiPoint get(int index, double resolution,
							 double[] xsBuffer, double[] ysBuffer, int[] partsBuffer, byte[] buffer, byte[] compressBuffer) {
		double[] quarterSizeResolutions = this.quarterSizeResolutions;
		if (quarterSizeResolutions == null)
			return items[index];
		double quarterSizeResolution = quarterSizeResolutions[index];
		if (resolution < quarterSizeResolution)
			return items[index];

		GeoMultiPoint[] quarterSizeItems = this.quarterSizeItems;
		if (quarterSizeItems == null) {
			quarterSizeItems = new GeoMultiPoint[size];
			this.quarterSizeItems = quarterSizeItems;
		}
		GeoMultiPoint res = quarterSizeItems[index];
		if (res == null) {
			res = items[index];
			// Items that are not compressed are cached as they are, so later calls skip this
			// branch.
			if (res instanceof CompressedGeoMultiPoint) {
				CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint)res;
				res = compressedGeoMultiPoint.reduceSize(quarterSizeResolution, xsBuffer, ysBuffer, partsBuffer, buffer, compressBuffer);
			}
			quarterSizeItems[index] = res;
		}
		return res;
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

	public int getMaxSize() {
		return maxSize;
	}

	public int getMaxPartCount() {
		return maxPartCount;
	}

	/**
	 * Only LargeGeoMultiPoint items are swapped for their compressed form at the given resolution;
	 * others are kept. The new collection starts with no thresholds and no cache.
	 */
	public GeoMultiPoints compress(double resolution) {
		GeoMultiPoint[] res = new GeoMultiPoint[size];
		for (int i = 0; i < items.length; i++) {
			GeoMultiPoint item = items[i];
			if (item instanceof LargeGeoMultiPoint) {
				LargeGeoMultiPoint large = (LargeGeoMultiPoint)item;
				item = large.getCompressed(resolution);
			}
			res[i] = item;
		}

		return new GeoMultiPoints(geoDatum, res);
	}

	/**
	 * The same-datum check is by identity; otherwise each item is converted here and passed to the
	 * constructor, which calls convert again.
	 */
	public GeoMultiPoints convert(GeoDatum geoDatum) {
		if (this.geoDatum == geoDatum)
			return this;
		GeoMultiPoint[] res = new GeoMultiPoint[size];
		for (int i = 0; i < size; i++)
			res[i] = items[i].convert(geoDatum);
		return new GeoMultiPoints(geoDatum, res);
	}

	public boolean isVisible(double minX, double maxX, double minY, double maxY) {
		return GeoPointUtils.intersects(minX, maxX, minY, maxY,
				this.minX, this.maxX, this.minY, this.maxY, geoDatum == GeoDatum.WGS_1984);
	}

	/**
	 * Keeps the order of non-empty items; the array is trimmed to j entries only when some were
	 * dropped.
	 */
	public GeoMultiPoints removeEmpty() {
		GeoMultiPoint[] res = new GeoMultiPoint[size];
		int j = 0;
		for (int i = 0; i < size; i++) {
			GeoMultiPoint item = items[i];
			if (!item.isEmpty())
				res[j++] = item;
		}
		if (res.length != j)
			res = ObjectArrayUtils.resize(res, new GeoMultiPoint[j]);
		return new GeoMultiPoints(geoDatum, res);
	}

	/**
	 * Returns a copy so callers cannot replace entries of this collection.
	 */
	public GeoMultiPoint[] toArray() {
		return items.clone();
	}

	/**
	 * Sums the own shallow size, non-empty items, cached reduced items and the three arrays; empty
	 * items add nothing.
	 */
	public long getMemorySize() {
		long res = SHALLOW_SIZE;
		for (GeoMultiPoint multiPoint : items)
			if (!multiPoint.isEmpty())
				res += multiPoint.getMemorySize();
		GeoMultiPoint[] reducedSizeItems = quarterSizeItems;
		if (reducedSizeItems != null) {
			for (GeoMultiPoint item : reducedSizeItems)
				if (item != null)
					res += item.getMemorySize();
		}
		res += MemorySizeUtils.getShallowSizeOf(items);
		res += MemorySizeUtils.getShallowSizeOf(quarterSizeItems);
		res += MemorySizeUtils.sizeOf(quarterSizeResolutions);
		return res;
	}

	/**
	 * Runs once, and a second call returns at once. The first pass sizes scratch buffers to the
	 * largest item. The second pass asks each compressed item of at least twice MINIMUM_SIZE bytes
	 * for its threshold. Every other item gets positive infinity, so any finite resolution keeps
	 * its original.
	 */
	public void calculateQuarterSizeResolutions() {
		if (this.quarterSizeResolutions != null)
			return;

		double[] quarterSizeResolutions = new double[size];
		int maxSize = 0;
		int maxPartCount = 0;
		int maxBufferSize = 0;
		for (int i = 0, n = size(); i < n; i++) {
			GeoMultiPoint shape = get(i);
			maxSize = Math.max(maxSize, shape.size());
			maxPartCount = Math.max(maxPartCount, shape.getPartCount());
			maxBufferSize = Math.max(maxBufferSize, shape.getMinByteBufferSize());
		}
		double[] xsBuffer = new double[maxSize];
		double[] ysBuffer = new double[maxSize];
		int[] partsBuffer = new int[maxPartCount];
		byte[] buffer = new byte[maxBufferSize];
		for (int i = 0, n = size(); i < n; i++) {
			GeoMultiPoint shape = get(i);
			if (shape.getMemorySize() >= 2L * CompressedGeoMultiPoint.MINIMUM_SIZE && shape instanceof CompressedGeoMultiPoint) {
				CompressedGeoMultiPoint compressedGeoMultiPoint = (CompressedGeoMultiPoint)shape;
				quarterSizeResolutions[i] =
						compressedGeoMultiPoint.getQuarterSizeResolution(xsBuffer, ysBuffer, partsBuffer, buffer);
			}
			else
				quarterSizeResolutions[i] = Double.POSITIVE_INFINITY;
		}
		// Assigned only after every entry is filled.
		this.quarterSizeResolutions = quarterSizeResolutions;
	}
}
