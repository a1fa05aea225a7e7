/*
 * Builds and caches index maps that spread values from a source geometry onto each polygon of a
 * destination geometry, one polygon at a time, then joins the per-polygon maps into one. When the
 * source is a rectangular grid, each polygon is converted to the source datum and clipped to a
 * window of grid cells. It is then drawn into an off-screen image at several pixels per cell, and
 * the painted pixels are counted per cell to get coverage weights. Otherwise each source point is
 * tested for containment in the polygon and given an equal share. The Type decides whether weights
 * stay coverage fractions, sum to one, or sum to the destination polygon's area. A polygon that
 * reaches no source cell or point gets a single entry with source index -1.
 */
package nl.ixvodex.util.coverage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import nl.ixvodex.util.Cache;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.IntRange;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

/**
 * Creates an index map for the two specified geometries.
 */
public final class AreaIndexMapFactory {

	/**
	 * SUM keeps each cell's covered fraction, or an unweighted mapping for points; AVERAGE makes a
	 * polygon's weights sum to one; AVERAGE_TIMES_OUTPUT_AREA makes them sum to the destination
	 * polygon's area, which is why create rejects destinations with a NaN area for that type.
	 */
	public enum Type {
		SUM,
		AVERAGE,
		AVERAGE_TIMES_OUTPUT_AREA
	}

	/**
	 * Shared by every call to create, keyed by source, destination and type; each map is stored
	 * with its memory size.
	 */
	public static final Cache<TripleKey<Geometry, Geometry, Type>, IndexMap> CACHE = new Cache<>();

	private AreaIndexMapFactory() {
	}

	public static IndexMap create(final Geometry src, final Geometry dst, final Type type) {
		if (src == null) throw new IllegalArgumentException("src == null");
		if (dst == null) throw new IllegalArgumentException("dst == null");
		// Both paths need destination polygons, either to draw them or to test containment.
		if (!dst.getType().hasPolygons()) throw new IllegalArgumentException("!dst.getType().hasPolygons()");
		if (type == Type.AVERAGE_TIMES_OUTPUT_AREA)
			for (int i = 0, n = dst.size(); i < n; i++)
				if (Double.isNaN(dst.getArea(i))) throw new IllegalArgumentException("Area missing for dst polygon");

		final TripleKey<Geometry, Geometry, Type> key = new TripleKey<>(src, dst, type);
		IndexMap res = CACHE.get(key);
		if (res != null) return res;

		// Grid sources are rasterized per polygon; any other source is treated as scattered
		// points.
		if (src.getType().isRectangularGrid()) res = createIndexMapFromRectangularGrid(src, dst, type);
		else res = getIndexMapFromScatteredPoints(src, dst, type);

		return CACHE.cache(key, res, res.getMemorySize());
	}

	/**
	 * One scratch point buffer is reused for every polygon, so the polygons are handled strictly
	 * one after another.
	 */
	private static IndexMap createIndexMapFromRectangularGrid(final Geometry src, final Geometry dst, final Type type) {
		final boolean aroundTheWorld = GeometryUtils.aroundTheWorld(src);
		final IndexMap[] indexMaps = new IndexMap[dst.size()];
		final EditableGeoMultiPoint tempGeoMultiPoint = new EditableGeoMultiPoint(4);
		for (int i = 0; i < indexMaps.length; i++) indexMaps[i] = getIndexMapFromRectangularGrid(src, dst, aroundTheWorld, tempGeoMultiPoint, i, type);
		return IndexMap.join(indexMaps);
	}

