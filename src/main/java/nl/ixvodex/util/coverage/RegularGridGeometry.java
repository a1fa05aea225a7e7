package nl.ixvodex.util.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.RotatedPolePointFactory;

/**
 * Grid of rows x cols cells of one width and one height, stored row major (index = col + row *
 * cols). Row 0 is the northern row and holds the first cell center. Only the origin, the sizes and
 * the counts are kept, so large grids cost no per cell memory.
 */
public final class RegularGridGeometry implements Geometry {
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(RegularGridGeometry.class);

	/**
	 * Positions this far (in cells) beyond an outer edge still belong to the outermost cell, so
	 * points on the east or south edge, and rounding errors at any edge, find a cell in indexOf.
	 */
	private static final double EDGE_TOLERANCE = 1e-6;

	private final GeoDatum geoDatum;
	private final GeoPoint firstCellCenter;
	private final double cellWidth;
	private final double cellHeight;
	private final int rows;
	private final int cols;
	private final double left;
	private final double top;
	/**
	 * Set once in the constructor; when true, getCol shifts longitudes by a full turn.
	 */
	private final boolean containsLon180;
	private int cachedHashCode = 0;

	/**
	 * @param firstCellCenter center of the north-west cell, index 0
	 */
	public static RegularGridGeometry create(final GeoDatum geoDatum, final GeoPoint firstCellCenter, final double cellWidth, final double cellHeight, final int rows, final int cols) {
		return new RegularGridGeometry(geoDatum, firstCellCenter, cellWidth, cellHeight, rows, cols);
	}

	private RegularGridGeometry(final GeoDatum geoDatum, final GeoPoint firstCellCenter, final double cellWidth, final double cellHeight, final int rows, final int cols) {
		if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
		if (firstCellCenter == null) throw new IllegalArgumentException("firstCellCenter == null");
		// The negated tests also reject NaN.
		if (!(cellWidth > 0)) throw new IllegalArgumentException("cellWidth <= 0; " + cellWidth);
		if (!(cellHeight > 0)) throw new IllegalArgumentException("cellHeight <= 0; " + cellHeight);
		if (rows < 1) throw new IllegalArgumentException("rows < 1");
		if (cols < 1) throw new IllegalArgumentException("cols < 1");
		// Checked in long so that size() and every index fit an int; 50000 x 50000 = 2.5e9 cells
		// is rejected.
		if ((long) rows * cols > Integer.MAX_VALUE) throw new IllegalArgumentException("rows * cols > Integer.MAX_VALUE");

		this.geoDatum = geoDatum;
		this.firstCellCenter = firstCellCenter;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.rows = rows;
		this.cols = cols;
		// The outer edges lie half a cell from the first center: center x 5 with width 2 gives
		// left 4.
		this.left = firstCellCenter.getX() - cellWidth / 2;
		// The north edge is half a cell above the first center, since rows grow southward.
		this.top = firstCellCenter.getY() + cellHeight / 2;

		// As in RectangularGridGeometry, only geographic grids reaching past 179 degrees east wrap
		// around the antimeridian.
		final boolean polar = geoDatum.getGeoPointFactory() instanceof RotatedPolePointFactory
				|| geoDatum == GeoDatum.WGS_1984
				|| geoDatum == GeoDatum.WGS_1984_RADIANS;
		if (polar) {
			final double gridWidth = cols * cellWidth;
			final boolean radians = geoDatum == GeoDatum.WGS_1984_RADIANS;
			// Only the east edge is tested. Left 170 with 10 cells of 1 degree reaches 180 and
			// wraps; reaching exactly 179 does not.
			this.containsLon180 = (radians ? Math.toDegrees(left + gridWidth) : left + gridWidth) > 179;
		} else containsLon180 = false;
	}

	/**
	 * Reads what marshal writes. A new reference is returned on every call, so GeometryType can ask
	 * for it while this class is still initialising.
	 */
	public static GeometryUnmarshaller getUnmarshaller() {
		return RegularGridGeometry::unmarshal;
	}

