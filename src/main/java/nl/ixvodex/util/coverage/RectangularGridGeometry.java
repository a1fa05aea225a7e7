/*
 * Models a rectangular grid of cells whose rows and columns may each have their own height and
 * width, with cells numbered row-major from the north-west cell (index = col + row * cols). The
 * constructor checks its inputs and works out the edge and center coordinate of every row and
 * column once. The point, polygon, separator, area and lookup methods then read only those arrays.
 * Cell center points are built on first request and kept in a cache. For WGS 1984 datums and
 * rotated-pole factories, a flag marks grids reaching past longitude 179, and getCol then moves x
 * by one full turn toward the grid's center.
 */
package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.RotatedPolePointFactory;

public class RectangularGridGeometry implements Geometry {
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(RectangularGridGeometry.class);

    /**
     * Always rows * cols; the upper bound of every cell index used by getPolygon, getArea, getX
     * and getY.
     */
    private final int cellCount;
    private final GeoDatum geoDatum;
    private final GeoPoint firstCellCenter;
    private final GeoPoint northWest;
    private final GeoPoint southEast;
    /**
     * True only for the degree, radian or rotated-pole datums when the grid's right edge, in
     * degrees, lies past 179; getCol reads it to handle positions given on the other side of the
     * antimeridian.
     */
    private final boolean containsLon180;
    private final double[] rowHeights;
    private final double[] columnWidths;
    /**
     * These four per-cell arrays are row-major with rows * cols entries, or null when absent; the
     * getters then return NaN or null instead of reading them.
     */
    private final double[] cellElevations;
    private final double[] bottoms;
    private final double[] tops;
    private final UniqueList<String> labels;
    private final int rows;
    private final int cols;
    /**
     * Row tops fall from north to south because every height is positive, so they are stored
     * negated to give the ascending order that Arrays.binarySearch in getRow needs.
     */
    private final double[] invertedRowTopYs;
    /**
     * Ascending left edges of the columns, searched directly by getCol.
     */
    private final double[] columnLeftXs;
    private final double[] rowCenterYs;
    private final double[] columnCenterXs;
    private final double gridWidth;
    
    /**
     * Allocated with one slot per cell on the first getPoint call that needs it; each slot is
     * filled when that cell is first asked for.
     */
    private GeoPoint[] cachedCellCenters = null;
    /**
     * Zero means not yet computed; a hash that really is zero is simply recomputed on every call.
     */
    private int cachedHashCode = 0;

