package nl.ixvodex.util.coverage;

import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Quadrant;
import nl.ixvodex.util.SortUtils;
import nl.ixvodex.util.geodatum.GeoDatum;

import org.apache.log4j.Logger;

/**
 * <p>Simple irregular point searcher implementation. The implementation generates a
 * {@link RegularGridGeometry square cell regular geometry covering} the given
 * {@link Geometry irregular geometry} and assigns the geometry points to cells.
 * <p>When searching for points (by calling {@link #findClosestPoints}), the cells around the
 * search coordinate are scanned with a growing search radius until enough points are found.
 * <p>The {@link #ScatteredPointSearcher constructor} accepts a target datum. Points
 * to be searched for should have this datum. If the {@link GeoDatum#isUsingMeters() coordinates
 * are projected}, points are searched in meters, otherwise all points are compared using
 * WGS84 distances.
 *
 * <p><strong>
 * This class is not designed for large {@link RegularGridGeometry regular geometries}.</strong>
 */
public class ScatteredPointSearcher {

    private static final Logger log = Logger.getLogger(ScatteredPointSearcher.class);

    /**
     * Holds the input points converted to geoDatum, so indices here are the same as indices into
     * the constructor's geometry.
     */
    private final Geometry scatteredPoints; // points to be searched for, projected if needed
    private final RegularGridGeometry squareCells; // null if there are 0 or 1 points, all points are NaN or all points are equal
    private final GeoDatum geoDatum;
    private final int[][] scatteredIndicesPerRegularCell; // index: row * cols + col

    /**
     * The epsilon to be used to check for equality of irregular coordinates.
     */
    private final double tolerance;

    /**
     * Constructor
     *
     * @param irregularGeometry not null; does not have to have a different datum than the geoDatum
     */
    public ScatteredPointSearcher(Geometry irregularGeometry, GeoDatum geoDatum) {
        if (irregularGeometry == null) throw new IllegalArgumentException("irregularGeometry == null");
        if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
        // Only these datums are accepted because distances are computed either in metres or with
        // WGS84 distances, and no other case is handled.
        if (geoDatum != GeoDatum.WGS_1984 && geoDatum != GeoDatum.WGS_1984_RADIANS && !geoDatum.isUsingMeters()) {
            throw new IllegalArgumentException("Only WGS84 and projections using meters are supported");
        }
        if (irregularGeometry.getType().isRectangularGrid()) {
            log.warn("The ScatteredPointSearcher is not designed for rectangular grids. Use bilinear instead)");
        }

        this.geoDatum = geoDatum;
        this.scatteredPoints = ScatteredPointSearcherUtils.toScatteredPoints(irregularGeometry, geoDatum);
        // Equal sizes are required so that every index returned by a search refers to the same
        // point in the caller's geometry.
        assert irregularGeometry.size() == scatteredPoints.size();
        this.squareCells = ScatteredPointSearcherUtils.getCoveringSquareCells(scatteredPoints, Math.min(irregularGeometry.size(), Math.min(irregularGeometry.size(), 10000)));
        // With no covering cells, no cell index or tolerance exists, and searches go through
        // findSinglePoint instead.
        if (squareCells == null) {
            // special 'no data' case (n == 0, n == 1, all NaN or all equal points)
            scatteredIndicesPerRegularCell = null;
            tolerance = 0;
        } else {
            scatteredIndicesPerRegularCell = ScatteredPointSearcherUtils.getIndicesPerRegularCell(squareCells, scatteredPoints);
            // The tolerance is only used by exactMatch, which is reachable only when cells exist.
            tolerance = ScatteredPointSearcherUtils.getTolerance(scatteredPoints.getGeoDatum());
        }
    }