	private static RegularGridGeometry unmarshal(final DataInput in) throws IOException {
		final String check = in.readUTF();
		if (!check.equals("RGG")) throw new IOException("Illegal format; RGG tag missing;" + check);
		final String version = in.readUTF();
		if (!version.equals("1.0")) throw new IOException("Illegal format; Unknown version format;" + version);

		final GeoDatum geoDatum = GeoDatum.unmarshall(in);
		// Read in the order marshal writes: tag, version, datum, center x, y, z, cell width, cell
		// height, rows, cols.
		final double x = in.readDouble();
		final double y = in.readDouble();
		final double z = in.readDouble();
		final double cellWidth = in.readDouble();
		final double cellHeight = in.readDouble();
		final int rows = in.readInt();
		final int cols = in.readInt();
		// Values the constructor rejects are reported as IOException, like the other format
		// errors.
		try {
			return create(geoDatum, geoDatum.createXYZ(x, y, z), cellWidth, cellHeight, rows, cols);
		} catch (IllegalArgumentException e) {
			throw new IOException("Illegal format; " + e.getMessage(), e);
		}
	}

	@Override
	public void marshal(final DataOutput out) throws IOException {
		out.writeUTF("RGG");
		out.writeUTF("1.0");
		geoDatum.marshall(out);
		out.writeDouble(firstCellCenter.getX());
		out.writeDouble(firstCellCenter.getY());
		out.writeDouble(firstCellCenter.getZ());
		out.writeDouble(cellWidth);
		out.writeDouble(cellHeight);
		out.writeInt(rows);
		out.writeInt(cols);
	}

	@Override
	public GeometryType getType() {
		return GeometryType.REGULAR_GRID;
	}

	@Override
	public int size() {
		return rows * cols;
	}

	@Override
	public IndexMap getMask() {
		return null;
	}

	@Override
	public GeoPoint getPoint(final int index) {
		// Index 0 returns the stored instance without a range check. Any other index builds a new
		// point and is checked by getX.
		if (index == 0) return firstCellCenter;
		return geoDatum.createXYZ(getX(index), getY(index), firstCellCenter.getZ());
	}

	@Override
	public double getX(final int index) {
		if (index < 0 || index >= size()) throw new IllegalArgumentException("index out of range " + index);
		// Column is index % cols and row is index / cols. With 4 cols, index 9 is column 1, row 2,
		// so x = x0 + w and y = y0 - 2h.
		return firstCellCenter.getX() + (index % cols) * cellWidth;
	}

	@Override
	public double getY(final int index) {
		if (index < 0 || index >= size()) throw new IllegalArgumentException("index out of range " + index);
		return firstCellCenter.getY() - (index / cols) * cellHeight;
	}

	/**
	 * The grid has one height, that of the first cell center.
	 */
	@Override
	public double getZ(final int index) {
		return firstCellCenter.getZ();
	}

	@Override
	public double getBottomZ(final int index) {
		return Double.NaN;
	}

	@Override
	public double getTopZ(final int index) {
		return Double.NaN;
	}

	@Override
	public GeoMultiPoint getPolygon(final int index, final EditableGeoMultiPoint buffer) {
		final double x = getX(index);
		final double y = getY(index);
		final double halfWidth = cellWidth / 2;
		// Writes into the caller's buffer and returns it, so the next call with the same buffer
		// overwrites this cell.
		final double halfHeight = cellHeight / 2;
		// north-west, north-east, south-east, south-west
		buffer.setQuadrilateral(geoDatum,
				x - halfWidth, y + halfHeight,
				x + halfWidth, y + halfHeight,
				x + halfWidth, y - halfHeight,
				x - halfWidth, y - halfHeight,
				0);
		return buffer;
	}