	/**
	 * Finds the window of grid cells touched by the polygon's bounding box widened by a margin,
	 * clipping it to the grid or, on around-the-world grids, wrapping it across the column seam.
	 */
	private static IndexMap getIndexMapFromRectangularGrid(
			final Geometry src,
			final Geometry dst,
			final boolean aroundTheWorld,
			final EditableGeoMultiPoint tempGeoMultiPoint,
			final int dstIndex,
			final Type type
	) {
		assert src.getType().isRectangularGrid();

		final GeoMultiPoint polygon = dst.getPolygon(dstIndex, tempGeoMultiPoint).convert(src.getGeoDatum());
		final int rows = src.getRows();
		final int cols = src.getCols();

		// The margin widens the box on every side; its unit follows whether the datum uses meters.
		final double margin = src.getGeoDatum().isUsingMeters() ? 20 : 0.00017999999999999998;
		// Rows grow as y falls, so the top row of the window comes from the largest y and the
		// bottom row from the smallest.
		int minRow = MathUtils.floor(src.getRow(polygon.getMaxY() + margin));
		int maxRow = MathUtils.floor(src.getRow(polygon.getMinY() - margin));
		assert (minRow <= maxRow);
		// A window wholly outside the grid gives the single -1 entry.
		if (!IntRange.overlaps(minRow, maxRow, 0, rows - 1))
			return new IndexMap(new int[]{-1}, new int[]{dstIndex}, null, null, type != Type.SUM, false, false, false);
		// The truncated flags tell drawPolygon which sides were clipped, so only there may
		// vertices lie outside the window without an exception.
		final boolean minRowTruncated = minRow < 0;
		if (minRowTruncated) minRow = 0;
		final boolean maxRowTruncated = maxRow >= rows;
		if (maxRowTruncated) maxRow = rows - 1;

		int minCol = MathUtils.floor(src.getCol(polygon.getMinX() - margin));
		int maxCol = MathUtils.floor(src.getCol(polygon.getMaxX() + margin));
		assert (minCol <= maxCol);
		final boolean minColTruncated;
		final boolean maxColTruncated;
		if (aroundTheWorld) {
			assert 0 <= minCol && minCol < cols;
			assert 0 <= maxCol && maxCol < cols;
			// A polygon crossing the seam has maxCol below minCol; adding cols makes the window
			// continuous, e.g. with 360 columns 358..1 becomes 358..361, and getIndices maps 360
			// and 361 back to 0 and 1.
			if (maxCol < minCol) maxCol += cols;
			assert (minCol <= maxCol);
			minColTruncated = false;
			maxColTruncated = false;
		} else {
			assert (minCol <= maxCol);
			if (!IntRange.overlaps(minCol, maxCol, 0, cols - 1))
				return new IndexMap(new int[]{-1}, new int[]{dstIndex}, null, null, type != Type.SUM, false, false, false);
			minColTruncated = minCol < 0;
			if (minColTruncated) minCol = 0;
			maxColTruncated = maxCol >= cols;
			if (maxColTruncated) maxCol = cols - 1;
		}

		// A single-cell window under AVERAGE gives that cell the whole weight, so drawing is
		// skipped and the map carries no weights.
		if ((minCol == maxCol) && (minRow == maxRow) && (type == Type.AVERAGE))
			return new IndexMap(new int[]{minRow * cols + minCol}, new int[]{dstIndex}, null, null, true, false, false, false);

		return createIndexMapFromRectangularGrid(src, aroundTheWorld, dst, dstIndex, tempGeoMultiPoint, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol, maxColTruncated, type);
	}