    /**
     * @param geoDatum        - coordinate system used for the grid
     * @param firstCellCenter - center coordinates of grid cell with idx 0
     * @param rowHeights      - row height for each row
     * @param columnWidths    - column width for each column
     * @param elevations      - [can be null] elevations for each grid cell (row major)
     * @param bottoms         - [can be null] bottoms for each grid cell (row major)
     * @param tops            - [can be null] tops for each grid cell (row major)
     * @param labels          - [can be null] labels for each grid cell (row major)
     */
    public RectangularGridGeometry(GeoDatum geoDatum,
                                   GeoPoint firstCellCenter,
                                   double[] rowHeights,
                                   double[] columnWidths,
                                   double[] elevations,
                                   double[] bottoms,
                                   double[] tops,
                                   String[] labels) {
        if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
        if (firstCellCenter == null) throw new IllegalArgumentException("firstCellCenter == null");
        if (rowHeights == null) throw new IllegalArgumentException("rowHeights == null");
        if (columnWidths == null) throw new IllegalArgumentException("columnWidths == null");
        if (rowHeights.length == 0) throw new IllegalArgumentException("rowHeights.length == 0");
        if (columnWidths.length == 0) throw new IllegalArgumentException("columnWidths.length == 0");
        if (DoubleArrayUtils.containsNaN(rowHeights)) throw new IllegalArgumentException("DoubleArrayUtils.containsNaN(rowHeights)");
        if (DoubleArrayUtils.containsNaN(columnWidths)) throw new IllegalArgumentException("DoubleArrayUtils.containsNaN(columnWidths)");
        // The negated test rejects zero, negative and NaN sizes alike, so every row and column has
        // a positive extent.
        for (int i = 0; i < rowHeights.length; i++)
            if (!(rowHeights[i] > 0)) throw new IllegalArgumentException("rowHeights[" + i + "] <= 0; " + rowHeights[i] + " <= 0 ");
        for (int i = 0; i < columnWidths.length; i++)
            if (!(columnWidths[i] > 0)) throw new IllegalArgumentException("columnWidths[" + i + "] <= 0; " + columnWidths[i] + " <= 0 ");
        if (elevations != null && DoubleArrayUtils.containsNaN(elevations)) throw new IllegalArgumentException("elevations != null && DoubleArrayUtils.containsNaN(elevations)");
        // Per-cell arrays must match the cell count; for example 3 rows and 4 columns need exactly
        // 12 entries.
        if (elevations != null && elevations.length != rowHeights.length * columnWidths.length) throw new IllegalArgumentException("elevations.length != rowHeights.length * columnWidths.length");
        if (bottoms != null && bottoms.length != rowHeights.length * columnWidths.length) throw new IllegalArgumentException("bottoms.length != rowHeights.length * columnWidths.length");
        if (tops != null && tops.length != rowHeights.length * columnWidths.length) throw new IllegalArgumentException("tops.length != rowHeights.length * columnWidths.length");
        if (labels != null && ObjectArrayUtils.containsNull(labels)) throw new IllegalArgumentException("labels != null && ObjectArrayUtils.containsNull(labels)");
        if (labels != null && labels.length != rowHeights.length * columnWidths.length) throw new IllegalArgumentException("labels.length != rowHeights.length * columnWidths.length");

        rows = rowHeights.length;
        cols = columnWidths.length;
        cellCount = rows * cols;
        this.geoDatum = geoDatum;
        // The arrays are stored as given, not copied, and every derived array below is built from
        // them.
        this.rowHeights = rowHeights;
        this.columnWidths = columnWidths;
        // Example: a first center with y = 10 and heights [2, 4] gives row tops [11, 9] and row
        // centers [10, 7]; the inverted tops are [-11, -9].
        final double[] rowTopYs = createRowTopYs(firstCellCenter, rowHeights);
        this.invertedRowTopYs = invert(rowTopYs);
        // Example: a first center with x = 5 and widths [2, 2, 6] gives left edges [4, 6, 8] and
        // column centers [5, 7, 11].
        this.columnLeftXs = createColumnsLeftXs(firstCellCenter, columnWidths);
        this.rowCenterYs = createRowCenterYs(rowTopYs, rowHeights);
        this.columnCenterXs = createColumnCenterXs(columnLeftXs, columnWidths);
        this.cellElevations = elevations;
        this.bottoms = bottoms;
        this.tops = tops;
        this.labels = labels == null ? null : new UniqueList<String>(labels);
        this.firstCellCenter = firstCellCenter;

        // The north-west corner lies half a column west and half a row north of the first cell's
        // center, at that center's z.
        this.northWest = geoDatum.createXYZ(firstCellCenter.getX() - columnWidths[0] / 2, firstCellCenter.getY() + rowHeights[0] / 2, firstCellCenter.getZ());
        final double x = this.northWest.getX();
        final double y = this.northWest.getY();
        final double z = this.northWest.getZ();
        this.gridWidth = DoubleArrayUtils.sum(columnWidths);

        // The south-east corner is the north-west corner moved east by the summed widths and south
        // by the summed heights.
        this.southEast = geoDatum.createXYZ(x + gridWidth, y - DoubleArrayUtils.sum(rowHeights), z);
        final boolean polar = geoDatum.getGeoPointFactory() instanceof RotatedPolePointFactory
                || geoDatum == GeoDatum.WGS_1984
                || geoDatum == GeoDatum.WGS_1984_RADIANS;
        if (polar) {
            final double gridWidthDegrees;
            final double leftDegrees;
            // Radian grids are converted so that the 179 test is always made in degrees; for
            // example a left edge of 170 with a width of 15 reaches 185 and sets the flag.
            if (geoDatum == GeoDatum.WGS_1984_RADIANS) {
                gridWidthDegrees = Math.toDegrees(gridWidth);
                leftDegrees = Math.toDegrees(northWest.getX());
            } else {
                gridWidthDegrees = gridWidth;
                leftDegrees = northWest.getX();
            }
            this.containsLon180 = leftDegrees + gridWidthDegrees > 179;
        } else containsLon180 = false;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.RECTANGULAR_GRID;
    }

    @Override
    public int size() {
        return cellCount;
    }

    @Override
    public IndexMap getMask() {
        return null;
    }