	/**
	 * Row separators run from 0 (top edge of the grid) to rows (bottom edge) inclusive, each from
	 * the left to the right edge of the grid.
	 */
	@Override
	public GeoMultiPoint getRowSeparator(final int row, final EditableGeoMultiPoint buffer) {
		if (row < 0 || row > rows) throw new IllegalArgumentException("row out of range " + row);
		buffer.clear();
		buffer.setGeoDatum(geoDatum);
		// Separator r lies r cell heights below the north edge; separator rows is the south edge.
		final double y = top - row * cellHeight;
		// cols + 1 points, one on each column boundary.
		for (int i = 0; i <= cols; i++) buffer.addPoint(left + i * cellWidth, y, 0.0);
		return buffer;
	}

	/**
	 * Column separators run from 0 (left edge of the grid) to cols (right edge) inclusive, each
	 * from the top to the bottom edge of the grid.
	 */
	@Override
	public GeoMultiPoint getColumnSeparator(final int column, final EditableGeoMultiPoint buffer) {
		if (column < 0 || column > cols) throw new IllegalArgumentException("column out of range " + column);
		buffer.clear();
		buffer.setGeoDatum(geoDatum);
		final double x = left + column * cellWidth;
		// rows + 1 points, one on each row boundary, from north to south.
		for (int i = 0; i <= rows; i++) buffer.addPoint(x, top - i * cellHeight, 0.0);
		return buffer;
	}

	@Override
	public GeoMultiPoint getLine(final int index) {
		throw new UnsupportedOperationException("Not supported for regular grid geometry");
	}

	/**
	 * In the squared units of the datum, so in degrees squared for geographic grids.
	 */
	@Override
	public double getArea(final int index) {
		if (index < 0 || index >= size()) throw new IllegalArgumentException("index out of range " + index);
		return cellWidth * cellHeight;
	}

	@Override
	public double getChainage(final int index) {
		throw new UnsupportedOperationException("Not supported for grids");
	}

	@Override
	public String getLabel(final int index) {
		return null;
	}

	@Override
	public int indexOfLabel(final String label) {
		return -1;
	}

	@Override
	public int indexOfClosestPoint(GeoPoint position) {
		// Datums are compared by identity; a point in another datum is converted through its
		// latitude and longitude.
		if (position.getType() != geoDatum) {
			position = geoDatum.createLatLongZ(position.getLatitude(), position.getLongitude(), position.getZ());
		}
		final double row = getRow(position.getY());
		final double col = getCol(position.getX());
		// A tenth of a cell outside the grid still maps to the outermost cell, farther out gives -1.
		if (row < -0.1 || row > rows + .1) return -1;
		if (col < -0.1 || col > cols + .1) return -1;
		// Clamped so positions in the tolerated margin map to the outer cells. This margin is
		// wider than the EDGE_TOLERANCE used by indexOf.
		final int intCol = Math.max(0, Math.min(cols - 1, MathUtils.floor(col)));
		final int intRow = Math.max(0, Math.min(rows - 1, MathUtils.floor(row)));
		return intCol + intRow * cols;
	}

	/**
	 * Returns the cell that holds (x, y), or -1 when the point lies outside the grid. Points on the
	 * east and south outer edges belong to the last column and row. Longitudes are wrapped by a
	 * full turn for grids across the antimeridian, see getCol.
	 */
	public int indexOf(final double x, final double y) {
		final int col = toCellIndex(getCol(x), cols);
		if (col == -1) return -1;
		final int row = toCellIndex(getRow(y), rows);
		if (row == -1) return -1;
		return col + row * cols;
	}

	private static int toCellIndex(final double position, final int count) {
		// the negated test also rejects NaN
		if (!(position >= -EDGE_TOLERANCE && position <= count + EDGE_TOLERANCE)) return -1;
		// The clamp moves the east or south edge itself into the last cell. With 10 columns,
		// position 10.0000005 floors to 10 and becomes 9.
		return Math.max(0, Math.min(count - 1, MathUtils.floor(position)));
	}

