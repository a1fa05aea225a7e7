package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.IntSet;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

/**
 * Utility class for ScatteredPointSearcher. Only handles irregular points.
 */
final class ScatteredPointSearcherUtils {
    private ScatteredPointSearcherUtils() {
    }

    /**
     * Returns the supplied {@link Geometry} in the given datum: the geometry itself if it already has that datum,
     * otherwise a converted {@link PointsGeometry}.
     */
    static Geometry toScatteredPoints(Geometry geometry, GeoDatum geoDatum) {
        // The check is by reference. A geometry already in the target datum is returned itself,
        // without conversion.
        if (geometry.getGeoDatum() == geoDatum) return geometry;
        double[] newXs = new double[geometry.size()];
        double[] newYs = new double[geometry.size()];
        double[] newZs = new double[geometry.size()];
        EditableGeoPoint srcPoint = geometry.getGeoDatum().createEditablePoint();
        EditableGeoPoint dstPoint = geoDatum.createEditablePoint();
        for (int i = 0; i < newXs.length; i++) {
            srcPoint.setXYZ(geometry.getX(i), geometry.getY(i), geometry.getZ(i));
            dstPoint.copyFrom(srcPoint);
            newXs[i] = dstPoint.getX();
            newYs[i] = dstPoint.getY();
            newZs[i] = dstPoint.getZ();
        }
        return new PointsGeometry(geoDatum, newXs, newYs, newZs);
    }

    // ********************************************************** regular grid *****************************************

    /**
     * This search class requires regular coverings/axis-aligned/square grids of geometries.
     *
     * @param approximateCellCount hint for size of returned geometry
     * @return regular square geometry covering srcGeometry; null if all grid coordinates
     *         are equal or NaN, or srcGeometry only contains 0 or 1 coordinates.
     */
    static RegularGridGeometry getCoveringSquareCells(Geometry srcGeometry, int approximateCellCount) {
        // At most one point leaves nothing to partition into cells.
        if (srcGeometry.size() <= 1) return null; // nothing to search for

        // retrieve bounding box
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        double minLonR = Double.POSITIVE_INFINITY, maxLonR = Double.NEGATIVE_INFINITY;
        GeoDatum geoDatum = srcGeometry.getGeoDatum();
        boolean wgs = geoDatum == GeoDatum.WGS_1984;
        for (int i = 0, n = srcGeometry.size(); i < n; i++) {
            double x = srcGeometry.getX(i);
            double y = srcGeometry.getY(i);
            if (x != x || y != y) continue; // NaNs

            if (x > maxX) maxX = x;
            if (x < minX) minX = x;
            if (y > maxY) maxY = y;
            if (y < minY) minY = y;

            if (wgs) {
                // Negative longitudes are shifted into 0..360. Example: longitudes 179 and -179
                // span 358 normally but only 2 after shifting (179 to 181).
                double lonR = x >= 0 ? x : x + 360d;
                if (lonR > maxLonR) maxLonR = lonR;
                if (lonR < minLonR) minLonR = lonR;
            }
        }

        // all points are NaN
        if (minX == Double.POSITIVE_INFINITY) return null;

        // special case: all points are equal
        if (minX == maxX && minY == maxY) return null;

        // expand to regular coverage
        double height = maxY - minY;
        double width = maxX - minX;
        assert height >= 0;
        assert width >= 0;
        if (wgs) {
            double widthR = maxLonR - minLonR;
            // The shifted span is used only when it is nonzero and less than half the normal span,
            // that is, when the points straddle ±180.
            if (widthR != 0 && widthR < width / 2) {
                width = widthR;
                minX = minLonR;
            }
        }

        // decide on rows/cols/cellSize
        int rows, cols;
        double cellSize;
        // A zero width means all points lie on one vertical line, so a single column of cells is
        // used.
        if (width == 0) {
            rows = approximateCellCount;
            cols = 1;
            cellSize = height / rows;
        } else if (height == 0) {
            cols = approximateCellCount;
            rows = 1;
            cellSize = width / cols;
        } else {
            // Example: width 1000, height 400 and 10000 cells give a cell size of about 6.32, 159
            // columns and 64 rows.
            cellSize = Math.sqrt(width * height / approximateCellCount);
            cols = MathUtils.ceil(width / cellSize);
            rows = MathUtils.ceil(height / cellSize);
        }

        // define the first cell center using the cell size (has to coincide with minX and maxY)
        GeoPoint firstCellCenter = geoDatum.createXYZ(minX + cellSize / 2, maxY - cellSize / 2, 0);
        return RegularGridGeometry.create(geoDatum, firstCellCenter, cellSize, cellSize, rows, cols);
    }

    static double getTolerance(GeoDatum geoDatum) {
        if (geoDatum.isUsingMeters()) {
            // Projected coordinates are taken to be equal within 1 metre.
            return 1.0;
        } else if (geoDatum == GeoDatum.WGS_1984) {
            return 9e-06;
        } else if (geoDatum == GeoDatum.WGS_1984_RADIANS) {
            // This is the 9e-06 degree tolerance expressed in radians (9e-06 * π / 180).
            return 1.5707963267948966e-07;
        } else {
            // For any other datum, only exact equality counts.
            return 0;
        }
    }

