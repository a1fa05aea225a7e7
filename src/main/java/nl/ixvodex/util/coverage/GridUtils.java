/*
 * Static grid helpers for values stored row-major in flat arrays, where cell index = column + row
 * * cols. The helpers reverse the row or column order in place, draw straight lines between cells,
 * turn a multipoint profile into grid cell indices and a ProfileGeometry, and select the grid
 * points that fall inside a polygon. A profile goes through these steps in order: each point is
 * snapped to its closest grid index, getLineIndices fills the cells between consecutive indices,
 * adjacent repeats are dropped, and createProfileGeometry then reads centres, bottom and top z and
 * cumulative chainage for those cells. No state is shared between calls.
 */
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayList;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;

public final class GridUtils {

    private GridUtils() {
    }

    /**
     * Swaps row r with row rows - 1 - r in place for the first rows / 2 rows, so the middle row of
     * an odd count is left alone. For example, with rows = 3 and cols = 2, elements 0 and 1 trade
     * places with elements 4 and 5. The argument order here is (cols, rows), the reverse of the
     * float overloads below.
     */
    public static void flipRows(final int[] values, final int cols, final int rows) {
        if (values == null) throw new IllegalArgumentException("values == null");
        if (values.length != rows * cols)
            throw new IllegalArgumentException("values.length != rows * cols");
        int row0offset = 0;
        int row1offset = rows - 1;
        final int rowsToSwap = rows / 2;
        for (int iRow = 0; iRow < rowsToSwap; iRow++) {
            final int row0min = row0offset * cols;
            final int row1min = row1offset * cols;
            // row0offset always equals iRow here, so this is row0min + cols, the exclusive end of
            // the upper row.
            final int row0max = (iRow + 1) * cols;
            for (int col0 = row0min, col1 = row1min; col0 < row0max; col0++, col1++) {
                int d = values[col0];
                values[col0] = values[col1];
                values[col1] = d;
            }
            row0offset++;
            row1offset--;
        }
    }

    public static void reverseOrderRows(float[] values, Geometry geometry) {
        if (geometry == null) throw new IllegalArgumentException("geometry == null");
        // The geometry's sizes are passed in the (rows, cols) order that the float overload
        // expects.
        reverseOrderRows(values, geometry.getRows(), geometry.getCols());
    }

    /**
     * Uses the same pairwise row swap as flipRows, but on float values and with the arguments in
     * (rows, cols) order.
     */
    public static void reverseOrderRows(float[] values, int rows, int cols) {
        if (values == null) throw new IllegalArgumentException("values == null");
        if (values.length != rows * cols)
            throw new IllegalArgumentException("values.length != rows * cols");
        int row0offset = 0;
        int row1offset = rows - 1;
        int rowsToSwap = rows / 2;
        for (int iRow = 0; iRow < rowsToSwap; iRow++) {
            int row0min = row0offset * cols;
            int row1min = row1offset * cols;
            int row0max = (iRow + 1) * cols;
            for (int col0 = row0min, col1 = row1min; col0 < row0max; col0++, col1++) {
                float d = values[col0];
                values[col0] = values[col1];
                values[col1] = d;
            }
            row0offset++;
            row1offset--;
        }
    }

    public static void reverseOrderCols(float[] values, int rows, int cols) {
        if (values == null) throw new IllegalArgumentException("values == null");
        if (values.length != rows * cols)
            throw new IllegalArgumentException("values.length != rows * cols");

        for (int iRow = 0; iRow < rows; iRow++) {
            // Each row occupies the cols values starting at iRow * cols, and that span is reversed
            // in place, which mirrors the grid left to right.
            FloatArrayUtils.reverse(values, iRow * cols, cols);
        }
    }