	/**
	 * Fractional column measured from the west edge, so cell i spans [i, i + 1) and its center lies
	 * at i + 0.5. For grids reaching past 179 degrees east, x is first moved by a full turn (360, or
	 * 2π for radians) to whichever copy lies nearest the grid center, as in RectangularGridGeometry.
	 */
	@Override
	public double getCol(double x) {
		if (containsLon180) {
			final double turn = geoDatum == GeoDatum.WGS_1984_RADIANS ? 2 * Math.PI : 360;
			// Center of the grid in x, the reference for choosing which copy of x to use.
			final double centerX = left + cols * cellWidth / 2;
			// A turn is added only when strictly closer, and subtracted on ties. With left 170 and
			// 20 columns of 1 degree the center is 180, so x = -175 becomes 185, column 15.
			if (Math.abs(x + turn - centerX) < Math.abs(x - centerX)) x += turn;
			else if (Math.abs(x - turn - centerX) <= Math.abs(x - centerX)) x -= turn;
		}
		// With left 4 and width 2, x 7 gives 1.5, the middle of column 1.
		return (x - left) / cellWidth;
	}

	/**
	 * Fractional row measured from the north edge; rows grow southward.
	 */
	@Override
	public double getRow(final double y) {
		// With top 10 and height 2, y 5 gives 2.5, the middle of row 2.
		return (top - y) / cellHeight;
	}

	@Override
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	/**
	 * The outer corner, half a cell left of and above the first cell center.
	 */
	@Override
	public GeoPoint getNorthWest() {
		return geoDatum.createXYZ(left, top, firstCellCenter.getZ());
	}

	@Override
	public GeoPoint getSouthEast() {
		// The outer south-east corner, at the height of the first cell center.
		return geoDatum.createXYZ(left + cols * cellWidth, top - rows * cellHeight, firstCellCenter.getZ());
	}

	@Override
	public double getCellWidth() {
		return cellWidth;
	}

	@Override
	public double getCellHeight() {
		return cellHeight;
	}

	@Override
	public double getColumnWidth(final int colIndex) {
		return cellWidth;
	}

	@Override
	public double getRowHeight(final int rowIndex) {
		return cellHeight;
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
	public int indexOfColRow(final int col, final int row) {
		// Not range checked: a column of cols or more runs into the cells of the next row.
		return col + row * cols;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final RegularGridGeometry that = (RegularGridGeometry) o;
		if (that.hashCode() != hashCode()) return false;
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
		return rows == that.rows && cols == that.cols
				&& Double.compare(cellWidth, that.cellWidth) == 0
				&& Double.compare(cellHeight, that.cellHeight) == 0
				&& Double.compare(firstCellCenter.getX(), that.firstCellCenter.getX()) == 0
				&& Double.compare(firstCellCenter.getY(), that.firstCellCenter.getY()) == 0
				&& Double.compare(firstCellCenter.getZ(), that.firstCellCenter.getZ()) == 0
				&& geoDatum.equals(that.geoDatum);
	}

	@Override
	public int hashCode() {
		// 0 means not computed yet
		int h = cachedHashCode;
		if (h != 0) return h;
		h = geoDatum.hashCode();
		// z is left out of the hash. Equal grids still hash alike, since equals compares z too.
		h = 31 * h + Double.hashCode(firstCellCenter.getX());
		h = 31 * h + Double.hashCode(firstCellCenter.getY());
		h = 31 * h + Double.hashCode(cellWidth);
		h = 31 * h + Double.hashCode(cellHeight);
		h = 31 * h + rows;
		h = 31 * h + cols;
		cachedHashCode = h;
		return h;
	}

	@Override
	public long getMemorySize() {
		// Only the first center is held besides the fields; there is no per-cell storage.
		return SHALLOW_MEMORY_SIZE + MemorySizeUtils.sizeOf(firstCellCenter);
	}

	@Override
	public String toString() {
		return "rxc=" + rows + 'x' + cols + ' ' + geoDatum + " nw center=" + firstCellCenter + " cell=" + cellWidth + 'x' + cellHeight;
	}
}