    /**
     * Finds a number of points near a specified location (x,y).
     */
    public int findClosestPoints(double x, double y, double z, double xMultiplier, double yMultiplier, double zMultiplier, double searchRadius, int maxNumberOfPoints, Quadrant quadrant, int hintIndex, int[] indexBuffer, double[] distanceBuffer) {
        if (indexBuffer == null) throw new IllegalArgumentException("indexBuffer == null");
        if (distanceBuffer == null) throw new IllegalArgumentException("distanceBuffer == null");
        if (indexBuffer.length == 0) throw new IllegalArgumentException("indexBuffer.length == 0");
        if (indexBuffer.length != distanceBuffer.length) throw new IllegalArgumentException("indexBuffer.length != distanceBuffer.length");
        if (maxNumberOfPoints < 0) throw new IllegalArgumentException("maxNumberOfPoints < 0");
        if (searchRadius < 0) throw new IllegalArgumentException("searchRadius < 0d");
        // The WGS84 search ignores multipliers and z, so non-default values are only accepted for
        // projected datums.
        if (xMultiplier != 1 && !geoDatum.isUsingMeters()) throw new IllegalArgumentException("xMultiplier != 1d && !geoDatum.isUsingMeters()");
        if (yMultiplier != 1 && !geoDatum.isUsingMeters()) throw new IllegalArgumentException("yMultiplier != 1d && !geoDatum.isUsingMeters()");
        if (zMultiplier != 0 && !geoDatum.isUsingMeters()) throw new IllegalArgumentException("zMultiplier != 0d && !geoDatum.isUsingMeters()");
        // x != x is true only for NaN, and a NaN location has no closest point.
        if (x != x) return 0;
        if (y != y) return 0;

        // nothing requested
        if (maxNumberOfPoints == 0) {
            return 0;
        }

        // special case: no covering cells (0 or 1 points, all NaN or all equal)
        if (squareCells == null) {
            // In this case every non-NaN point lies at the same location, so the first one found
            // is the only candidate.
            return findSinglePoint(x, y, searchRadius, indexBuffer, distanceBuffer);
        }

        // try an exact match: if the coordinate x,y is found, simply return that coordinate without searching the neighborhood
        if (maxNumberOfPoints == 1 && quadrant == null) {
            int index = exactMatch(x, y, hintIndex);
            if (index != -1) {
                assert !Double.isNaN(scatteredPoints.getX(index)) && !Double.isNaN(scatteredPoints.getY(index));
                indexBuffer[0] = index;
                // A match within the tolerance is reported as distance 0 even if the coordinates
                // differ slightly.
                distanceBuffer[0] = 0;
                return 1;
            }
        }

        // find points
        int res;
        // This uses the datum of the converted points, which equals geoDatum after construction.
        if (scatteredPoints.getGeoDatum().isUsingMeters()) {
            res = searchPointsInMeters(x, y, z, xMultiplier, yMultiplier, zMultiplier, searchRadius, maxNumberOfPoints, quadrant, indexBuffer, distanceBuffer);
        } else {
            // Geographic points are scanned one by one without using the cells. Latitude is passed
            // first.
            res = searchPointsInWgs84(y, x, searchRadius, maxNumberOfPoints == 1, quadrant, indexBuffer, distanceBuffer);
        }

        // buffer too small
        if (res > indexBuffer.length) return res;

        // points found, now sort by distance and return
        SortUtils.sort(distanceBuffer, indexBuffer, 0, res);
        // The buffers may hold more than maxNumberOfPoints entries. After sorting, the first ones
        // returned are the closest.
        return Math.min(res, maxNumberOfPoints);
    }


    /**
     * Used when there are no covering cells: returns the first non-NaN point if it lies within the search radius.
     */
    private int findSinglePoint(double x, double y, double searchRadius, int[] indexBuffer, double[] distanceBuffer) {
        // essentially this works the same as searchPointsInMeters, but is considerably easier code :)
        final Geometry scatteredPoints = this.scatteredPoints;
        final GeoDatum geoDatum = this.geoDatum;
        final boolean usingMeters = scatteredPoints.getGeoDatum().isUsingMeters();
        for (int i = 0, n = scatteredPoints.size(); i < n; i++) {
            double sx = scatteredPoints.getX(i);
            double sy = scatteredPoints.getY(i);
            if (sx != sx || sy != sy) continue; // NaNs
            double distance = usingMeters ? MathUtils.hypot(x - sx, y - sy) : ScatteredPointSearcherUtils.distanceMetersWgs84(geoDatum, y, x, sy, sx);
            // All non-NaN points coincide, so if the first one is out of range, every point is.
            if (distance > searchRadius) return 0; // this is the closest point, it lies too far
            indexBuffer[0] = i; // this is the closest point, and it lies within search radius
            distanceBuffer[0] = distance;
            return 1;
        }
        return 0;
    }