    /**
     * Gets the cells along a straight line from one flat index to another by stepping one cell at
     * a time along the longer axis. The fractional position on the other axis is tracked in a
     * float. The result holds max(|dx|, |dy|) + 1 indices, starting at startIndex and ending at
     * endIndex. The rows argument only sizes the list.
     */
    public static int[] getLineIndices(int startIndex, int endIndex, int cols, int rows) {
        // Get index of X and Y on grid
        int x0 = startIndex % cols;
        int y0 = startIndex / cols;
        int x1 = endIndex % cols;
        int y1 = endIndex / cols;

        // Initiate the result list to store the calculated values in.
        IntArrayList res = new IntArrayList(rows + cols);

        //Define dx and dy
        int dy = y1 - y0;
        int dx = x1 - x0;

        //Cell in which the start location is
        res.add(x0 + y0 * cols); // = starting location can be added immediately.

        // The axis with the larger change is stepped. For example, with cols = 10, start 0 is
        // (0,0) and end 23 is (3,2), so dx = 3 beats dy = 2 and m is 2/3. The position t then runs
        // 1.17, 1.83, 2.5, giving the cells 11, 12 and 23.
        if (Math.abs(dx) > Math.abs(dy)) {/* slope < 1 */
            float m = (float) dy / dx; /* compute slope */
            // The 0.5 start offset makes the later (int) truncation round the row position to the
            // nearest row instead of always rounding down.
            float t = 0.5f;
            t += (float) y0;
            // dx becomes the unit step (±1), and m is scaled by it so that t moves in the correct
            // direction when stepping backwards.
            dx = (dx < 0) ? -1 : 1;
            m *= (float) dx;
            while (x0 != x1) { /* break at end of line */
                x0 += dx;
                t += m;
                res.add(x0 + (int) t * cols);
            }
        } else
            /* slope >= 1 */
            {float m = (float) dx / dy; /* compute slope */
                float t = 0.5f;
                t += (float) x0;
                dy = (dy < 0) ? -1 : 1;
                m *= (float) dy;
                // When the start and end indices are the same, dx and dy are both 0 and m is NaN,
                // but this loop never runs, so only the start cell is returned.
                while (y0 != y1) { /* break at end of line */
                    y0 += dy;
                    t += m;
                    res.add((int) t + y0 * cols);
                }
            }
        return res.toArray();
    }

    /**
     * Lenient version of getProfileIndices. It skips any segment with an endpoint that has no
     * closest grid point, and any line that contains -1, and keeps the rest. It returns null only
     * when nothing remains.
     */
    public static int[] getIndicesForValidPartOfProfile(GeoMultiPoint geoMultiPoint, Geometry gridGeometry) {
        if (geoMultiPoint == null || geoMultiPoint.isEmpty() || gridGeometry == null)
            return null;
        // Calculate vertex indices closest to defined profile geometry points
        GeoPoint[] geoPoints = GeoPointUtils.toArray(geoMultiPoint);
        int[] profileVertexIndices = new int[geoPoints.length];
        for (int n = 0; n < geoPoints.length; n++) {
            // -1 marks a profile point for which no closest grid point was found.
            profileVertexIndices[n] = gridGeometry.indexOfClosestPoint(geoPoints[n]);
        }

        IntArrayList profileCellIndicesList = new IntArrayList();
        // If profileVertexIndices.length == 1 -> a line with start- and end index the same.
        // Catch this situation first.
        if (profileVertexIndices.length == 1) {
            if (profileVertexIndices[0] != -1)
                profileCellIndicesList.add(profileVertexIndices[0]);
        }
        // If there are multiple vertex indices, use these to calculate the cell indices.
        else {
            for (int n = 0; n < profileVertexIndices.length - 1; n++) {
                if (profileVertexIndices[n] == -1 || profileVertexIndices[n + 1] == -1)
                    continue;
                int[] tempProfileCellIndices = getLineIndices(profileVertexIndices[n], profileVertexIndices[n + 1], gridGeometry.getCols(), gridGeometry.getRows());
                if(!IntArrayUtils.contains(tempProfileCellIndices,-1))
                    profileCellIndicesList.addAll(tempProfileCellIndices);
            }
        }

        // Remove duplicate cell indices.
        for (int k = 0; k < profileCellIndicesList.size() - 1; k++) {
            // Consecutive duplicates appear because each segment's last cell is also the next
            // segment's first cell. Only adjacent repeats are removed, so a cell that the profile
            // crosses again later is kept. For example, [0, 11, 23, 23, 34] becomes [0, 11, 23,
            // 34].
            Integer index = profileCellIndicesList.get(k);
            while (k < profileCellIndicesList.size() - 1 && index.equals(profileCellIndicesList.get(k + 1))) {
                profileCellIndicesList.remove(k + 1);
            }
        }
        return profileCellIndicesList.isEmpty() ? null : profileCellIndicesList.toArray();
    }

