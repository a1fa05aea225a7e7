/*
 * Builds and caches a bilinear interpolation map from a rectangular source grid to each point of a
 * destination geometry. Each destination point is brought into the source datum when the datums
 * differ and located as a fractional column and row. It is then linked to up to four surrounding
 * cell centres with weights that sum to one. Points outside the grid get one entry with source
 * index -1, and arrays sized for four entries per point are trimmed at the end.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Cache;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.geodatum.EditableGeoPoint;

/**
 * Creates an index map for two specified geometries. The source geometry must be a rectangular grid.
 * Creates a bi-linear interpolation scheme.
 */
public final class BilinearIndexMapFactory {

	/**
	 * Keyed by the source and destination pair, each map stored with its memory size.
	 */
	public static final Cache<CompoundKey<Geometry, Geometry>, IndexMap> CACHE = new Cache<>();

	private BilinearIndexMapFactory() {
	}

	public static IndexMap create(final Geometry src, final Geometry dst) {
		if (src == null) throw new IllegalArgumentException("src == null");
		if (dst == null) throw new IllegalArgumentException("dst == null");
		if (!src.getType().isRectangularGrid()) throw new IllegalArgumentException("!src.getType().isRectangularGrid()");

		final CompoundKey<Geometry, Geometry> key = new CompoundKey<>(src, dst);
		IndexMap res = CACHE.get(key);
		if (res != null) return res;

		//noinspection VariableNotUsedInsideIf
		final EditableGeoPoint srcEditablePoint = (src.getGeoDatum() == dst.getGeoDatum()) ? null : src.getGeoDatum().createEditablePoint();
		//noinspection VariableNotUsedInsideIf
		final EditableGeoPoint dstEditablePoint = (srcEditablePoint == null) ? null : dst.getGeoDatum().createEditablePoint();

		final int[] srcIndices = new int[dst.size() * 4];
		final int[] dstIndices = new int[dst.size() * 4];
		final double[] weights = new double[dst.size() * 4];
		final int rows = src.getRows();
		final int cols = src.getCols();
		int j = 0;
		for (int i = 0, n = dst.size(); i < n; i++) {
			final double x;
			final double y;
			if (srcEditablePoint == null) {
				x = dst.getX(i);
				y = dst.getY(i);
			} else {
				dstEditablePoint.setXYZ(dst.getX(i), dst.getY(i), 0d);
				srcEditablePoint.setLatLongZ(dstEditablePoint.getLatitude(), dstEditablePoint.getLongitude(), 0d);
				x = srcEditablePoint.getX();
				y = srcEditablePoint.getY();
			}

			final double col = src.getCol(x);
			final double row = src.getRow(y);

			// A tenth of a cell of slack around the grid still counts as inside; such points are
			// clamped to the edge cells below.
			final boolean insideGrid = -0.1 < col && col < (cols + 0.1) && -0.1 < row && row < (rows + 0.1);
			if (!insideGrid) {
				srcIndices[j] = -1;
				dstIndices[j] = i;
				j++;
			} else {
				// Cell centres sit at col + 0.5, so this finds the centre to the left: col 2.75
				// gives leftCol 2 and, with equal-width columns, xFraction 0.25.
				int leftCol = MathUtils.floor(col - 0.5);
				final double xFraction;
				// Before the first centre or after the last, the point takes that edge column
				// alone with fraction 0.
				if (leftCol < 0) {
					leftCol = 0;
					xFraction = 0;
				} else if (leftCol >= cols - 1) {
					leftCol = cols - 1;
					xFraction = 0;
				} else {
					final double left = src.getX(leftCol);
					final double right = src.getX(leftCol + 1);
					// On grids across the antimeridian getCol may have moved x by a full turn, so x is
					// taken back from col within the column that holds it.
					final int c = MathUtils.floor(col);
					final double gridX = src.getX(c) + (col - c - 0.5) * src.getColumnWidth(c);
					xFraction = (gridX - left) / (right - left);
				}

				int upperRow = MathUtils.floor(row - 0.5);
				final double yFraction;
				if (upperRow < 0) {
					upperRow = 0;
					yFraction = 0;
				} else if (upperRow >= rows - 1) {
					upperRow = rows - 1;
					yFraction = 0;
				} else {
					// getY takes a cell index, so the first cell of a row gives that row's y.
					final double top = src.getY(upperRow * cols);
					final double down = src.getY(upperRow * cols + cols);

					// Measured downward from the upper row's centre, so a point on that centre
					// gives 0.
					yFraction = (top - y) / (top - down);
				}

				final double oneMinXFraction = Math.max(0, 1 - xFraction);
				final double oneMinYFraction = Math.max(0, 1 - yFraction);
				assert yFraction >= 0;
				assert yFraction <= 1;
				assert xFraction >= 0;
				assert xFraction <= 1;
				assert oneMinXFraction >= 0;
				assert oneMinXFraction <= 1;
				assert oneMinYFraction >= 0;
				assert oneMinYFraction <= 1;

				double totalWeight = 0;

				final double upperLeftWeight = oneMinYFraction * oneMinXFraction;
				// Corners with zero weight are skipped, so a point on a centre line or near an
				// edge gets two or one entries; row 1.5 gives yFraction 0 and, with the column
				// example, only the upper pair with weights 0.75 and 0.25.
				if (upperLeftWeight > 0) {
					totalWeight += upperLeftWeight;
					srcIndices[j] = upperRow * cols + leftCol;
					dstIndices[j] = i;
					weights[j] = upperLeftWeight;
					j++;
				}

				final double upperRightWeight = oneMinYFraction * xFraction;
				if (upperRightWeight > 0) {
					totalWeight += upperRightWeight;
					srcIndices[j] = upperRow * cols + leftCol + 1;
					dstIndices[j] = i;
					weights[j] = upperRightWeight;
					j++;
				}

				final double lowerRightWeight = yFraction * xFraction;
				if (lowerRightWeight > 0) {
					totalWeight += lowerRightWeight;
					srcIndices[j] = (upperRow + 1) * cols + leftCol + 1;
					dstIndices[j] = i;
					weights[j] = lowerRightWeight;
					j++;
				}

				final double lowerLeftWeight = yFraction * oneMinXFraction;
				if (lowerLeftWeight > 0) {
					totalWeight += lowerLeftWeight;
					srcIndices[j] = (upperRow + 1) * cols + leftCol;
					dstIndices[j] = i;
					weights[j] = lowerLeftWeight;
					j++;
				}

				assert 0.99999 < totalWeight && totalWeight < 1.00001;
			}
		}

		// Only the j entries actually written are kept.
		res = new IndexMap(IntArrayUtils.resize(srcIndices, j), IntArrayUtils.resize(dstIndices, j), DoubleArrayUtils.resize(weights, j));
		return CACHE.cache(key, res, res.getMemorySize());
	}
}