    // ***************************************************** search points in meters **************************************************

    private int searchPointsInMeters(
            double x, double y, double z,
            double xMultiplier, double yMultiplier, double zMultiplier,
            double horizontalSearchRadiusMeters, int desiredNumberOfPoints, Quadrant quadrant,
            int[] indexBuffer, double[] distanceBuffer) {
        final double row = squareCells.getRow(y); // row of specified location
        final double col = squareCells.getCol(x); // col of specified location
        final int rows = squareCells.getRows();
        final int cols = squareCells.getCols();
        final double cellSize = squareCells.getCellWidth();
        final Geometry scatteredPoints = this.scatteredPoints;
        final int[][] scatteredIndicesPerRegularCell = this.scatteredIndicesPerRegularCell;
        // The radius is capped at the reach of the whole grid. This lets the growing loop below
        // stop even for an infinite search radius.
        final double limitedSearchRadius = Math.min(horizontalSearchRadiusMeters, ScatteredPointSearcherUtils.getSearchRadiusToReachAll(x, y, squareCells));
        final boolean onlyClosest = desiredNumberOfPoints == 1;

        // try to find points within 1 cell from the target point
        // try to find points within 2 cells from the target point
        // etc.
        double smallerSearchRadius = Math.min(limitedSearchRadius, cellSize / 2);
        // The radius grows by one cell per pass. Example: cellSize 100 and a limited radius of 350
        // give passes at 50, 150, 250 and 350.
        for (; ; ) {
            int res = findPointsInMeters(scatteredPoints, scatteredIndicesPerRegularCell, rows, cols, row, col, x, y, z, xMultiplier, yMultiplier, zMultiplier, cellSize, smallerSearchRadius, onlyClosest, quadrant, indexBuffer, distanceBuffer);
            // Each pass searches from scratch and overwrites the buffers, so only the last pass's
            // result counts.
            if (res >= desiredNumberOfPoints || smallerSearchRadius == limitedSearchRadius) {
                // Only stored entries are converted, because res may exceed the buffer length.
                final int n = Math.min(res, distanceBuffer.length);
                for (int i = 0; i < n; i++) {
                    // The helpers collect squared distances, and these become real distances only
                    // here.
                    distanceBuffer[i] = Math.sqrt(distanceBuffer[i]);
                }
                assert res >= 0 || horizontalSearchRadiusMeters != Double.POSITIVE_INFINITY;
                return res;
            }

            // search again, this time with a bigger radius (1 more cell)
            smallerSearchRadius = Math.min(limitedSearchRadius, smallerSearchRadius + cellSize);
        }
    }

    /**
     * Does an exact match for the specified point within the tolerance.
     *
     * @param x       x-coordinate
     * @param y       y-coordinate
     * @param hintIndex index to try first
     * @return an index of a point equal to this point, or -1 if not found
     */
    private int exactMatch(double x, double y, int hintIndex) {
        final Geometry scatteredPoints = this.scatteredPoints;
        // The hint is checked first to avoid a cell lookup when the caller already knows a likely
        // index.
        if (0 <= hintIndex && hintIndex < scatteredPoints.size() - 1) {
            if (MathUtils.almostEquals(scatteredPoints.getX(hintIndex), x, tolerance) && MathUtils.almostEquals(scatteredPoints.getY(hintIndex), y, tolerance)) {
                return hintIndex;
            }
        }

        final int squareCellIndex = squareCells.indexOf(x, y);
        final int[][] scatteredIndicesPerRegularCell = this.scatteredIndicesPerRegularCell;

        // -1 means (x, y) lies outside the covering grid, so no point can match it.
        if (squareCellIndex == -1) return -1;

        final int[] centerIndices = scatteredIndicesPerRegularCell[squareCellIndex];
        return ScatteredPointSearcherUtils.exactMatch(scatteredPoints, centerIndices, x, y, tolerance);
    }