    /**
     * All-or-nothing version. Any profile point or line cell that maps to -1 makes the whole
     * result null.
     */
    public static int[] getProfileIndices(GeoMultiPoint geoMultiPoint, Geometry gridGeometry) {
        if (geoMultiPoint == null || geoMultiPoint.isEmpty() || gridGeometry == null)
            return null;
        // Calculate vertex indices closest to defined profile geometry points.
        GeoPoint[] geoPoints = GeoPointUtils.toArray(geoMultiPoint);
        int[] profileVertexIndices = new int[geoPoints.length];
        for (int n = 0; n < geoPoints.length; n++) {
            profileVertexIndices[n] = gridGeometry.indexOfClosestPoint(geoPoints[n]);
        }

        IntArrayList profileCellIndicesList = new IntArrayList();
        // If profileVertexIndices.length == 1 -> a line with start- and end indices the same.
        // Catch this situation first.
        if (profileVertexIndices.length == 1) {
            // If index == -1, no grid point can be found closest to target point.
            if (profileVertexIndices[0] == -1)
                return null;
            // This single cell is later rejected by the size check on return, so a one-point
            // profile always yields null.
            profileCellIndicesList.add(profileVertexIndices[0]);
        }
        // If there are multiple vertex indices, use these to calculate the cell indices.
        else {
            for (int n = 0; n < profileVertexIndices.length - 1; n++) {
                // If one of the indices is -1, then there are locations outside the grid.
                if (profileVertexIndices[n] == -1 || profileVertexIndices[n + 1] == -1)
                    return null;
                int[] tempProfileCellIndices = getLineIndices(profileVertexIndices[n], profileVertexIndices[n + 1], gridGeometry.getCols(), gridGeometry.getRows());
                // If one of the calculated cell indices is -1 (outside grid), return null.
                if(IntArrayUtils.contains(tempProfileCellIndices,-1))
                    return null;
                profileCellIndicesList.addAll(tempProfileCellIndices);
            }
        }

        // Remove duplicate cell indices.
        for (int k = 0; k < profileCellIndicesList.size() - 1; k++) {
            Integer index = profileCellIndicesList.get(k);
            while (k < profileCellIndicesList.size() - 1 && index.equals(profileCellIndicesList.get(k + 1))) {
                profileCellIndicesList.remove(k + 1);
            }
        }
        // At least two cells are required. A profile whose points all snap to the same cell
        // therefore also returns null.
        return profileCellIndicesList.size() > 1 ? profileCellIndicesList.toArray() : null;
    }

    /**
     * Builds a profile along the cells from getProfileIndices. Each point is a cell centre, and
     * its chainage is the running sum of metersTo distances between consecutive centres. Bottom
     * and top arrays may be null when the geometry has no z values for these cells. Returns null
     * when getProfileIndices does.
     */
    public static Geometry createProfileGeometry(Geometry gridGeometry, GeoMultiPoint profileGeoMultiPoint) {
        int[] profileCellIndices = getProfileIndices(profileGeoMultiPoint, gridGeometry);
        if(profileCellIndices == null)
            return null;
        GeoPoint[] points = getCellCenters(gridGeometry, profileCellIndices);
        double[] bottoms = getCellCenterBottoms(gridGeometry, profileCellIndices);
        double[] tops =  getCellCenterTops(gridGeometry, profileCellIndices);
        double[] chainages = new double[points.length];
        chainages[0] = 0;
        double currentChainage = 0;
        for (int m = 1; m < points.length; m++) {
            // For example, with centres 30 m and then 40 m apart, the chainages are [0, 30, 70].
            currentChainage += points[m].metersTo(points[m - 1]);
            chainages[m] = currentChainage;
        }

        int n = 1;
        //remove loops from chainage line
        double lastChainage = chainages[0];
        // n becomes the length of the longest leading run of non-decreasing chainages. Everything
        // from the first drop onward is cut off.
        for (int i = 1; i < chainages.length; i++) {
            double chainage = chainages[i];
            if (chainage < lastChainage)
                break;
            lastChainage = chainage;
            n++;
        }

        // All arrays are cut to the same n so that point, chainage, bottom and top stay aligned by
        // index.
        chainages = DoubleArrayUtils.resize(chainages, n);
        if (bottoms != null) bottoms = DoubleArrayUtils.resize(bottoms, n);
        if (tops != null) tops = DoubleArrayUtils.resize(tops, n);
        if (points.length != n) {
            points = ObjectArrayUtils.resize(points, new GeoPoint[n]);
        }
        return new ProfileGeometry(chainages, bottoms, tops, points, null);
    }

