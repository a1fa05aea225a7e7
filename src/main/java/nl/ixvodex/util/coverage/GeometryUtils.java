/*
 * Static helpers that read a Geometry through its index-based accessors. They build point, line or
 * polygon collections converted to a target datum, write cell centres to CSV, or check grid extent
 * and coordinate presence. The shape extractors reuse one EditableGeoMultiPoint buffer per call.
 * When the geometry hands back that buffer itself, the shape is copied to an immutable one before
 * the next index overwrites it. Empty shapes and NaN coordinates are dropped, and result arrays
 * are trimmed to the number kept.
 */
package nl.ixvodex.util.coverage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoMultiPoints;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;
import nl.ixvodex.util.geodatum.RotatedPolePointFactory;
import nl.ixvodex.util.io.LineWriter;

public final class GeometryUtils {
    private GeometryUtils() {
    }

    public static GeoPoint getPoint(Geometry grid, int index) {
        return grid.getPoint(index);
    }

    public static GeoMultiPoint getCellCenterMultiPoint(Geometry grid) {
        GeoDatum geoDatum = grid.getGeoDatum();
        double[] xs = new double[grid.size()];
        double[] ys = new double[grid.size()];

        // j counts only the points kept. If size is 5 and index 2 has a NaN x or y, four points
        // are stored and both arrays are resized to 4.
        int j = 0;
        for (int i = 0; i < xs.length; i++) {
            double x = grid.getX(i);
            double y = grid.getY(i);
            if (Double.isNaN(x) || Double.isNaN(y)) continue;
            xs[j] = x;
            ys[j] = y;
            j++;
        }
        xs = DoubleArrayUtils.resize(xs, j);
        ys = DoubleArrayUtils.resize(ys, j);
        return new LargeGeoMultiPoint(geoDatum, xs, ys, 0.0);
    }

    public static GeoMultiPoints getGridLines(Geometry grid, GeoDatum geoDatum) {
        if (!grid.getType().isGrid())
            throw new IllegalArgumentException("!geometry.getType().isGrid()");
        EditableGeoMultiPoint tempGeoMultiPoint = new EditableGeoMultiPoint(4);
        // Each loop runs inclusively from 0 to n, giving n+1 separators per direction. For
        // example, 3 columns and 2 rows give 4 + 3 = 7 lines.
        GeoMultiPoint[] res = new GeoMultiPoint[grid.getCols() + grid.getRows() + 2];
        int j = 0;
        for (int i = 0, n = grid.getCols(); i <= n; i++) {
            GeoMultiPoint line = grid.getColumnSeparator(i, tempGeoMultiPoint);
            // The geometry may fill and return the shared buffer, so it is copied before the next
            // separator call overwrites it.
            if (line == tempGeoMultiPoint) line = tempGeoMultiPoint.toImmutable();
            res[j++] = line.convert(geoDatum);
        }

        for (int i = 0, n = grid.getRows(); i <= n; i++) {
            GeoMultiPoint line = grid.getRowSeparator(i, tempGeoMultiPoint);
            if (line == tempGeoMultiPoint) line = tempGeoMultiPoint.toImmutable();
            res[j++] = line.convert(geoDatum);
        }
        return new GeoMultiPoints(geoDatum, res);
    }

    /**
     * Returns a polygons-collection for the given Spatial.
     *
     * @param geometry the Spatial to get shaped for
     * @return polygons-shaped collection for the given Spatial
     * @throws IllegalArgumentException if the type of the given Spatial is not polygons
     */
    public static GeoMultiPoints getPolygons(Geometry geometry, GeoDatum geoDatum) {
        if (!geometry.getType().hasPolygons())
            throw new IllegalArgumentException("!geometry.getType().hasPolygons()");
        EditableGeoMultiPoint tempGeoMultiPoint = new EditableGeoMultiPoint(4);
        GeoMultiPoint[] res = new GeoMultiPoint[geometry.size()];
        int j = 0;
        for (int i = 0, n = geometry.size(); i < n; i++) {
            GeoMultiPoint polygon = geometry.getPolygon(i, tempGeoMultiPoint);
            // Empty polygons are skipped, so the result can hold fewer shapes than
            // geometry.size().
            if (polygon.isEmpty()) continue;
            // Only shapes built in the shared buffer are closed and copied here; a polygon
            // returned as its own object is converted as is.
            if (polygon == tempGeoMultiPoint) {
                tempGeoMultiPoint.closePolygon();
                polygon = tempGeoMultiPoint.toImmutable();
            }
            res[j++] = polygon.convert(geoDatum);
        }
        // Trim the unused tail left by skipped entries so the collection holds no null slots.
        if (res.length != j) {
            res = ObjectArrayUtils.resize(res, new GeoMultiPoint[j]);
        }
        return new GeoMultiPoints(geoDatum, res);
    }