    /**
     * Finds all irregular points within a distance of the search coordinate, and stores them in the buffers specified.
     *
     * @param row position of search coordinate in units of grid cells
     * @param col position of search coordinate in units of grid cells
     * @return the number of points found, which might be larger than the length of indexBuffer/squaredDistanceBuffer
     */
    private static int findPointsInMeters(
            Geometry scatteredPoints,
            int[][] srcIndicesPerRegularCell,
            int rows, int cols,
            double row, double col,
            double x, double y, double z,
            double xMultiplier, double yMultiplier, double zMultiplier,
            double cellSizeMeters, double horizontalSearchRadiusMeters,
            boolean onlyClosest, Quadrant quadrant,
            int[] indexBuffer, double[] squaredDistanceBuffer) {
        assert scatteredPoints.getGeoDatum().isUsingMeters();

        // determine which cols and rows to search within (searchRadiusInCells is basically horizontalSearchRadiusMeters translated to a distance in cells)
        final int searchRadiusInCells = MathUtils.ceil(horizontalSearchRadiusMeters / cellSizeMeters);

        final boolean west = quadrant == null || quadrant.isWest();
        final boolean east = quadrant == null || quadrant.isEast();
        final boolean north = quadrant == null || quadrant.isNorth();
        final boolean south = quadrant == null || quadrant.isSouth();

        // Rows are clamped to the grid. Without north, the range starts at the search cell's own
        // row. Example: row 4.3, 2 cells, north only gives rows 2 to 4.
        final int startRow = Math.max(0, Math.min(rows - 1, MathUtils.floor(row - (north ? searchRadiusInCells : 0))));
        final int endRow = Math.max(0, Math.min(rows - 1, MathUtils.floor(row + (south ? searchRadiusInCells : 0))));
        final int startCol = Math.max(0, Math.min(cols - 1, MathUtils.floor(col - (west ? searchRadiusInCells : 0))));
        final int endCol = Math.max(0, Math.min(cols - 1, MathUtils.floor(col + (east ? searchRadiusInCells : 0))));

        // search cells within range
        int res = 0;
        final double searchRadiusInCellsSquare = MathUtils.sqr(horizontalSearchRadiusMeters / cellSizeMeters);
        double squaredHorizontalSearchRadiusMeters = horizontalSearchRadiusMeters * horizontalSearchRadiusMeters;
        for (int i = startRow; i <= endRow; i++) {
            // find cells within search radius (filter out corners)
            for (int j = startCol; j <= endCol; j++) {
                // This is the squared distance, in cells, from this cell's nearest edge to the
                // search position. Corner cells farther than the radius are skipped.
                double radiusInCellsSquare = MathUtils.sqr(Math.max(0, Math.max(i - row, row - i - 1))) + MathUtils.sqr(Math.max(0, Math.max(j - col, col - j - 1)));

                if (!(radiusInCellsSquare > searchRadiusInCellsSquare)) {
                    // Cells are stored row-major, with index row * cols + col.
                    int[] indices = srcIndicesPerRegularCell[i * cols + j];
                    if (indices.length != 0) {
                        // this cell must contain points! check if they meet our criteria
                        res = findMorePointsInMeters(scatteredPoints, indices, x, y, z, xMultiplier, yMultiplier, zMultiplier, squaredHorizontalSearchRadiusMeters, onlyClosest, quadrant, indexBuffer, squaredDistanceBuffer, res);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Extends indexBuffer and squaredDistanceBuffer with more points, based on the method arguments and based on the
     * points currently in the buffers (alreadyFound).
     *
     * @param indexBuffer           will be changed to accept the new indices, and its length is assumed to be equal to that of squaredDistanceBuffer
     * @param squaredDistanceBuffer squared distances corresponding to indexBuffer (same size)
     * @return the new number of points found; this may exceed the buffer length - points that do not fit are not stored
     *         but still counted
     */
    private static int findMorePointsInMeters(
            Geometry geometry, int[] indices,
            double x, double y, double z,
            double xMultiplier, double yMultiplier, double zMultiplier,
            double squaredSearchRadiusMeters,
            boolean onlyClosest, Quadrant quadrant, int[] indexBuffer, double[] squaredDistanceBuffer, int alreadyFound) {
        assert geometry.getGeoDatum().isUsingMeters();
        int res = alreadyFound;

        final boolean hasXYMultiplier = xMultiplier != 1 || yMultiplier != 1;
        final boolean hasZMultiplier = zMultiplier != 0;

        assert !onlyClosest || alreadyFound <= 1;
        // In closest-only mode the buffer holds at most one candidate. Its distance is carried
        // over from earlier cells so a point only replaces it when strictly closer.
        double smallestSquaredDistance = onlyClosest && alreadyFound == 1 ? squaredDistanceBuffer[0] : Double.POSITIVE_INFINITY;
        for (int index : indices) {
            double srcX = geometry.getX(index);
            double srcY = geometry.getY(index);
            if (srcX != srcX || srcY != srcY) continue;

            double dx = srcX - x;
            double dy = srcY - y;
            // dx and dy are signed offsets from the search point, and the quadrant is tested on
            // them before any scaling.
            if (quadrant != null && !quadrant.contains(dx, dy)) continue;

            double squaredDistance = dx * dx + dy * dy;
            // The radius test uses the unscaled horizontal distance. The stored distance then
            // includes multipliers and z.
            if (squaredDistance > squaredSearchRadiusMeters) continue;

            if (hasXYMultiplier) {
                dx *= xMultiplier;
                dy *= yMultiplier;
                squaredDistance = dx * dx + dy * dy;
            }

            if (hasZMultiplier) {
                double srcZ = geometry.getZ(index);
                double dz = srcZ - z;
                dz *= zMultiplier;
                // A NaN z difference (dz != dz) adds nothing, so the point still counts with its
                // horizontal distance.
                if (dz == dz) squaredDistance += dz * dz; // a NaN z difference is ignored
            }

            if (onlyClosest) {
                if (squaredDistance < smallestSquaredDistance) {
                    smallestSquaredDistance = squaredDistance;
                    // Resetting to 0 makes the new closest point overwrite slot 0. The increment
                    // below restores the count to 1.
                    res = 0;
                } else {
                    // this point was not closer than the closest done so far
                    continue;
                }
            }

            // Points beyond the buffer are counted but not stored, so callers can detect overflow.
            if (res < indexBuffer.length) {
                indexBuffer[res] = index;
                squaredDistanceBuffer[res] = squaredDistance;
            }

            res++;
        }

        return res;
    }

    // ***************************************************** search points in wgs84 **************************************************

    private int searchPointsInWgs84(double lat, double lon, double searchRadius, boolean onlyClosest, Quadrant quadrant, int[] indexBuffer, double[] distancesBuffer) {
        final GeoDatum geoDatum = this.geoDatum;
        assert geoDatum == GeoDatum.WGS_1984 || geoDatum == GeoDatum.WGS_1984_RADIANS;

        // initialize
        int res = 0;
        Geometry scatteredGeometry = this.scatteredPoints;
        double smallestDistance = Double.POSITIVE_INFINITY;

        // search
        for (int i = 0, n = scatteredGeometry.size(); i < n; i++) {
            double srcLon = scatteredGeometry.getX(i);
            double srcLat = scatteredGeometry.getY(i);
            // NaN coordinates are skipped before any distance is computed.
            if (srcLon != srcLon || srcLat != srcLat) continue; // NaNs
            if (quadrant != null && !quadrant.contains(srcLon - lon, srcLat - lat)) continue;

            double distance = ScatteredPointSearcherUtils.distanceMetersWgs84(geoDatum, lat, lon, srcLat, srcLon);
            if (distance > searchRadius) continue;

            // Same single-slot replacement as in findMorePointsInMeters.
            if (onlyClosest) {
                if (distance < smallestDistance) {
                    smallestDistance = distance;
                    res = 0;
                } else {
                    continue; // this point was not closer than the closest found so far
                }
            }

            if (res < indexBuffer.length) {
                indexBuffer[res] = i;
                distancesBuffer[res] = distance;
            }

            res++;
        }

        return res;
    }

    /**
     * Returns true if the geometry from the constructor has size 0.
     */
    public boolean isEmpty() {
        return scatteredPoints.size() == 0;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public double getTolerance() {
        return tolerance;
    }
}