    @Override
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer) {
        if (index >= cellCount) throw new IllegalArgumentException("cellIndex >= cellCount");
        // Row-major split; with 4 columns, index 9 is column 1 of row 2.
        final int col = index % cols;
        final int row = index / cols;

        double cellWidth = columnWidths[col];
        double cellHeight = rowHeights[row];
        GeoPoint cellCenter = getPoint(index);

        double x = cellCenter.getX();
        double y = cellCenter.getY();

        double halfWidth = cellWidth / 2;
        double halfHeight = cellHeight / 2;

        // Corners are given north-west, north-east, south-east, south-west, built from the cell
        // center that getPoint returns.
        buffer.setQuadrilateral(geoDatum,
                x - halfWidth, y + halfHeight,
                x + halfWidth, y + halfHeight,
                x + halfWidth, y - halfHeight,
                x - halfWidth, y - halfHeight,
                0);
        return buffer;
    }

    @Override
    public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer) {
        buffer.clear();
        buffer.setGeoDatum(geoDatum);
        final double[] columnCenterXs = this.columnCenterXs;
        final double[] columnWidths = this.columnWidths;
        // The separator runs along the top edge of the given row, or the bottom edge of the grid for
        // row == rows, and has cols + 1 points, from the left edge of the grid to its right edge.
        final double y = row == rows ? this.rowCenterYs[rows - 1] - this.rowHeights[rows - 1] / 2.0 : this.rowCenterYs[row] + this.rowHeights[row] / 2.0;
        // One point on the left edge of each column, from west to east.
        for (int i = 0, n = cols; i < n; i++) {
            final double x = columnCenterXs[i] - columnWidths[i] / 2.0;
            buffer.addPoint(x, y, 0.0);
        }
        // right edge of the last column closes the separator
        final double x = columnCenterXs[cols - 1] + columnWidths[cols - 1] / 2.0;
        buffer.addPoint(x, y, 0.0);
        return buffer;
    }

    @Override
    public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer) {
        buffer.clear();
        buffer.setGeoDatum(geoDatum);
        final double[] rowCenterYs = this.rowCenterYs;
        final double[] rowHeights = this.rowHeights;
        // The separator runs along the left edge of the given column, or the right edge of the grid
        // for column == cols, and has rows + 1 points, from the top of the grid to its bottom.
        final double x = column == cols ? this.columnCenterXs[cols - 1] + this.columnWidths[cols - 1] / 2.0 : this.columnCenterXs[column] - this.columnWidths[column] / 2.0;
        // One point on the top edge of each row, from north to south.
        for (int i = 0, n = rows; i < n; i++) {
            final double y = rowCenterYs[i] + rowHeights[i] / 2.0;
            buffer.addPoint(x, y, 0.0);
        }
        // The bottom edge of the last row closes the separator.
        final double y = rowCenterYs[rows - 1] - rowHeights[rows - 1] / 2.0;
        buffer.addPoint(x, y, 0.0);
        return buffer;
    }

    @Override
    public double getArea(int index) {
        if (index >= cellCount) throw new IllegalArgumentException("cellIndex >= cellCount");
        final int col = index % cols;
        final int row = index / cols;
        // Plain width times height in the datum's own units; for example a 2 by 4 cell has area 8.
        return columnWidths[col] * rowHeights[row];
    }

    @Override
    public String getLabel(int cellIndex) {
        // Without labels every cell has a null label, and indexOfLabel returns -1.
        if (labels == null) return null;
        else return labels.get(cellIndex);
    }

    @Override
    public int indexOfLabel(String label) {
        if (labels == null) return -1;
        else return labels.indexOf(label);
    }

    @Override
    public GeoPoint getPoint(int index) {
        // Without elevations, index 0 returns firstCellCenter exactly as given to the constructor;
        // all other cells are built and cached.
        if (index == 0 && cellElevations == null) return firstCellCenter;
        // Reads the cache field once into a local, so the method works on a single array
        // reference.
        GeoPoint[] cachedCellCenters = this.cachedCellCenters;
        if (cachedCellCenters == null) {
            cachedCellCenters = new GeoPoint[cellCount];
            this.cachedCellCenters = cachedCellCenters;
        }
        GeoPoint res = cachedCellCenters[index];
        if (res != null) return res;

        // Without elevations every cell takes the first cell's z, unlike getZ, which then returns
        // NaN.
        final double z = cellElevations == null ? firstCellCenter.getZ() : cellElevations[index];

        // x comes from the cell's column and y from its row.
        res = geoDatum.createXYZ(columnCenterXs[index % cols], rowCenterYs[index / cols], z);
        cachedCellCenters[index] = res;
        return res;
    }

    @Override public double getX(int index) {
        if (index >= cellCount) throw new IllegalArgumentException("index >= cellCount");
        return columnCenterXs[index % cols];
    }

    @Override public double getY(int index) {
        if (index >= cellCount) throw new IllegalArgumentException("index >= cellCount");
        return rowCenterYs[index / cols];
    }

    @Override public double getZ(int index) {
        // NaN when the grid has no elevations.
        return cellElevations == null ? Double.NaN : cellElevations[index];
    }

    @Override public double getBottomZ(int index) {
        if(bottoms == null) return Double.NaN;
        return bottoms[index];
    }

    @Override public double getTopZ(int index) {
        if(tops == null) return Double.NaN;
        return tops[index];
    }

    @Override
    public int indexOfClosestPoint(GeoPoint position) {
        // A position in another datum is brought into the grid's datum through its latitude,
        // longitude and z.
        if (position.getType() != geoDatum) {
            position = geoDatum.createLatLongZ(position.getLatitude(), position.getLongitude(), position.getZ());
        }
        final double row = getRow(position.getY());
        final double col = getCol(position.getX());
        // Positions up to a tenth of a cell outside the grid still count and are clamped onto the
        // nearest edge cell; for example a row of -0.05 floors to -1 and becomes 0, and a row of
        // rows + 0.05 becomes rows - 1.
        if (row < -0.1 || row > rows + .1) return -1;
        if (col < -0.1 || col > cols + .1) return -1;
        int intCol = MathUtils.floor(col);
        if (intCol < 0) intCol = 0;
        if (intCol >= cols) intCol = cols - 1;
        int intRow = MathUtils.floor(row);
        if (intRow < 0) intRow = 0;
        if (intRow >= rows) intRow = rows - 1;
        // Same row-major formula as indexOfColRow.
        return intCol + intRow * cols;
    }

    @Override
    public final double getCol(double x) {
        // Example in degrees: left edge 170 and width 20 put the center at 180; x = -175 becomes
        // 185, because 185 lies 5 from the center and -175 lies 355 from it, so the point falls
        // inside the last column.
        if (containsLon180) {
            final double centerX = columnLeftXs[0] + gridWidth / 2;
            final double xPlus360 = geoDatum == GeoDatum.WGS_1984_RADIANS ? x + 2 * Math.PI : x + 360;
            final double xMinus360 = geoDatum == GeoDatum.WGS_1984_RADIANS ? x - 2 * Math.PI : x - 360;

            if (Math.abs(xPlus360 - centerX) < Math.abs(x - centerX)) x = xPlus360;
            else if (Math.abs(xMinus360 - centerX) <= Math.abs(x - centerX)) x = xMinus360;
        }
        // An exact hit on a left edge gives a whole column number; otherwise the column before the
        // insertion point is used, or column 0 when x lies west of the grid.
        int i = Arrays.binarySearch(columnLeftXs, x);
        if (i >= 0) return i;
        final int insertionIndex = -i - 1;
        final int index = insertionIndex > 0 ? insertionIndex - 1 : insertionIndex;
        // Example with left edges [4, 6, 8] and widths [2, 2, 6]: x = 9 inserts at 3, uses column
        // 2, and returns 2 + (9 - 8) / 6 = 2.1667; points east of the grid give values above cols.
        return index + (x - columnLeftXs[index]) / columnWidths[index];
    }

    @Override
    public final double getRow(double y) {
        // Negating y matches the negated row tops; example with tops [11, 9] and heights [2, 4]: y
        // = 8 searches -8, inserts at 2, uses row 1, and returns 1 + (-8 + 9) / 4 = 1.25.
        int i = Arrays.binarySearch(invertedRowTopYs, -y);
        if (i >= 0) return i;
        final int insertionIndex = -i - 1;
        final int index = insertionIndex > 0 ? insertionIndex - 1 : insertionIndex;
        return index + (-y - invertedRowTopYs[index]) / rowHeights[index];
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public GeoPoint getNorthWest() {
        return northWest;
    }

    @Override
    public GeoPoint getSouthEast() {
        return southEast;
    }

    @Override
    public int getRows() {
        return rows;
    }

    @Override
    public int getCols() {
        return cols;
    }

    @Override
    public int indexOfColRow(int col, int row) {
        // No bounds check; the caller must give a column below cols and a row below rows.
        return col + row * cols;
    }

    @Override
    public String toString() {
        return "rxc=" + rows + 'x' + cols + ' ' + geoDatum + " nw corner=" + northWest + " nw center=" + firstCellCenter;
    }

    @Override
    public GeoMultiPoint getLine(int index) {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    @Override
    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    @Override
    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    @Override
    public double getColumnWidth(int columnIndex) {
        return columnWidths[columnIndex];
    }

    @Override
    public double getRowHeight(int rowIndex) {
        return rowHeights[rowIndex];
    }

    @Override
    public double getChainage(int index) {
        throw new UnsupportedOperationException("Not supported for grids");
    }

    @Override
    public void marshal(DataOutput out) throws IOException {
        throw new UnsupportedOperationException("Not supported for rectangular grid geometry");
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RectangularGridGeometry that = (RectangularGridGeometry) o;
        // The cached hash is compared first, so most unequal grids are rejected before any array
        // comparison.
        if (that.hashCode() != hashCode()) return false;

        // The center coordinate arrays and cached points are not compared; they are built from the
        // sizes and edges checked here.
        if (!geoDatum.equals(that.geoDatum)) return false;
        if (!Arrays.equals(that.rowHeights, rowHeights)) return false;
        if (!Arrays.equals(that.columnWidths, columnWidths)) return false;
        if (!Arrays.equals(that.invertedRowTopYs, invertedRowTopYs)) return false;
        if (!Arrays.equals(that.columnLeftXs, columnLeftXs)) return false;
        if (!Arrays.equals(cellElevations, that.cellElevations)) return false;
        if (!UniqueList.equals(labels, that.labels)) return false;
        if (!Arrays.equals(bottoms, that.bottoms)) return false;
        if (!Arrays.equals(tops, that.tops)) return false;

        return true;
    }

    /**
     * Built from the per-cell arrays, the labels and the edge arrays, and cached after the first
     * call; the datum and the size arrays take part in equals only, which still gives equal grids
     * equal hashes.
     */
    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0) return h;
        h = bottoms != null ? Arrays.hashCode(bottoms) : 0;
        h = 31 * h + (tops != null ? Arrays.hashCode(tops) : 0);
        h = 31 * h + (labels != null ? labels.hashCode() : 0);
        h = 31 * h + Arrays.hashCode(invertedRowTopYs);
        h = 31 * h + (Arrays.hashCode(columnLeftXs));
        cachedHashCode = h;
        return h;
    }

    /**
     * Left edges are found by walking east from the first column's left edge and adding one width
     * per column.
     */
    private static double[] createColumnsLeftXs(GeoPoint firstCellCenter, double[] columnWidths) {
        final double[] res = new double[columnWidths.length];
        double x = firstCellCenter.getX() - columnWidths[0] / 2;
        for (int i = 0; i < columnWidths.length; i++) {
            res[i] = x;
            x += columnWidths[i];
        }
        return res;
    }

    /**
     * Row tops are found by walking south from the first row's top edge and subtracting one height
     * per row.
     */
    private static double[] createRowTopYs(GeoPoint firstCellCenter, double[] rowHeights) {
        final double[] res = new double[rowHeights.length];
        double y = firstCellCenter.getY() + rowHeights[0] / 2;
        for (int i = 0; i < rowHeights.length; i++) {
            res[i] = y;
            y -= rowHeights[i];
        }
        return res;
    }

    private static double[] createColumnCenterXs(double[] columnLeftXs, double[] columnWidths) {
        assert columnLeftXs.length == columnWidths.length;
        final double[] res = new double[columnLeftXs.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = columnLeftXs[i] + columnWidths[i] / 2;
        }
        return res;
    }

    private static double[] createRowCenterYs(double[] rowTopYs, double[] rowHeights) {
        assert rowTopYs.length == rowHeights.length;
        final double[] res = new double[rowTopYs.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = rowTopYs[i] - rowHeights[i] / 2;
        }
        return res;
    }

    /**
     * Negates each value, turning the descending row tops into an ascending array for binary
     * search.
     */
    private static double[] invert(double[] a) {
        final double[] res = new double[a.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = -a[i];
        }
        return res;
    }

    @Override
    public long getMemorySize() {
        // Counts the derived arrays and the center cache on top of the shallow instance size, so
        // the result grows once getPoint has filled the cache.
        long res = SHALLOW_MEMORY_SIZE;
        res += MemorySizeUtils.sizeOf(rowHeights);
        res += MemorySizeUtils.sizeOf(columnWidths);
        res += MemorySizeUtils.sizeOf(cellElevations);
        res += MemorySizeUtils.sizeOf(bottoms);
        res += MemorySizeUtils.sizeOf(tops);
        res += MemorySizeUtils.sizeOf(invertedRowTopYs);
        res += MemorySizeUtils.sizeOf(columnLeftXs);
        res += MemorySizeUtils.sizeOf(rowCenterYs);
        res += MemorySizeUtils.sizeOf(columnCenterXs);
        res += MemorySizeUtils.sizeOf(cachedCellCenters);
        res += MemorySizeUtils.sizeOf(labels);
        return res;
    }
}