    /**
     * Tests every grid point against the polygon, so the cost grows with the cell count times the
     * vertex count. Returns null when no grid point is inside.
     */
    public static int[] getIndicesInsidePolygon(GeoMultiPoint geoMultiPoint, Geometry gridGeometry) {
        if (geoMultiPoint == null || geoMultiPoint.isEmpty() || gridGeometry == null)
            return null;
        double[] xsPolygon = new double[geoMultiPoint.size()];
        double[] ysPolygon = new double[geoMultiPoint.size()];
        for (int n = 0; n < geoMultiPoint.size(); n++) {
            xsPolygon[n] = geoMultiPoint.getX(n);
            ysPolygon[n] = geoMultiPoint.getY(n);
        }

        IntArrayList cellIndicesList = new IntArrayList();

        for (int index = 0; index < gridGeometry.size(); index++) {
            double x = gridGeometry.getX(index);
            double y = gridGeometry.getY(index);
            // The vertex arrays are copied once outside the loop so the point-in-polygon test can
            // run over the full vertex range for each cell.
            if (GeoPointUtils.contains(x, y, xsPolygon, ysPolygon, 0, xsPolygon.length))
                cellIndicesList.add(index);
        }
        return cellIndicesList.isEmpty() ? null : cellIndicesList.toArray();
    }

    public static boolean isPolygonInsideGrid(GeoMultiPoint geoMultiPoint, Geometry gridGeometry) {
        if (geoMultiPoint == null) throw new IllegalArgumentException("geoMultiPoint == null");
        if (geoMultiPoint.isEmpty()) throw new IllegalArgumentException("geoMultiPoint.isEmpty()");
        if (gridGeometry == null) throw new IllegalArgumentException("gridGeometry == null");

        PolygonGeometry polygonGeometry = new PolygonGeometry(geoMultiPoint);
        // The answer rests only on this SUM area map: true when it exists and holds at least one
        // entry. It does not check each polygon vertex separately.
        IndexMap indexMap = AreaIndexMapFactory.create(gridGeometry, polygonGeometry, AreaIndexMapFactory.Type.SUM);
        return indexMap != null && indexMap.size() >= 1;
    }

    /**
     * Returns one geometry point per index, in the same order as the indices, so the result lines
     * up with celIndices.
     */
    public static GeoPoint[] getCellCenters(Geometry geometry, int[] celIndices) {
        GeoPoint[] res = new GeoPoint[celIndices.length];
        for (int i = 0; i < celIndices.length; i++) {
            res[i] = geometry.getPoint(celIndices[i]);
        }
        return res;
    }

    /**
     * The array is allocated on the first non-NaN bottom and pre-filled with NaN, so cells without
     * a bottom stay NaN. Null is returned when every bottom is NaN or the index array is empty.
     */
    public static double[] getCellCenterBottoms(Geometry geometry, int[] celIndices){
        double[] res = null;
        for(int i = 0; i < celIndices.length; i++){
            double bottom = geometry.getBottomZ(celIndices[i]);
            if(!Double.isNaN(bottom)){
                if(res == null) {
                    res = new double[celIndices.length];
                    Arrays.fill(res, Double.NaN);
                }
                res[i] = bottom;
            }
        }
        return res;
    }

    /**
     * Same lazy NaN-filled pattern as getCellCenterBottoms, using top z. Null means no cell has a
     * top.
     */
    public static double[] getCellCenterTops(Geometry geometry, int[] celIndices){
        double[] res = null;
        for(int i = 0; i < celIndices.length; i++){
            double top = geometry.getTopZ(celIndices[i]);
            if(!Double.isNaN(top)){
                if(res == null) {
                    res = new double[celIndices.length];
                    Arrays.fill(res, Double.NaN);
                }
                res[i] = top;
            }
        }
        return res;
    }


}
