/*
 * Describes a curvilinear grid of rows by cols cell centres, stored row-major so that cell index =
 * row * cols + col, where a NaN x or y marks a dry cell. When any cell is dry, the constructor
 * builds an IndexMap mask and compacts the per-cell arrays to the wet cells, so public methods
 * take full-grid indices and translate them through the mask. Cell outlines are derived lazily:
 * the first polygon or separator request computes every wet cell's corners from its neighbours,
 * mirroring missing ones, and caches them as float lon/lat. Corners that belong to no wet cell but
 * touch one are listed in a sorted array and cached after the per-cell entries, where binary
 * searches find them. A ring of mirrored points just outside the grid edge lets point lookups
 * reject positions beyond the grid.
 */
package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.IntArrayList;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

import static java.lang.Double.NaN;
import static java.lang.Double.POSITIVE_INFINITY;
import static nl.ixvodex.util.geodatum.GeoDatum.WGS_1984;

public class QuadrilateralGridGeometry implements Geometry {
    /**
     * Size of an instance without its arrays; getMemorySize adds the referenced arrays and helper
     * objects to it.
     */
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(QuadrilateralGridGeometry.class);

    /**
     * Full grid size rows * cols, dry cells included; size() reports this, not the number of
     * stored coordinates.
     */
    private final int cellCount;
    private final GeoDatum geoDatum;
    /**
     * Returned by getPolygon for a dry cell, so callers get a polygon with no points rather than
     * an exception.
     */
    private final LargeGeoMultiPoint emptyBorder;

    /**
     * When mask is non-null, these hold only the wet cells in row-major order and must be indexed
     * by mask.toSrcIndex(cellIndex), not by the full cell index.
     */
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    /**
     * One entry per stored cell holding that cell's upper-left corner, then one per entry of
     * borderDryCelIndices; filled by calculateCellBorders and not meaningful before
     * cellBordersCalculated is true.
     */
    private final float[] cachedCellCornersLon;
    private final float[] cachedCellCornersLat;
    /**
     * Ascending indices into the (rows + 1) x (cols + 1) corner lattice, corner (r, c) being r *
     * (cols + 1) + c, of corners whose own cell is dry or off the grid but which still bound a wet
     * cell; every binary search in this class relies on the ascending order.
     */
    private final int[] borderDryCelIndices;
    private final double[] bottoms;
    private final double[] tops;
    /**
     * Null when every cell is wet; otherwise maps full-grid cell indices to compacted positions,
     * -1 for dry cells, and back.
     */
    private final IndexMap mask;
    private final int rows;
    private final int cols;
    /**
     * Mirrored virtual cell centres just outside the grid edge; getGridBorder sets the slot layout
     * that the get*BorderIndex methods read.
     */
    private final GeoPoint[] gridBorder;
    /**
     * Indexed by the full cell index, since labels are not compacted along with the coordinates.
     */
    private final UniqueList<String> labels;

    /**
     * Scratch points that getPoint(int, EditableGeoPoint) overwrites; a value read from one is
     * valid only until the next call that fills the same buffer.
     */
    private final EditableGeoPoint pointBuffer1;
    private final EditableGeoPoint pointBuffer2;
    private final EditableGeoPoint pointBuffer3;
    private final EditableGeoPoint pointBuffer4;
    private final EditableGeoPoint pointBuffer5;
    private final EditableGeoPoint pointBuffer6;
    private final EditableGeoPoint pointBuffer7;
    private final EditableGeoPoint pointBuffer8;
    private final EditableGeoPoint pointBuffer9;
    /**
     * Zero means not yet computed; see hashCode.
     */
    private int cachedHashCode = 0;
    /**
     * Volatile, so a thread that reads true also sees the corner arrays that calculateCellBorders
     * fills before setting it.
     */
    private volatile boolean cellBordersCalculated = false;
    /**
     * Search positions left by the previous getPolygon call, handed back to the mask as starting
     * hints for the next call's lookups of the cell and of its lower-right neighbour.
     */
    private int lastBinarySearchResultTop = -1;
    private int lastBinarySearchResultBottom = -1;

    public QuadrilateralGridGeometry(int rows, int cols, GeoDatum geoDatum, double[] xs, double[] ys) {
        // Delegates with no depths, bottoms, tops or labels; getZ then returns 0 and getBottomZ
        // and getTopZ return NaN.
        this(rows, cols, geoDatum, xs, ys, null, null, null, null);
    }

