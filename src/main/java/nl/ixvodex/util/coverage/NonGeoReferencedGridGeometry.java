/*
 * Describes a row-by-column grid with no coordinates. It holds a cell count, a row and column
 * count and optional per-cell labels. Instances come only from the create factories, which intern
 * them: an equal live instance is returned instead of the new one, so equal grids can share one
 * object. marshal and unmarshal write and read the same tag, version, cell count, rows and columns
 * in the same order. The labels are not written, so a read-back grid has none. Every coordinate,
 * area and shape query throws UnsupportedOperationException; only size, labels, row and column
 * counts and cell indexing are answered.
 */
package nl.ixvodex.util.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentMap;

import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

public final class NonGeoReferencedGridGeometry implements Geometry {
  public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(NonGeoReferencedGridGeometry.class);

  /**
   * Interning table keyed by value equality. The value is a WeakReference to the same instance, so
   * the map entry does not keep its own key strongly reachable. Each grid can therefore be
   * collected once nothing else refers to it, and its entry then drops out of the WeakHashMap.
   */
  private static final ConcurrentMap<NonGeoReferencedGridGeometry, WeakReference<NonGeoReferencedGridGeometry>> referencedInstances
          = CollectionUtils.concurrentMap(new WeakHashMap<NonGeoReferencedGridGeometry, WeakReference<NonGeoReferencedGridGeometry>>());

  private final int size;
  private final UniqueList<String> labels;
  private final int rows;
  private final int cols;
  /**
   * Lazily filled by hashCode. A value of 0 means the hash has not been computed yet. A grid whose
   * real hash is 0 recomputes it on every call, which gives the same result each time.
   */
  private int cachedHashCode = 0;

  public static NonGeoReferencedGridGeometry create(int rows, int cols) {
    return create(rows, cols, null);
  }

  /**
   * Builds a candidate first, because the lookup needs a full instance for equals and hashCode. If
   * an equal grid is registered and its referent has not been cleared, that grid is returned and
   * the candidate is dropped. Otherwise the candidate is registered and returned.
   */
  public static NonGeoReferencedGridGeometry create(int rows, int cols, String[] labels) {
    NonGeoReferencedGridGeometry res = new NonGeoReferencedGridGeometry(rows, cols, labels);
    WeakReference<NonGeoReferencedGridGeometry> existingInstance = referencedInstances.get(res);
    NonGeoReferencedGridGeometry existing = existingInstance == null ? null : existingInstance.get();
    if (existing != null)
      return existing;
    referencedInstances.put(res, new WeakReference<NonGeoReferencedGridGeometry>(res));
    return res;
  }

  /**
   * Requires at least one row and one column. When labels are given, there must be exactly rows *
   * cols of them and none may be null, so each cell index from 0 to size - 1 has one label.
   */
  private NonGeoReferencedGridGeometry(int rows, int cols, String[] labels) {
    if (rows < 1)
      throw new IllegalArgumentException("Row count should be at least 1 and not " + rows);
    if (cols < 1)
      throw new IllegalArgumentException("Column count should be at least 1 and not " + cols);
    if (labels != null && ObjectArrayUtils.containsNull(labels))
      throw new IllegalArgumentException("labels != null && ObjectArrayUtils.containsNull(labels)");

    if (labels != null && labels.length != rows * cols)
      throw new IllegalArgumentException("labels.length != rows * cols");

    this.size = rows * cols;
    this.rows = rows;
    this.cols = cols;
    this.labels = labels == null ? null : new UniqueList<String>(labels);
  }

  /**
   * Expects the caller not to have read the "NGRGG" tag yet. The stored cell count is only checked
   * against rows * cols, not kept, and the grid is built through create, so it is interned like
   * any other.
   */
  public static NonGeoReferencedGridGeometry unmarshal(DataInput in) throws IOException {
    String check = in.readUTF();
    if (!check.equals("NGRGG"))
      throw new IOException("Illegal format; NGRGG tag missing;" + check);

    String version = in.readUTF();
    if (!version.equals("1.0"))
      throw new IOException("Illegal format; Unknown version format;" + version);

    int cellCount = in.readInt();
    int rows = in.readInt();
    int cols = in.readInt();
    if (cellCount != rows * cols) throw new IOException("cellCount != rows * cols");

    return create(rows, cols);
  }