	/**
	 * Counts, for each window cell, how many of its scale×scale pixels the drawn polygon covers,
	 * then turns the counts into weights according to the type.
	 */
	@SuppressWarnings("OverlyLongMethod")
	private static IndexMap createIndexMapFromRectangularGrid(
			final Geometry src,
			final boolean aroundTheWorld,
			final Geometry dst,
			final int dstIndex,
			final EditableGeoMultiPoint tempGeoMultiPoint,
			final int minRow,
			final boolean minRowTruncated,
			final int maxRow,
			final boolean maxRowTruncated,
			final int minCol,
			final boolean minColTruncated,
			final int maxCol,
			final boolean maxColTruncated,
			final Type type
	) {
		final int maxCols = maxCol - minCol + 1;
		final int maxRows = maxRow - minRow + 1;
		// Finer pixels are used for small windows so partial coverage of a cell is measured more
		// closely.
		final int scale = getScale(maxCols * maxRows);
		final int bitmapWidth = maxCols * scale;
		final int bitmapHeight = maxRows * scale;

		final GeoMultiPoint polygon = dst.getPolygon(dstIndex, tempGeoMultiPoint).convert(src.getGeoDatum());
		final int[] rgbs = getRgbs(src, aroundTheWorld, polygon, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol,
										   maxColTruncated, scale, bitmapWidth, bitmapHeight);

		final double[] weights = new double[maxCols * maxRows];
		int m = 0;
		for (int i = 0; i < bitmapHeight; i++) {
			// Integer division maps each pixel row to its cell row, and j / scale does the same
			// for columns.
			final int row = i / scale;
			for (int j = 0; j < bitmapWidth; j++) {
				// The image starts opaque white, which reads as -1 in ARGB, so any other value is
				// a pixel painted by an outer ring and not erased by a hole.
				final boolean inPolygon = (rgbs[m++] != -1);
				if (inPolygon) {
					final int col = j / scale;
					final int cellIndex = row * maxCols + col;
					weights[cellIndex]++;
				}
			}
		}

		final int[] srcIndices = getIndices(minCol, maxCol, minRow, maxRow, src);
		assert (IntArrayUtils.max(srcIndices) < src.size());

		final double scaleSqr = scale * scale;
		for (int i = 0; i < weights.length; i++) {
			final double oldWeight = weights[i];
			// Cells with no covered pixel keep weight 0 and get source index -1.
			if (oldWeight == 0) {
				srcIndices[i] = -1;
			} else if (type == Type.SUM) {
				// The weight is the covered fraction of the cell, e.g. 300 of 529 pixels at scale
				// 23 gives about 0.567.
				weights[i] = oldWeight / scaleSqr;
			} else {
				// Other types weigh the pixel count by the source cell's area before it is
				// normalised below.
				weights[i] = oldWeight * src.getArea(srcIndices[i]);
			}
		}

		// Dividing by the total makes the polygon's weights sum to one.
		if (type == Type.AVERAGE) {
			final double totalWeight = DoubleArrayUtils.sum(weights);
			for (int i = 0; i < srcIndices.length; i++) weights[i] /= totalWeight;
		} else if (type == Type.AVERAGE_TIMES_OUTPUT_AREA) {
			// Scaling by destination area over total makes the weights sum to that area.
			final double multiplier = dst.getArea(dstIndex) / DoubleArrayUtils.sum(weights);
			for (int i = 0; i < srcIndices.length; i++) weights[i] *= multiplier;
		}

		final int[] dstIndices = new int[maxCols * maxRows];
		Arrays.fill(dstIndices, dstIndex);
		return new IndexMap(srcIndices, dstIndices, weights, null, type != Type.SUM, false, false, false);
	}