    public QuadrilateralGridGeometry(int rows, int cols, GeoDatum geoDatum, double[] xs, double[] ys, double[] zs, double[] bottoms, double[] tops, String[] labels) {
        if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
        if (xs == null) throw new IllegalArgumentException("xs == null");
        if (ys == null) throw new IllegalArgumentException("ys == null");

        // At least two rows and columns are needed, because border points are made by mirroring a
        // neighbour in each direction.
        if (rows < 2) throw new IllegalArgumentException("rows < 2");
        if (cols < 2) throw new IllegalArgumentException("cols < 2");
        // xs, ys, zs, bottoms, tops, labels
        if (xs.length != rows * cols) throw new IllegalArgumentException("xs.length != rows * cols");
        if (ys.length != rows * cols) throw new IllegalArgumentException("ys.length != rows * cols");
        // Optional arrays may be null, but when given they must also cover every cell of the full
        // grid, dry ones included.
        if (zs != null && zs.length != rows * cols) throw new IllegalArgumentException("zs != null && zs.length != rows * cols");
        if (bottoms != null && bottoms.length != rows * cols) throw new IllegalArgumentException("bottoms != null && bottoms.length != rows * cols");
        if (tops != null && tops.length != rows * cols) throw new IllegalArgumentException("tops != null && tops.length != rows * cols");
        if (labels != null && labels.length != rows * cols) throw new IllegalArgumentException("labels != null && labels.length != rows * cols");
        if (labels != null && ObjectArrayUtils.containsNull(labels)) throw new IllegalArgumentException("labels != null  && ObjectArrayUtils.containsNull(labels)");
        if (labels != null && labels.length != xs.length) throw new IllegalArgumentException("labels != null  && ObjectArrayUtils.containsNull(labels)");

        this.cellCount = rows * cols;
        this.geoDatum = geoDatum;
        this.emptyBorder = new LargeGeoMultiPoint(geoDatum, GeoPoint.EMPTY_ARRAY);
        this.rows = rows;
        this.cols = cols;
        this.labels = labels == null ? null : new UniqueList<String>(labels);
        // Nine buffers: one for the cell and one for each of its eight neighbours in
        // calculateCellBorder.
        this.pointBuffer1 = geoDatum.createEditablePoint();
        this.pointBuffer2 = geoDatum.createEditablePoint();
        this.pointBuffer3 = geoDatum.createEditablePoint();
        this.pointBuffer4 = geoDatum.createEditablePoint();
        this.pointBuffer5 = geoDatum.createEditablePoint();
        this.pointBuffer6 = geoDatum.createEditablePoint();
        this.pointBuffer7 = geoDatum.createEditablePoint();
        this.pointBuffer8 = geoDatum.createEditablePoint();
        this.pointBuffer9 = geoDatum.createEditablePoint();
        // Must run on the uncompressed arrays, since it probes cells by their full row and column
        // position.
        this.borderDryCelIndices = createBorderDryCellIndices(xs, ys, rows, cols);

        // Null when no coordinate is NaN; the caller's arrays are then kept as given, with no
        // index translation.
        IndexMap mask = createMask(xs, ys);
        this.mask = mask;
        if (mask == null) {
            // Arrays are kept by reference here, not copied.
            this.xs = xs;
            this.ys = ys;
            this.zs = zs;
            this.bottoms = bottoms;
            this.tops = tops;
        } else { // mask, compress the coords
            int n = mask.size();
            double[] rxs = new double[n];
            double[] rys = new double[n];
            double[] rzs = zs == null ? null : new double[n];
            double[] rBottoms = bottoms == null ? null : new double[n];
            double[] rTops = tops == null ? null : new double[n];
            int j = 0;
            // Copies the wet cells in row-major order, so compacted position j is the j-th wet
            // cell, matching the numbering createMask assigns.
            for (int i = 0; i < xs.length; i++) {
                // A cell counts as dry if either coordinate is NaN, the same test createMask and
                // isWet use.
                if (Double.isNaN(xs[i]) || Double.isNaN(ys[i])) continue;
                rxs[j] = xs[i];
                rys[j] = ys[i];
                if (zs != null) rzs[j] = zs[i];
                if (bottoms != null) rBottoms[j] = bottoms[i];
                if (tops != null) rTops[j] = tops[i];
                j++;
            }
            assert j == mask.size();
            this.xs = rxs;
            this.ys = rys;
            this.zs = rzs;
            this.bottoms = rBottoms;
            this.tops = rTops;
        }
        // Must follow the assignment of mask and the compacted arrays, because getPoint reads them
        // through the mask.
        this.gridBorder = getGridBorder();

        // cached cell corners have an entry per stored cell, followed by an entry per border dry corner
        // at xs.length + its position in borderDryCelIndices, for the right and bottom special cases
        this.cachedCellCornersLon = new float[this.xs.length + borderDryCelIndices.length];
        // Example: a 2 x 2 grid with only cell 3 dry stores 3 cells and 5 border corners, giving 8
        // entries.
        this.cachedCellCornersLat = new float[this.xs.length + borderDryCelIndices.length];
    }

    /**
     * Lattice corner (i, j) is normally the upper-left corner of cell (i, j). When that cell is
     * dry or off the grid but a wet cell lies to its left, above or up-left, the corner still
     * bounds a wet cell and gets its own slot here. Example: 2 x 2 with only cell 3 dry gives
     * corners 2, 4, 5, 6 and 7; corner 8 is left out because the cells left of, above and up-left
     * of it are off-grid or dry.
     */
    private static int[] createBorderDryCellIndices(double[] xs, double[] ys, int rows, int cols) {
        IntArrayList res = new IntArrayList();
        // Runs to rows and cols inclusive, so right and bottom edge corners, which have no cell of
        // their own, are included.
        for (int i = 0; i <= rows; i++)
            for (int j = 0; j <= cols; j++) {
                if (isWet(xs, ys, rows, cols, i, j)) continue;
                boolean leftWet = isWet(xs, ys, rows, cols, i, j - 1);
                boolean topWet = isWet(xs, ys, rows, cols, i - 1, j);
                boolean ulWet = isWet(xs, ys, rows, cols, i - 1, j - 1);
                if (leftWet || topWet || ulWet) {
                    // The row-major scan keeps the result ascending, as the binary searches
                    // require.
                    res.add(i * (cols + 1) + j);
                }
            }
        return res.toArray();
    }

    /**
     * Rows and columns out of range count as dry, which lets callers probe neighbours without
     * bounds checks.
     */
    private static boolean isWet(double[] xs, double[] ys, int rows, int cols, int row, int col) {
        if (row >= rows) return false;
        if (col >= cols) return false;
        if (row < 0) return false;
        if (col < 0) return false;
        int index = row * cols + col;
        if (Double.isNaN(xs[index])) return false;
        if (Double.isNaN(ys[index])) return false;
        return true;
    }