    /**
     * Creates a (new) buffer structure that holds all indices seperated by regular-grid-cell. The regular geometry MUST
     * cover all scattered points.
     *
     * @return srcIndices[row * cols + col]  that refer to scattered points that lie within coveringRegularGeometry(row, col).
     */
    static int[][] getIndicesPerRegularCell(RegularGridGeometry coveringRegularGeometry, Geometry scatteredPoints) {
        // determine size of each inner list
        final int[] counts = new int[coveringRegularGeometry.size()];
        // The first pass counts points per cell so that each cell's array can be allocated at its
        // exact size.
        for (int i = 0, n = scatteredPoints.size(); i < n; i++) {
            double x = scatteredPoints.getX(i);
            double y = scatteredPoints.getY(i);
            if (x != x || y != y) continue; // NaNs
            int index = coveringRegularGeometry.indexOf(x, y);
            assert index != -1;
            counts[index]++;
        }

        // create the inner array per cell
        final int[][] res = new int[coveringRegularGeometry.size()][];
        for (int i = 0; i < res.length; i++) {
            int count = counts[i];
            // Empty cells share one empty array instead of allocating a new one.
            res[i] = count == 0 ? IntArrayUtils.EMPTY_ARRAY : new int[count];
        }
        // From here on, counts serves as the next write position per cell.
        Arrays.fill(counts, 0); // reuse array

        // add data
        for (int i = 0, n = scatteredPoints.size(); i < n; i++) {
            double x = scatteredPoints.getX(i);
            double y = scatteredPoints.getY(i);
            if (x != x || y != y) continue; // NaNs
            int index = coveringRegularGeometry.indexOf(x, y);
            assert index != -1;
            int count = counts[index];
            // Indices go in ascending order within each cell.
            res[index][count] = i;
            counts[index] = count + 1;
        }

        // verify result, because popular bugs (e.g. wrong cellWidth, size) will be noticed here
        assert containsAllCell(res, scatteredPoints);

        return res;
    }

    // ************************************************* cells and coordinates *****************************************

    /**
     * Returns a search radius big enough to reach every cell of squareCells from (x, y).
     */
    static double getSearchRadiusToReachAll(double x, double y, RegularGridGeometry squareCells) {
        assert squareCells.getGeoDatum().isUsingMeters();
        int rows = squareCells.getRows();
        int cols = squareCells.getCols();
        double cellSize = squareCells.getCellWidth();

        GeoPoint northWest = squareCells.getNorthWest();
        double west = northWest.getX();
        double north = northWest.getY();
        // The east and south edges are derived from the cell counts, since only the north-west
        // corner is stored.
        double east = west + cols * cellSize;
        double south = north - rows * cellSize;

        double nw = distanceMeters(x, y, west, north);
        double ne = distanceMeters(x, y, east, north);
        double se = distanceMeters(x, y, east, south);
        double sw = distanceMeters(x, y, west, south);

        // distance to the farthest corner plus a margin
        return MathUtils.max(nw, ne, se, sw) + 1;
    }

    private static double distanceMeters(double x1, double y1, double x2, double y2) {
        return MathUtils.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Assumes a datum of WGS1984, in degrees or radians.
     */
    @SuppressWarnings({"SuspiciousNameCombination"})
    static double distanceMetersWgs84(GeoDatum geoDatum, double lat1, double lon1, double lat2, double lon2) {
        if (geoDatum == GeoDatum.WGS_1984) {
            return GeoPointUtils.distanceMeters(lat1, lon1, lat2, lon2);
        } else if (geoDatum == GeoDatum.WGS_1984_RADIANS) {
            // Radian inputs are converted so the same degree-based distance is used.
            return GeoPointUtils.distanceMeters(Math.toDegrees(lat1), Math.toDegrees(lon1), Math.toDegrees(lat2), Math.toDegrees(lon2));
        }
        // Reached only for datums other than the two WGS84 variants.
        throw new RuntimeException();
    }

    // ************************************************* verification **************************************************

    /**
     * Tests if all non-NaN points in the specified geometry are part of at least 1 inner list.
     */
    static boolean containsAllCell(int[][] indicesPerRegularCell, Geometry geometry) {
        // Every index stored in any cell is collected for the membership test below.
        IntSet set = new IntSet(IntArrayUtils.join(indicesPerRegularCell));
        for (int i = 0, n = geometry.size(); i < n; i++) {
            double x = geometry.getX(i);
            double y = geometry.getY(i);
            if (x != x || y != y) continue; // NaNs
            if (!set.contains(i)) return false;
        }
        return true;
    }

// ********************************************* other interesting subroutines **************************************

    /**
     * Returns the first index whose point equals (x, y) within the tolerance, or -1 if there is none.
     */
    static int exactMatch(Geometry geometry, int[] indices, double x, double y, double tolerance) {
        for (int index : indices) {
            double centerX = geometry.getX(index);
            double centerY = geometry.getY(index);
            // The first index in cell order within the tolerance is returned, not necessarily the
            // nearest.
            if (MathUtils.almostEquals(x, centerX, tolerance) && MathUtils.almostEquals(y, centerY, tolerance)) {
                return index;
            }
        }
        return -1;
    }

}