	/**
	 * Returns the image's int pixel array, bitmapWidth values per row in row-major order, which
	 * the caller walks in the same order.
	 */
	private static int[] getRgbs(
			final Geometry src,
			final boolean aroundTheWorld,
			final GeoMultiPoint polygon,
			final int minRow,
			final boolean minRowTruncated,
			final int maxRow,
			final boolean maxRowTruncated,
			final int minCol,
			final boolean minColTruncated,
			final int maxCol,
			final boolean maxColTruncated,
			final int scale,
			final int bitmapWidth,
			final int bitmapHeight
	) {
		final BufferedImage bufferedImage = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
		try {
			bufferedImage.setAccelerationPriority(0F);
			final Graphics2D g = bufferedImage.createGraphics();
			try {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, bitmapWidth, bitmapHeight);
				drawPolygon(g, polygon, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol, maxColTruncated, scale,
							src, aroundTheWorld);
			} finally {
				// The graphics context is disposed even if drawing throws.
				g.dispose();
			}
			final DataBufferInt dataBufferInt = (DataBufferInt) bufferedImage.getRaster().getDataBuffer();
			//noinspection UnnecessaryLocalVariable
			final int[] data = dataBufferInt.getData();
			return data;
		} finally {
			bufferedImage.flush();
		}
	}

	/**
	 * Picks the pixels per cell side so a small window is drawn with at least about 10000 pixels:
	 * 20 cells give 10000 / 20 = 500, floor(sqrt 500) = 22, plus 1 = 23; windows of 10000 cells or
	 * more use 1.
	 */
	private static int getScale(final int maxCount) {
		if (maxCount >= 10000) return 1;
		final int scaleSquared = 10000 / maxCount;
		final int res = (int) Math.sqrt(scaleSquared) + 1;
		if (res < 2) return 2;
		return res;
	}

	/**
	 * Reads the vertices and part offsets once, then paints outer rings black and holes white;
	 * holes are painted second so they erase what the rings filled.
	 */
	private static void drawPolygon(
			final Graphics2D g,
			final GeoMultiPoint polygon,
			final int minRow,
			final boolean minRowTruncated,
			final int maxRow,
			final boolean maxRowTruncated,
			final int minCol,
			final boolean minColTruncated,
			final int maxCol,
			final boolean maxColTruncated,
			final int scale,
			final Geometry geometry,
			final boolean aroundTheWorld
	) {
		final double[] xs = new double[polygon.size()];
		final double[] ys = new double[polygon.size()];
		final int[] xsBuffer = new int[polygon.size()];
		final int[] ysBuffer = new int[polygon.size()];
		final byte[] buffer = new byte[polygon.getMinByteBufferSize()];
		final int[] partOffSets = new int[polygon.getPartCount()];
		polygon.validateHoles(buffer, xs, ys, partOffSets);
		polygon.readPartOffSets(partOffSets, buffer);
		polygon.readXYs(xs, ys, buffer);

		final double margin = polygon.getGeoDatum().isUsingMeters() ? 20 : 0.00017999999999999998;
		assert aroundTheWorld || DoubleArrayUtils.minSkipNaN(xs) >= polygon.getMinX() - margin;
		assert aroundTheWorld || DoubleArrayUtils.maxSkipNaN(xs) <= polygon.getMaxX() + margin;
		assert DoubleArrayUtils.minSkipNaN(ys) >= polygon.getMinY() - margin;
		assert DoubleArrayUtils.maxSkipNaN(ys) <= polygon.getMaxY() + margin;

		g.setColor(Color.BLACK);
		drawPolygon(g, polygon, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol, maxColTruncated, scale, false, xs,
					ys, partOffSets, xsBuffer, ysBuffer, geometry, aroundTheWorld);

		g.setColor(Color.WHITE);
		drawPolygon(g, polygon, minRow, minRowTruncated, maxRow, maxRowTruncated, minCol, minColTruncated, maxCol, maxColTruncated, scale, true, xs,
					ys, partOffSets, xsBuffer, ysBuffer, geometry, aroundTheWorld);
	}

	/**
	 * Converts every vertex of each part whose hole flag matches drawHoles to pixel coordinates
	 * relative to the window's top-left cell, then fills that part; the buffers are sized for the
	 * whole polygon and each part uses only its first size entries.
	 */
	private static void drawPolygon(
			final Graphics2D g,
			final GeoMultiPoint polygon,
			final int minRow,
			final boolean minRowTruncated,
			final int maxRow,
			final boolean maxRowTruncated,
			final int minCol,
			final boolean minColTruncated,
			final int maxCol,
			final boolean maxColTruncated,
			final int scale,
			final boolean drawHoles,
			final double[] xs,
			final double[] ys,
			final int[] partOffSets,
			final int[] xsBuffer,
			final int[] ysBuffer,
			final Geometry geometry,
			final boolean aroundTheWorld
	) {
		final int cols = geometry.getCols();
		for (int i = 0; i < partOffSets.length; i++) {
			if (polygon.isHole(i) == drawHoles) {
				final int partOffSet = partOffSets[i];
				// The last part runs to the end of the polygon's points.
				final int nextPartOffset = (i == (partOffSets.length - 1)) ? polygon.size() : partOffSets[i + 1];
				final int size = nextPartOffset - partOffSet;
				for (int j = 0; j < size; j++) {

					final double row = geometry.getRow(ys[partOffSet + j]);
					// A vertex may lie outside the window only on a side that was clipped; on any
					// other side an exception is raised.
					if (!minRowTruncated && row < minRow) throw new IllegalStateException("!minRowTruncated && row < minRow");
					if (!maxRowTruncated && MathUtils.floor(row) > maxRow) throw new IllegalStateException("!maxRowTruncated && row > maxRow");

					double col = geometry.getCol(xs[partOffSet + j]);
					// On wrapped grids a vertex left of the window is moved one full turn to the
					// right, matching the extended maxCol.
					if (aroundTheWorld && col < minCol) col += cols;
					if (!minColTruncated && col < minCol) throw new IllegalStateException("!minColTruncated && col < minCol");
					if (!maxColTruncated && MathUtils.floor(col) > maxCol) throw new IllegalStateException("!maxColTruncated && MathUtils.floor(col) > maxCol");

					// e.g. col 5.4 with minCol 3 and scale 23 gives floor(2.4 × 23) = 55.
					xsBuffer[j] = MathUtils.floor((col - minCol) * scale);
					ysBuffer[j] = MathUtils.floor((row - minRow) * scale);
				}
				g.fillPolygon(xsBuffer, ysBuffer, size);
			}
		}
	}

	/**
	 * Lists the grid indices of the window row by row, in the same order as the weights array; col
	 * % cols wraps columns extended past the grid on around-the-world grids.
	 */
	private static int[] getIndices(final int minCol, final int maxCol, final int minRow, final int maxRow, final Geometry geometry) {
		final int maxCols = maxCol - minCol + 1;
		final int maxRows = maxRow - minRow + 1;
		final int[] res = new int[maxCols * maxRows];
		int k = 0;
		final int cols = geometry.getCols();
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				res[k++] = row * cols + (col % cols);
			}
		}
		return res;
	}

	/**
	 * Collects every source point that lies inside the destination polygon and shares the
	 * polygon's weight equally among them.
	 */
	private static IndexMap getIndexMapFromScatteredPoints(
			final Geometry src,
			final Geometry dst,
			final int dstIndex,
			final EditableGeoMultiPoint tempGeoMultiPoint,
			final Type type
	) {
		final LargeGeoMultiPoint polygon = LargeGeoMultiPoint.create(dst.getPolygon(dstIndex, tempGeoMultiPoint).convert(src.getGeoDatum()));
		//noinspection ConstantConditions
		polygon.validateHoles(new byte[polygon.getMinByteBufferSize()], new double[polygon.size()], new double[polygon.size()], new int[polygon.size()]);

		int[] srcIndices = new int[src.size()];
		int n = 0;
		for (int i = 0; i < srcIndices.length; i++) {
			final double x = src.getX(i);
			final double y = src.getY(i);
			// Source points are tested by their x and y alone, so a point counts for every polygon
			// that contains it.
			if (polygon.contains(x, y)) srcIndices[n++] = i;
		}
		if (n == 0)
			return new IndexMap(new int[]{-1}, new int[]{dstIndex}, null, null, type != Type.SUM, false, false, false);
		srcIndices = IntArrayUtils.resize(srcIndices, n);
		final int[] dstIndices = new int[n];
		Arrays.fill(dstIndices, dstIndex);
		// SUM uses the constructor without weights.
		if (type == Type.SUM) return new IndexMap(srcIndices, dstIndices, null);
		// e.g. four points under AVERAGE each get 0.25; under the area type each gets a quarter of
		// the polygon's area.
		final double weight = (type == Type.AVERAGE) ? 1d / n : (dst.getArea(dstIndex) / n);
		final double[] weights = new double[n];
		Arrays.fill(weights, weight);
		return new IndexMap(srcIndices, dstIndices, weights, null, true, false, false, false);
	}

	/**
	 * Same per-polygon loop and join as the grid path, sharing one scratch point buffer.
	 */
	private static IndexMap getIndexMapFromScatteredPoints(final Geometry src, final Geometry dst, final Type type) {
		final IndexMap[] indexMaps = new IndexMap[dst.size()];
		final EditableGeoMultiPoint tempGeoMultiPoint = new EditableGeoMultiPoint(4);
		for (int i = 0; i < indexMaps.length; i++) indexMaps[i] = getIndexMapFromScatteredPoints(src, dst, i, tempGeoMultiPoint, type);
		return IndexMap.join(indexMaps);
	}
}