    /**
     * Builds 2 * rows + 2 * cols + 4 virtual points by mirroring the inward neighbour about each
     * edge cell, and the diagonal neighbour about each corner cell. The order is: upper-left
     * corner, top row left to right, upper-right corner, right column top to bottom, lower-right
     * corner, bottom row right to left, lower-left corner, left column bottom to top. Example for
     * 2 x 3: slot 0 corner, 1-3 top, 4 corner, 5-6 right, 7 corner, 8-10 bottom, 11 corner, 12-13
     * left.
     */
    private GeoPoint[] getGridBorder() {
        if (rows == 1 || cols == 1) return null;
        GeoPoint[] res = new GeoPoint[2 * rows + 2 * cols + 4];
        int j = 0;
        int lastColumn = cols - 1;
        int lastRow = rows - 1;
        int upperLeftCornerCellIndex = 0;
        int upperRightCornerCellIndex = lastColumn;
        int lowerLeftCornerCellIndex = lastRow * cols;
        int lowerRightCellIndex = cellCount - 1;
        int oneRowDown = cols;
        int oneRowUp = -cols;
        int oneColumnRight = 1;
        // Reflects the cell diagonally down-right of the first cell about it, giving a point
        // up-left of the grid.
        res[j++] = mirror(upperLeftCornerCellIndex, oneColumnRight + oneRowDown);
        // Each top-row cell mirrors the cell below it, giving a point one row above the grid.
        for (int i = 0; i < cols; i++) res[j++] = mirror(i, oneRowDown);

        int oneColumnLeft = -1;
        res[j++] = mirror(upperRightCornerCellIndex, oneColumnLeft + oneRowDown);
        for (int i = 0; i < rows; i++) res[j++] = mirror(upperRightCornerCellIndex + i * oneRowDown, oneColumnLeft);

        res[j++] = mirror(lowerRightCellIndex, oneColumnLeft + oneRowUp);
        for (int i = lastColumn; i >= 0; i--) res[j++] = mirror(lowerLeftCornerCellIndex + i, oneRowUp);

        res[j++] = mirror(lowerLeftCornerCellIndex, oneColumnRight + oneRowUp);
        for (int i = lastRow; i >= 0; i--) res[j++] = mirror(upperLeftCornerCellIndex + i * oneRowDown, oneColumnRight);
        assert j == res.length;

        return res;
    }

    /**
     * Both indices are full-grid indices read through getPoint, so a dry cell yields NaN
     * coordinates.
     */
    private GeoPoint mirror(int originIndex, int relativeIndex) {
        GeoPoint origin = getPoint(originIndex, pointBuffer1);
        GeoPoint point = getPoint(originIndex + relativeIndex, pointBuffer2);
        return GeoPointUtils.mirror(origin, point);
    }

    public GeometryType getType() {
        return GeometryType.QUADRILATERAL_GRID;
    }

    public int size() {
        return cellCount;
    }

    public IndexMap getMask() {
        return mask;
    }