  public GeometryType getType() {
    return GeometryType.NON_GEO_REFERENCED_GRID_GEOMETRY;
  }

  public int size() {
    return size;
  }

  public IndexMap getMask() {
    return null;
  }

  public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public GeoMultiPoint getLine(int index) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getArea(int index) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  /**
   * Returns null for every index when the grid was created without labels. Otherwise the lookup is
   * delegated to the UniqueList, with no range check here.
   */
  public String getLabel(int cellIndex) {
    if(labels==null) return null;
    return labels.get(cellIndex);
  }

  public int indexOfLabel(String label) {
    if(labels==null) return -1;
    return labels.indexOf(label);
  }

  public GeoPoint getPoint(int cellIndex) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getX(int index) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getY(int index) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getZ(int index) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getBottomZ(int index) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getTopZ(int index) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public int indexOfClosestPoint(GeoPoint geoPoint) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public final double getCol(double x) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public final double getRow(double y) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public GeoDatum getGeoDatum() {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public GeoPoint getNorthWest() {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public GeoPoint getSouthEast() {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getCellWidth() {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getCellHeight() {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getColumnWidth(int columnIndex) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public double getRowHeight(int rowIndex) {
    throw new UnsupportedOperationException("Not supported for non geo referenced grid geometry");
  }

  public int getRows() {
    return rows;
  }

  public int getCols() {
    return cols;
  }

  /**
   * Row-major index with no bounds check. With cols = 4, col 1 and row 2 give 1 + 2 * 4 = 9.
   */
  public int indexOfColRow(int col, int row) {
    return col + row * cols;
  }

  /**
   * Writes the layout that unmarshal reads back. The size written always equals rows * cols, which
   * satisfies unmarshal's consistency check.
   */
  public void marshal(DataOutput out) throws IOException {
    out.writeUTF("NGRGG");
    out.writeUTF("1.0");
    out.writeInt(size);
    out.writeInt(rows);
    out.writeInt(cols);
  }

  @Override
  public String toString() {
    // Prints columns before rows with a leading space, so a grid of 3 rows and 4 columns prints "
    // 4*3".
    return " " + cols + '*' + rows;
  }

  @Override
  public double getChainage(int index) {
    throw new UnsupportedOperationException("Not supported for grids");
  }

  @Override
  public boolean equals(Object o) {
    if(this==o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    // Compares the cached hash first as a cheap reject before comparing fields. It relies on equal
    // grids having equal hashes, which holds because hashCode uses only rows, cols and labels.
    if(o.hashCode() != this.hashCode()) return false;

    NonGeoReferencedGridGeometry that = (NonGeoReferencedGridGeometry) o;

    if(cols != that.cols) return false;
    if(rows != that.rows) return false;

    return UniqueList.equals(labels, that.labels);
  }

  @Override
  public int hashCode() {
    int h = cachedHashCode;
    if(h != 0) return h;
    long temp = 0;

    // temp is 0 in both of these steps, so they add nothing and h is still 0 when the rows step
    // runs. For 3 rows, 4 columns and no labels: h = 3, then 31 * 3 + 4 = 97, then 31 * 97 + 0 =
    // 3007.
    h = (int)(temp ^ (temp >>> 32));

    temp = 0;
    h = 31 * h + (int)(temp ^ (temp >>> 32));
    h = 31*h + rows;
    h = 31*h + cols;

    h = 31 * h + (labels != null ? labels.hashCode() : 0);
    cachedHashCode = h;
    return h;
  }

  /**
   * Adds the size of the label list to the instance's own shallow size.
   */
  public long getMemorySize() {
    long res = SHALLOW_MEMORY_SIZE;
    res += MemorySizeUtils.sizeOf(labels);
    return res;
  }
}