    public static GeoMultiPoints getLines(Geometry geometry, GeoDatum geoDatum) {
        if (!geometry.getType().hasLines())
            throw new IllegalArgumentException("!geometry.getType().hasLines()");
        GeoMultiPoint[] res = new GeoMultiPoint[geometry.size()];
        int j = 0;
        for (int i = 0, n = geometry.size(); i < n; i++) {
            GeoMultiPoint polygon = geometry.getLine(i);
            // Empty lines are dropped the same way as empty polygons, leaving j below size.
            if (!polygon.isEmpty()) res[j++] = polygon.convert(geoDatum);
        }
        if (res.length != j) {
            res = ObjectArrayUtils.resize(res, new GeoMultiPoint[j]);
        }
        return new GeoMultiPoints(geoDatum, res);
    }

    public static boolean aroundTheWorld(Geometry geometry) {
        // Only rectangular grids can be reported as wrapping the globe.
        if (!geometry.getType().isRectangularGrid()) return false;
        GeoDatum geoDatum = geometry.getGeoDatum();
        // Wrapping is checked only for rotated-pole datums and WGS 1984 in degrees or radians; any
        // other datum returns false.
        boolean polar = geoDatum.getGeoPointFactory() instanceof RotatedPolePointFactory ||
                geoDatum == GeoDatum.WGS_1984 || geoDatum == GeoDatum.WGS_1984_RADIANS;
        if (!polar) return false;

        double gridWidth = getGridWidth(geometry);
        if (geoDatum == GeoDatum.WGS_1984_RADIANS) {
            // The threshold is 359 degrees, or its radian equivalent, rather than a full 360. A
            // grid of 360 one-degree columns, or one summing to 359.5, counts as around the world.
            return gridWidth > Math.toRadians(359);
        }
        return gridWidth > 359;
    }

    public static double getGridWidth(Geometry geometry) {
        double res = 0;
        // Sums every column width; a grid with no columns gives 0.
        for (int i = 0, n = geometry.getCols(); i < n; i++) {
            res += geometry.getColumnWidth(i);
        }
        return res;
    }

    /**
     * Write cell centers to a CSV file.
     *
     * @param geometry source geometry
     * @param csvFile  the CSV file to write cell centers
     * @throws IOException if and I/O exception occurs
     */
    public static void writeCellCentersToCsvFile(Geometry geometry, File csvFile) throws IOException {
        // Coordinates in meters are written as rounded integers, and other units as full doubles.
        boolean usingMeters = geometry.getGeoDatum().isUsingMeters();
        // The transaction is committed only after every row is written; if writing throws, commit
        // is skipped.
        Transaction transaction = new Transaction();
        try (LineWriter lineWriter = new LineWriter(csvFile, Charset.defaultCharset(), transaction)) {
            String[] line = {"X", "Y"};
            // The header row passes '"' as the quote character, while data rows pass char 0.
            lineWriter.writeLine(line, ',', '"');
            for (int i = 0, n = geometry.size(); i < n; i++) {
                double x = geometry.getX(i);
                double y = geometry.getY(i);
                // A NaN point still produces a row with empty fields, so data row i stays aligned
                // with geometry index i.
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    line[0] = "";
                    line[1] = "";
                } else if (usingMeters) {
                    line[0] = Integer.toString(MathUtils.round(x));
                    line[1] = Integer.toString(MathUtils.round(y));
                } else {
                    line[0] = Double.toString(x);
                    line[1] = Double.toString(y);
                }
                lineWriter.writeLine(line, ',', (char) 0);
            }
            transaction.commit();
        }
    }

    /**
     * Returns true at the first index whose x and y are both non-NaN. It returns false for an
     * empty geometry or one where every point has a NaN.
     */
    public static boolean containsCoordinates(Geometry geometry) {
        for (int i = 0, n = geometry.size(); i < n; i++) {
            double x = geometry.getX(i);
            double y = geometry.getY(i);
            if (x == x && y == y) // shorthand for !Double.isNaN
                return true;
        }
        return false;
    }
}