    /**
     * Takes a full-grid index and resolves the cell's corners in the order upper-left,
     * upper-right, lower-right, lower-left. The upper-left corner is the cell's own cache slot.
     * Each other corner is the upper-left slot of the neighbouring wet cell if there is one, or
     * else the border-corner slot. For a wet cell that slot is always present, because
     * createBorderDryCellIndices adds every corner with a wet cell to its left, above or up-left.
     */
    public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer) {
        int col = index % cols;
        int row = index / cols;
        // -1 marks a corner not yet resolved to a cache slot.
        int index0, index1 = -1, index2 = -1, index3 = -1;
        if (mask == null) {
            index0 = index;

            if (col < cols - 1) index1 = index + 1;
            if (col < cols - 1 && row < rows - 1) index2 = index + 1 + cols;
            if (row < rows - 1) index3 = index + cols;
        } else {
            // A dry cell has no cached corners and yields the shared empty polygon.
            index0 = mask.toSrcIndex(index, lastBinarySearchResultTop);
            if (index0 == -1) return emptyBorder;

            if (col < cols - 1) index1 = mask.toSrcIndex(index + 1);
            lastBinarySearchResultTop = mask.getLastBinarySearchResult();

            if (col < cols - 1 && row < rows - 1) index2 = mask.toSrcIndex(index + 1 + cols, lastBinarySearchResultBottom);
            lastBinarySearchResultBottom = mask.getLastBinarySearchResult();

            if (row < rows - 1) index3 = mask.toSrcIndex(index + cols);
        }

        // Example: 2 x 2 grid with cell 3 dry, cell 2 (row 1, col 0). The right neighbour is dry,
        // so upper-right is lattice corner 4, at position 1 of [2, 4, 5, 6, 7], slot 3 + 1 = 4;
        // lower-right is corner 7, slot 7; lower-left is corner 6, slot 6.
        if (index1 == -1) index1 = xs.length + IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, (row * (cols + 1) + col + 1));
        if (index2 == -1) index2 = xs.length + IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, ((row + 1) * (cols + 1) + col + 1));
        if (index3 == -1) index3 = xs.length + IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, ((row + 1) * (cols + 1) + col));

        // Corners are computed for the whole grid on first use.
        if (!cellBordersCalculated) calculateCellBorders();
        return getPolygon(index, index0, index1, index2, index3, buffer);
    }

    private GeoMultiPoint getPolygon(int index, int index0, int index1, int index2, int index3, EditableGeoMultiPoint buffer) {
        float[] cachedCellCornersLon = this.cachedCellCornersLon;
        float[] cachedCellCornersLat = this.cachedCellCornersLat;

        // Below xs.length an index is a stored cell's upper-left corner; from xs.length on it is a
        // border corner.
        float x0 = cachedCellCornersLon[index0], y0 = cachedCellCornersLat[index0];
        float x1 = cachedCellCornersLon[index1], y1 = cachedCellCornersLat[index1];
        float x2 = cachedCellCornersLon[index2], y2 = cachedCellCornersLat[index2];
        float x3 = cachedCellCornersLon[index3], y3 = cachedCellCornersLat[index3];

        // degenerate cases
        float x = (float) getX(index), y = (float)getY(index);
        double squaredDistance0 = squaredDistance(x, y, x0, y0);
        double squaredDistance1 = squaredDistance(x, y, x1, y1);
        double squaredDistance2 = squaredDistance(x, y, x2, y2);
        double squaredDistance3 = squaredDistance(x, y, x3, y3);
        // A corner whose squared distance from the centre exceeds ten times that of the nearest
        // corner, about 3.16 times in plain distance, collapses onto the centre, so one far
        // outlying corner does not stretch the polygon. Example: squared distances 1, 1, 1 and 20
        // give a limit of 10, so only the fourth corner is replaced.
        double maxSquaredDistance = 10d * MathUtils.min(squaredDistance0, squaredDistance1, squaredDistance2, squaredDistance3);
        if (squaredDistance0 > maxSquaredDistance) { x0 = x; y0 = y; }
        if (squaredDistance1 > maxSquaredDistance) { x1 = x; y1 = y; }
        if (squaredDistance2 > maxSquaredDistance) { x2 = x; y2 = y; }
        if (squaredDistance3 > maxSquaredDistance) { x3 = x; y3 = y; }

        // Cached corners are longitude and latitude, hence WGS_1984 whatever geoDatum is.
        buffer.setQuadrilateral(WGS_1984, x0, y0, x1, y1, x2, y2, x3, y3, 0d);
        return buffer;
    }

    private static double squaredDistance(double x0, double y0, double x1, double y1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        return dx * dx + dy * dy;
    }

    /**
     * Traces lattice row `row`, from 0 to rows, left to right; this is the line between grid rows
     * row - 1 and row, built as a multi-part line. Each lattice corner is either the cached
     * upper-left corner of wet cell (row, i) or a border-corner slot; a corner with neither breaks
     * the line, so gaps in the wet area split it into parts.
     */
    public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer) {
        if (!cellBordersCalculated) calculateCellBorders();
        buffer.clear();
        buffer.setGeoDatum(WGS_1984);

        float[] cachedCellCornersLon = this.cachedCellCornersLon;
        float[] cachedCellCornersLat = this.cachedCellCornersLat;
        int[] borderDryCelIndices = this.borderDryCelIndices;
        IndexMap mask = this.mask;
        int cols = this.cols;
        int rows = this.rows;

        boolean startNewPart = false;
        for (int i = 0; i <= cols; i++) {
            // row == rows and i == cols are lattice positions with no cell of their own, so they
            // go straight to the border-corner search.
            int index = row == rows || i == cols ? -1 : mask == null ? row * cols + i : mask.toSrcIndex(row * cols + i);
            if (index == -1) { // binary search for /right /bottom corner
                int s = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, row * (cols + 1) + i);
                // A negative search result means the corner touches no wet cell, and index stays
                // -1.
                if (s >= 0) index = xs.length + s;
            }
            if (index == -1) {
                startNewPart = true;
            } else {
                if (startNewPart) {
                    // The isEmpty check stops a gap before the first point from creating an empty
                    // leading part.
                    if (!buffer.isEmpty()) buffer.startNewPart();
                    startNewPart = false;
                }
                buffer.addPoint(cachedCellCornersLon[index], cachedCellCornersLat[index], 0d);

                // emulate start new part
                boolean hasTopCell = row > 0 && i < cols && (mask == null || mask.toSrcIndex((row - 1) * cols + i) != -1);
                if (!hasTopCell && index >= xs.length) startNewPart = true;
            }
        }
        return buffer;
    }

    /**
     * Same walk as getRowSeparator, but down lattice column `column` from top to bottom, breaking
     * at corners that touch no wet cell.
     */
    public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer) {
        if (!cellBordersCalculated) calculateCellBorders();
        buffer.clear();
        buffer.setGeoDatum(WGS_1984);

        float[] cachedCellCornersLon = this.cachedCellCornersLon;
        float[] cachedCellCornersLat = this.cachedCellCornersLat;
        int[] borderDryCelIndices = this.borderDryCelIndices;
        IndexMap mask = this.mask;
        int cols = this.cols;
        int rows = this.rows;

        boolean startNewPart = false;
        for (int i = 0; i <= rows; i++) {
            int index = i == rows || column == cols ? -1 : mask == null ? (i * cols + column) : mask.toSrcIndex(i * cols + column);
            if (index == -1) { // binary search for /right /bottom corner
                int s = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, i * (cols + 1) + column);
                if (s >= 0) index = xs.length + s;
            }
            if (index == -1) {
                startNewPart = true;
                continue;
            }
            if (startNewPart) {
                if (!buffer.isEmpty()) buffer.startNewPart();
                startNewPart = false;
            }
            buffer.addPoint(cachedCellCornersLon[index], cachedCellCornersLat[index], 0d);

            // emulate start new part
            boolean hasLeftCell = column > 0 && i < rows && (mask == null || mask.toSrcIndex(i * cols + column - 1) != -1);
            if (!hasLeftCell && index >= xs.length) startNewPart = true;
        }
        return buffer;
    }

    public GeoMultiPoint getLine(int index) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public double getArea(int index) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * cellIndex is a full-grid index; labels exist for every cell, dry ones included.
     */
    public String getLabel(int cellIndex) {
        if (labels == null) return null;
        return labels.get(cellIndex);
    }

    public int indexOfLabel(String label) {
        if (labels == null) return -1;
        return labels.indexOf(label);
    }

    // everything about cell corners

    /* +-U--+-U---+
       |    |     |
       L  I R   I 0
       |    |     |
       +-L--+-R---++--------+--------+
                   |        |        |
                   0   I    0        0
                   |        |        |
                   +--------+--------+
    * */

    private static GeoPoint getUpperLeft(GeoPoint upperLeft,// indexDifference = -cols - 1
                                         GeoPoint upper, // indexDifference = -cols
                                         GeoPoint upperRight,
                                         GeoPoint right,
                                         GeoPoint lowerRight,
                                         GeoPoint lower,
                                         GeoPoint lowerLeft, // indexDifference = +cols -1
                                         GeoPoint left, // indexDifference = -1
                                         GeoPoint center) {
        // Fallbacks for a missing up-left neighbour: mirror the upper-right about the upper, else
        // the lower-left about the left, else the lower-right about the cell itself; if no pair is
        // available, the cell centre itself stands in.
        if (upperLeft != null) return upperLeft;
        if (upperRight != null && upper != null) return GeoPointUtils.mirror(upper, upperRight);
        if (lowerLeft != null && left != null) return GeoPointUtils.mirror(left, lowerLeft);
        if (lowerRight != null && center != null) return GeoPointUtils.mirror(center, lowerRight);
        return center;
    }

    private static GeoPoint getUpperRight(GeoPoint upperLeft,
                                          GeoPoint upper,
                                          GeoPoint upperRight,
                                          GeoPoint right,
                                          GeoPoint lowerRight,
                                          GeoPoint lower,
                                          GeoPoint lowerLeft,
                                          GeoPoint left,
                                          GeoPoint center) {
        // Same scheme as getUpperLeft, flipped left to right: the horizontal pair first, then the
        // vertical pair, then the opposite diagonal about the centre.
        if (upperRight != null) return upperRight;
        if (upperLeft != null && upper != null) return GeoPointUtils.mirror(upper, upperLeft);
        if (lowerRight != null && right != null) return GeoPointUtils.mirror(right, lowerRight);
        if (lowerLeft != null && center != null) return GeoPointUtils.mirror(center, lowerLeft);
        return center;
    }

    private static GeoPoint getLowerLeft(GeoPoint upperLeft,
                                         GeoPoint upper,
                                         GeoPoint upperRight,
                                         GeoPoint right,
                                         GeoPoint lowerRight,
                                         GeoPoint lower,
                                         GeoPoint lowerLeft,
                                         GeoPoint left,
                                         GeoPoint center) {
        // Same scheme flipped top to bottom: the lower pair first, then the left pair, then the
        // opposite diagonal about the centre.
        if (lowerLeft != null) return lowerLeft;
        if (lowerRight != null && lower != null) return GeoPointUtils.mirror(lower, lowerRight);
        if (upperLeft != null && left != null) return GeoPointUtils.mirror(left, upperLeft);
        if (upperRight != null && center != null) return GeoPointUtils.mirror(center, upperRight);
        return center;
    }

    private static GeoPoint getLowerRight(GeoPoint upperLeft,
                                          GeoPoint upper,
                                          GeoPoint upperRight,
                                          GeoPoint right,
                                          GeoPoint lowerRight,
                                          GeoPoint lower,
                                          GeoPoint lowerLeft,
                                          GeoPoint left,
                                          GeoPoint center) {
        // Flipped both ways: the lower pair, then the right pair, then the up-left neighbour
        // mirrored about the centre.
        if (lowerRight != null) return lowerRight;
        if (lowerLeft != null && lower != null) return GeoPointUtils.mirror(lower, lowerLeft);
        if (upperRight != null && right != null) return GeoPointUtils.mirror(right, upperRight);
        if (upperLeft != null && center != null) return GeoPointUtils.mirror(center, upperLeft);
        return center;
    }

    private static GeoPoint getUpper(GeoPoint upperLeft,
                                     GeoPoint upper,
                                     GeoPoint upperRight,
                                     GeoPoint right,
                                     GeoPoint lowerRight,
                                     GeoPoint lower,
                                     GeoPoint lowerLeft,
                                     GeoPoint left,
                                     GeoPoint center) {
        if (upper != null) return upper;
        // A missing side neighbour is first the opposite side mirrored about the centre, and only
        // then the midpoint of the two diagonals that flank it.
        if (lower != null && center != null) return GeoPointUtils.mirror(center, lower);
        if (upperLeft != null && upperRight != null) return GeoPointUtils.center(upperLeft, upperRight);
        return center;
    }

    private static GeoPoint getLower(GeoPoint upperLeft,
                                     GeoPoint upper,
                                     GeoPoint upperRight,
                                     GeoPoint right,
                                     GeoPoint lowerRight,
                                     GeoPoint lower,
                                     GeoPoint lowerLeft,
                                     GeoPoint left,
                                     GeoPoint center) {
        // Counterpart of getUpper: mirror the upper neighbour about the centre, else take the
        // midpoint of the two lower diagonals.
        if (lower != null) return lower;
        if (upper != null && center != null) return GeoPointUtils.mirror(center, upper);
        if (lowerLeft != null && lowerRight != null) return GeoPointUtils.center(lowerLeft, lowerRight);
        return center;
    }

    private static GeoPoint getLeft(GeoPoint upperLeft,
                                    GeoPoint upper,
                                    GeoPoint upperRight,
                                    GeoPoint right,
                                    GeoPoint lowerRight,
                                    GeoPoint lower,
                                    GeoPoint lowerLeft,
                                    GeoPoint left,
                                    GeoPoint center) {
        // Counterpart of getUpper for the left side: mirror the right neighbour, else the midpoint
        // of the two left diagonals.
        if (left != null) return left;
        if (right != null && center != null) return GeoPointUtils.mirror(center, right);
        if (upperLeft != null && lowerLeft != null) return GeoPointUtils.center(upperLeft, lowerLeft);
        return center;
    }

    private static GeoPoint getRight(GeoPoint upperLeft,
                                     GeoPoint upper,
                                     GeoPoint upperRight,
                                     GeoPoint right,
                                     GeoPoint lowerRight,
                                     GeoPoint lower,
                                     GeoPoint lowerLeft,
                                     GeoPoint left,
                                     GeoPoint center) {
        // Mirror the left neighbour about the centre, else the midpoint of the two right
        // diagonals.
        if (right != null) return right;
        if (left != null && center != null) return GeoPointUtils.mirror(center, left);
        if (upperRight != null && lowerRight != null) return GeoPointUtils.center(upperRight, lowerRight);
        return center;
    }

    // ^--- corner mirroring and averaging ---^


    public GeoPoint getPoint(int cellIndex) {
        // Builds a new point through geoDatum.createXYZ; dry cells give an all-NaN point, and a
        // wet cell without depths gets z 0.
        IndexMap mask = this.mask;
        if (mask == null)
            return geoDatum.createXYZ(xs[cellIndex], ys[cellIndex], zs == null ? 0d : zs[cellIndex]);
        int maskIndex = mask.toSrcIndex(cellIndex);
        return maskIndex == -1 ? geoDatum.createXYZ(NaN, NaN, NaN) : geoDatum.createXYZ(xs[maskIndex], ys[maskIndex], zs == null ? 0d : zs[maskIndex]);
    }

    /**
     * Variant without allocation that overwrites res and returns it, so the result is valid only
     * until res is filled again.
     */
    private GeoPoint getPoint(int cellIndex, EditableGeoPoint res) {
        IndexMap mask = this.mask;
        if (mask == null)
            res.setXYZ(xs[cellIndex], ys[cellIndex], zs == null ? 0d : zs[cellIndex]);
        else {
            int maskIndex = mask.toSrcIndex(cellIndex);
            if (maskIndex == -1) {
                res.setXYZ(NaN, NaN, NaN);
            } else {
                res.setXYZ(xs[maskIndex], ys[maskIndex], zs == null ? 0d : zs[maskIndex]);
            }
        }
        return res;
    }

    public double getX(int index) {
        IndexMap mask = this.mask;
        if (mask == null) return xs[index];
        int maskIndex = mask.toSrcIndex(index);
        return maskIndex == -1 ? NaN : xs[maskIndex];
    }

    public double getY(int index) {
        IndexMap mask = this.mask;
        if (mask == null) return ys[index];
        int maskIndex = mask.toSrcIndex(index);
        return maskIndex == -1 ? NaN : ys[maskIndex];
    }

    public double getZ(int index) {
        double[] zs = this.zs;
        // Without depths every cell, dry ones included, reports 0, whereas with depths a dry cell
        // reports NaN.
        if (zs == null) return 0d;
        IndexMap mask = this.mask;
        if (mask == null) return zs[index];
        int maskIndex = mask.toSrcIndex(index);
        return maskIndex == -1 ? NaN : zs[maskIndex];
    }

    public double getBottomZ(int index) {
        double[] bottoms = this.bottoms;
        if (bottoms == null) return NaN;
        IndexMap mask = this.mask;
        if (mask == null) return bottoms[index];
        int maskIndex = mask.toSrcIndex(index);
        return maskIndex == -1 ? NaN : bottoms[maskIndex];
    }

    public double getTopZ(int index) {
        double[] tops = this.tops;
        if (tops == null) return NaN;
        IndexMap mask = this.mask;
        if (mask == null) return tops[index];
        int maskIndex = mask.toSrcIndex(index);
        return maskIndex == -1 ? NaN : tops[maskIndex];
    }

    /**
     * Finds the nearest cell centre, then rejects it if the border points show the query lies
     * beyond the grid; -1 means no containing cell.
     */
    public int indexOfClosestPoint(GeoPoint geoPoint) {
        // The search starts at cell 0 on every call.
        int res = findClosestCell(geoPoint, 0);
        return containsPoint(geoPoint, res) ? res : -1;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * No bounds check: col must lie in 0..cols - 1 for the result to be the intended cell.
     */
    public int indexOfColRow(int col, int row) {
        return col + row * cols;
    }

    /**
     * With a mask, the nearest wet centre is searched over all compacted coordinates and mapped
     * back to a full index. Without one, it steps from lastFoundCell to the closest of up to eight
     * neighbours while that neighbour is strictly nearer, and stops at the first cell that no
     * neighbour improves on. Distances are in metres in this grid's datum.
     */
    private int findClosestCell(GeoPoint geoPoint, int lastFoundCell) {
        // Converts the query into this grid's datum so its x and y compare with xs and ys.
        geoPoint = GeoPointUtils.ensureGeoDatum(geoPoint, geoDatum);
        double x = geoPoint.getX();
        double y = geoPoint.getY();
        if (mask != null) {
            return mask.toDstIndex(GeoPointUtils.findClosest(geoDatum, xs, ys, x, y, POSITIVE_INFINITY));
        } else {
            int res = lastFoundCell;
            double closestDis = GeoPointUtils.distanceMeters(geoDatum, xs[lastFoundCell], ys[lastFoundCell], x, y);
            while (true) {
                int newCell = findClosestNeighbour(res, x, y);
                if (newCell <= -1) return res;
                double newClosestDist = GeoPointUtils.distanceMeters(geoDatum, xs[newCell], ys[newCell], x, y);
                // Ties end the walk; since the distance strictly decreases at each step, the loop
                // always terminates.
                if (newClosestDist >= closestDis) return res;
                closestDis = newClosestDist;
                res = newCell;
            }
        }
    }

    /**
     * Scans the 3 x 3 block around cell, clamped to the grid, skipping cell itself. It indexes xs
     * and ys by full cell index, which matches the unmasked case it is called from. With rows and
     * cols of at least 2, some neighbour always exists, so -1 does not occur there.
     */
    private int findClosestNeighbour(int cell, double x, double y) {
        int row = cell / cols;
        int col = cell % cols;
        int fromRow = row - 1;
        int fromCol = col - 1;
        int toRow = row + 1;
        int toCol = col + 1;
        if (fromRow < 0) fromRow = 0;
        if (fromCol < 0) fromCol = 0;
        if (toRow >= rows) toRow = rows - 1;
        if (toCol >= cols) toCol = cols - 1;
        double closestDistance = Double.MAX_VALUE;
        int res = -1;
        for (int i = fromRow; i <= toRow; i++)
            for (int j = fromCol; j <= toCol; j++) {
                if (i == row && j == col) continue;
                int newCell = i * cols + j;
                double newDis = GeoPointUtils.distanceMeters(geoDatum, xs[newCell], ys[newCell], x, y);
                if (newDis < closestDistance) {
                    closestDistance = newDis;
                    res = newCell;
                }
            }
        return res;
    }

    /**
     * The point is rejected when it is nearer, in metres, to any tested border point than to the
     * centre of closestCell.
     */
    private boolean containsPoint(GeoPoint geoPoint, int closestCell) {
        assert rows >= 2 && cols >= 2;
        int row = closestCell / cols;
        int col = closestCell % cols;
        if (isOutsideBorder(getCornerBorderIndex(row, col), closestCell, geoPoint)) return false;

        if (isOutsideBorder(getLeftBorderIndex(row, col), closestCell, geoPoint)) return false;
        if (isOutsideBorder(getRightBorderIndex(row, col), closestCell, geoPoint)) return false;

        if (isOutsideBorder(getUpperBorderIndex(row, col), closestCell, geoPoint)) return false;
        if (isOutsideBorder(getLowerBorderIndex(row, col), closestCell, geoPoint)) return false;
        return true;
    }

    private boolean isOutsideBorder(int borderIndex, int closestCell, GeoPoint geoPoint) {
        assert closestCell != -1;
        // -1 means this side of the cell is not tested.
        if (borderIndex == -1) return false;
        GeoPoint borderPoint = gridBorder[borderIndex];
        GeoPoint closestCellCenter = getPoint(closestCell);
        return borderPoint.metersTo(geoPoint) < closestCellCenter.metersTo(geoPoint);
    }

    /**
     * Left-column slots run bottom to top after the lower-left corner, hence rows - 1 - row.
     * Example: rows 2, cols 3, row 0 gives 13.
     */
    private int getLeftBorderIndex(int row, int col) {
        if (col != 0) return -1;
        return 1 + cols + 1 + rows + 1 + cols + 1 + rows - 1 - row;
    }

    /**
     * Example: rows 2, cols 3, row 1 gives 6, the second right-column slot.
     */
    private int getRightBorderIndex(int row, int col) {
        if (col != cols - 1) return -1;
        return 1 + cols + 1 + row;
    }

    private static int getUpperBorderIndex(int row, int col) {
        if (row != 0) return 0;
        // For a top-row cell this is the slot right after the upper-left corner; e.g. col 2 gives
        // slot 3.
        return 1 + col;
    }

    /**
     * Bottom slots run right to left after the lower-right corner. Example: rows 2, cols 3, col 0
     * gives 10.
     */
    private int getLowerBorderIndex(int row, int col) {
        if (row != rows - 1) return -1;
        return 1 + cols + 1 + rows + 1 + cols - 1 - col;
    }


    /**
     * Slots 0, 1 + cols, 2 + cols + rows and 3 + 2 * cols + rows hold the four diagonal corner
     * points; every other cell gets -1.
     */
    private int getCornerBorderIndex(int row, int col) {
        if (row == 0 && col == 0) return 0;
        if (row == 0 && col == cols - 1) return 1 + cols;
        if (row == rows - 1 && col == cols - 1) return 1 + cols + 1 + rows;
        if (row == rows - 1 && col == 0) return 1 + cols + 1 + rows + 1 + cols;
        return -1;
    }


    // ----  not implemented, not supported, or meaningless
    public double getChainage(int index) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public GeoPoint getNorthWest() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public GeoPoint getSouthEast() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public double getCellWidth() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public double getCellHeight() {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public double getColumnWidth(int columnIndex) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public double getRowHeight(int rowIndex) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public double getRow(double y) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public double getCol(double x) {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    public void marshal(DataOutput out) throws IOException {
        throw new UnsupportedOperationException("Not supported for quadrilateral grids");
    }

    // -----^code related to things that which makes no sense ^---

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The cached hash codes are compared first, so most unequal grids are rejected before any
        // array comparison.
        if (o.hashCode() != hashCode()) return false;

        QuadrilateralGridGeometry that = (QuadrilateralGridGeometry) o;

        if (cellCount != that.cellCount) return false;
        if (!geoDatum.equals(that.geoDatum)) return false;
        if (cols != that.cols) return false;
        if (rows != that.rows) return false;
        // Compares the stored arrays, which are compacted when a mask exists; the mask itself is
        // not compared separately.
        if (!Arrays.equals(xs, that.xs)) return false;
        if (!Arrays.equals(ys, that.ys)) return false;
        if (zs != null && !Arrays.equals(zs, that.zs)) return false;
        if (!UniqueList.equals(labels, that.labels)) return false;
        if (!Arrays.equals(bottoms, that.bottoms)) return false;
        if (!Arrays.equals(tops, that.tops)) return false;
        return true;
    }

    public int hashCode() {
        // A computed hash of 0 cannot be told apart from "not computed", so it is recomputed on
        // each call.
        int h = cachedHashCode;
        if (h != 0) return h;
        // Arrays.hashCode returns 0 for a null array, so absent optional arrays still hash
        // consistently.
        h = Arrays.hashCode(xs);
        h = 31 * h + Arrays.hashCode(ys);
        h = 31 * h + Arrays.hashCode(zs);
        h = 31 * h + Arrays.hashCode(bottoms);
        h = 31 * h + Arrays.hashCode(tops);
        h = 31 * h + (labels != null ? labels.hashCode() : 0);
        h = 31 * h + rows;
        h = 31 * h + cols;
        cachedHashCode = h;
        return h;
    }

    /**
     * Fills the corner cache for every stored cell. It is synchronized, so concurrent first
     * callers do not interleave on the shared scratch buffers; a caller that waited recomputes the
     * same values.
     */
    private synchronized void calculateCellBorders() {
        for (int i = 0; i < xs.length; i++) {
            calculateCellBorder(i);
        }
        // Set last, so readers skip the calculation only once every entry has been written.
        cellBordersCalculated = true;
    }

    /**
     * index is a compacted position; the row and column come from the cell's full index. Missing
     * neighbours are nulled, then filled in a fixed order, and each cached corner is the centre of
     * the four cell centres around it. Example: centres (0,0), (1,0), (0,1) and (1,1) give a
     * corner at (0.5, 0.5).
     */
    private void calculateCellBorder(int index) {
        int cellIndex = mask == null ? index : mask.toDstIndex(index);
        int row = cellIndex / cols;
        int col = cellIndex % cols;
        GeoPoint cell = getPoint(cellIndex, pointBuffer1);
        // Off-grid neighbours stay null; in-grid dry ones come back with NaN coordinates and are
        // handled below.
        GeoPoint upperLeft = row > 0 && col > 0 ? getPoint(cellIndex - cols - 1, pointBuffer2) : null;
        GeoPoint upperRight = row > 0 && col < cols - 1 ? getPoint(cellIndex - cols + 1, pointBuffer3) : null;
        GeoPoint lowerRight = row < rows - 1 && col < cols - 1 ? getPoint(cellIndex + cols + 1, pointBuffer4) : null;
        GeoPoint lowerLeft = row < rows - 1 && col > 0 ? getPoint(cellIndex + cols - 1, pointBuffer5) : null;
        GeoPoint upper = row > 0 ? getPoint(cellIndex - cols, pointBuffer6) : null;
        GeoPoint lower = row < rows - 1 ? getPoint(cellIndex + cols, pointBuffer7) : null;
        GeoPoint left = col > 0 ? getPoint(cellIndex - 1, pointBuffer8) : null;
        GeoPoint right = col < cols - 1 ? getPoint(cellIndex + 1, pointBuffer9) : null;

        // Neighbours without usable x and y are treated like off-grid ones, so the fallbacks
        // replace them.
        if (upperLeft != null && !upperLeft.isXYAvailable()) upperLeft = null;
        if (upper != null && !upper.isXYAvailable()) upper = null;
        if (upperRight != null && !upperRight.isXYAvailable()) upperRight = null;
        if (right != null && !right.isXYAvailable()) right = null;
        if (lowerRight != null && !lowerRight.isXYAvailable()) lowerRight = null;
        if (lower != null && !lower.isXYAvailable()) lower = null;
        if (lowerLeft != null && !lowerLeft.isXYAvailable()) lowerLeft = null;
        if (left != null && !left.isXYAvailable()) left = null;
        // Order matters: each fill sees the neighbours filled before it, e.g. getUpper already
        // receives the filled upperLeft.
        upperLeft = getUpperLeft(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);
        upper = getUpper(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);
        upperRight = getUpperRight(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);
        right = getRight(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);
        lowerRight = getLowerRight(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);
        lower = getLower(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);
        lowerLeft = getLowerLeft(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);
        left = getLeft(upperLeft, upper, upperRight, right, lowerRight, lower, lowerLeft, left, cell);

        // Every wet cell owns its upper-left corner, stored at its own slot.
        GeoPoint ul = GeoPointUtils.center(upperLeft, cell, left, upper);
        cachedCellCornersLat[index] = (float) ul.getLatitude();
        cachedCellCornersLon[index] = (float) ul.getLongitude();

        // The other three corners are cached here only when they are border corners; otherwise
        // they are the upper-left corner of a wet neighbour, computed when that neighbour is
        // processed.
        int rightCell = row * (cols + 1) + col + 1;
        int rightCellIndex = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, rightCell);
        if (rightCellIndex >= 0) {
            GeoPoint ur = GeoPointUtils.center(upperRight, cell, right, upper);
            cachedCellCornersLat[xs.length + rightCellIndex] = (float) ur.getLatitude();
            cachedCellCornersLon[xs.length + rightCellIndex] = (float) ur.getLongitude();
        }
        int bottomCell = (row + 1) * (cols + 1) + col;
        int bottomCellIndex = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, bottomCell);
        if (bottomCellIndex >= 0) {
            GeoPoint ll = GeoPointUtils.center(lowerLeft, cell, left, lower);
            cachedCellCornersLat[xs.length + bottomCellIndex] = (float) ll.getLatitude();
            cachedCellCornersLon[xs.length + bottomCellIndex] = (float) ll.getLongitude();
        }
        int lrCell = (row + 1) * (cols + 1) + col + 1;
        int lrCellIndex = IntArrayUtils.binarySearch(borderDryCelIndices, 0, borderDryCelIndices.length, lrCell);
        if (lrCellIndex >= 0) {
            GeoPoint lr = GeoPointUtils.center(lowerRight, cell, right, lower);
            cachedCellCornersLat[xs.length + lrCellIndex] = (float) lr.getLatitude();
            cachedCellCornersLon[xs.length + lrCellIndex] = (float) lr.getLongitude();
        }
    }

    public long getMemorySize() {
        long res = SHALLOW_MEMORY_SIZE;
        res += MemorySizeUtils.sizeOf(bottoms);
        res += MemorySizeUtils.sizeOf(tops);
        res += MemorySizeUtils.sizeOf(cachedCellCornersLon);
        res += MemorySizeUtils.sizeOf(cachedCellCornersLat);
        res += MemorySizeUtils.sizeOf(xs);
        res += MemorySizeUtils.sizeOf(ys);
        res += MemorySizeUtils.sizeOf(zs);
        res += MemorySizeUtils.sizeOf(gridBorder);
        res += MemorySizeUtils.sizeOf(labels);
        res += MemorySizeUtils.sizeOf(mask);
        return res;
    }

    /**
     * Maps each full index to its compacted position, or -1 for a dry cell. The array is allocated
     * at the first NaN, and the earlier, all-wet indices are back-filled with themselves. Example:
     * x values [a, NaN, b] give [0, -1, 1] with j = 2 wet cells.
     */
    private static IndexMap createMask(double[] xs, double[] ys) {
        assert xs.length == ys.length;
        int j = 0;
        int[] maskCellIndices = null;
        for (int i = 0; i < xs.length; i++) {
            if (Double.isNaN(xs[i]) || Double.isNaN(ys[i])) {
                if (maskCellIndices == null) {
                    maskCellIndices = new int[xs.length];
                    for (int k = 0; k < i; k++) maskCellIndices[k] = k;
                }
                maskCellIndices[i] = -1;
                continue;
            }
            if (maskCellIndices != null) maskCellIndices[i] = j;
            j++;
        }
        // A grid with no NaN coordinates gets no mask at all.
        if (maskCellIndices == null) return null;

        IndexMap res = new IndexMap(maskCellIndices, IntArrayUtils.create(0, xs.length - 1));
        assert res.size() == j;
        assert res.getMinDstIndex() == 0;
        assert res.getMaxDstIndex() == xs.length - 1;
        assert res.containsOnlyUniqueDstIndices();
        return res;
    }

    public String toString() {
        return "rxc=" + rows + 'x' + cols + ' ' + geoDatum;
    }
}
