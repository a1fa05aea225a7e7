/*
 * Wraps one line as a geometry of exactly one cell, with an optional centroid and label. The
 * checked accessors accept only index 0 and throw IllegalArgumentException for any other. Point
 * coordinates and the geo datum come from the centroid, not from the line. Area, chainage, grid,
 * polygon, nearest-point and marshalling requests all throw UnsupportedOperationException.
 * Equality is decided by the line first, with the centroid and label compared only when the line
 * hashes match.
 */
package nl.ixvodex.util.coverage;

import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;

public class LineGeometry implements Geometry {

  /**
   * Shallow size of one instance; getMemorySize adds the sizes of the referenced line, centroid
   * and label to it.
   */
  public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(
      LineGeometry.class);
  public static final LineGeometry[] EMPTY_ARRAY = new LineGeometry[0];

  private final GeoMultiPoint line;
  /**
   * May be null, since three of the constructors pass null; getPoint, getX, getY and getZ delegate
   * to it.
   */
  private final GeoPoint centroid;
  private final String label;

  public LineGeometry(GeoMultiPoint line) {
    this(line, null, null);
  }

  public LineGeometry(GeoMultiPoint line, String label) {
    this(line, null, label);
  }

  public LineGeometry(GeoMultiPoint line, GeoPoint centroid) {
    this(line, centroid, null);
  }

  /**
   * Only line is required; centroid and label may be null, and each shorter constructor passes
   * null for whatever it omits.
   */
  public LineGeometry(GeoMultiPoint line, GeoPoint centroid, String label) {
    if (line == null)
      throw new IllegalArgumentException("line == null");

    this.line = line;
    this.centroid = centroid;
    this.label = label;
  }

  public GeometryType getType() {
    return GeometryType.LINE;
  }

  /**
   * Always one cell, so 0 is the only index the checked getters accept.
   */
  public int size() {
    return 1;
  }

  public IndexMap getMask() {
    return null;
  }

  /**
   * The datum is taken from the centroid's type rather than from the line.
   */
  public GeoDatum getGeoDatum() {
    return centroid.getType();
  }

  /**
   * getPoint, getX, getY, getZ, getLine and getLabel share this guard and reject any index other
   * than 0.
   */
  public GeoPoint getPoint(int index) {
    if(index!=0)
      throw new IllegalArgumentException("index != 0");
    
    return centroid;
  }

  public double getX(int index) {
    if(index!=0)
      throw new IllegalArgumentException("index != 0");
    
    return centroid.getX();
  }

  public double getY(int index) {
    if(index!=0)
      throw new IllegalArgumentException("index != 0");
    
    return centroid.getY();
  }

  public double getZ(int index) {
    if(index!=0)
      throw new IllegalArgumentException("index != 0");
    
    return centroid.getZ();
  }

  /**
   * No vertical extent is stored, so both bounds are NaN whatever index is passed.
   */
  public double getBottomZ(int index) {
    return Double.NaN;
  }

  public double getTopZ(int index) {
    return Double.NaN;
  }

  public GeoMultiPoint getLine(int index) {
    if(index!=0)
      throw new IllegalArgumentException("index != 0");
    
    return line;
  }

  public String getLabel(int index) {
    if(index!=0)
      throw new IllegalArgumentException("index != 0");
    
    return label;
  }

  /**
   * A null query is rejected outright. A match with the stored label, compared with
   * TextUtils.equals, yields the single cell 0; anything else yields -1.
   */
  public int indexOfLabel(String label) {
    if (label == null) throw new IllegalArgumentException("label == null");

    if (TextUtils.equals(this.label, label)) return 0;

    return -1;
  }

  /**
   * From here to marshal, every method throws UnsupportedOperationException, so callers must check
   * getType before asking for area, chainage, grid layout or polygons.
   */
  public double getArea(int index) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }
  
  public double getChainage(int index) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public int indexOfClosestPoint(GeoPoint geoPoint) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public GeoPoint getNorthWest() {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public GeoPoint getSouthEast() {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public double getCellWidth() {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public double getCellHeight() {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public double getColumnWidth(int columnIndex) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public double getRowHeight(int rowIndex) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public int getRows() {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public int getCols() {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public int indexOfColRow(int col, int row) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public double getRow(double y) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public double getCol(double x) {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

  public void marshal(DataOutput out) throws IOException {
    throw new UnsupportedOperationException("Not supported for single line geometry");
  }

    /**
     * Adds the sizes of the three referenced objects, as measured by MemorySizeUtils, to the
     * shallow instance size.
     */
    public long getMemorySize() {
    long res = SHALLOW_MEMORY_SIZE;
    res += MemorySizeUtils.sizeOf(line);
    res += MemorySizeUtils.sizeOf(centroid);
    res += MemorySizeUtils.sizeOf(label);
    return res;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // hashCode is just line.hashCode(), so a hash mismatch rejects cheaply before the class check
    // and the field comparisons.
    if (hashCode() != o.hashCode()) {
      return false;
    }
    // Requires the exact class, so an instance of a subclass never equals a LineGeometry.
    if (o.getClass() != LineGeometry.class) {
      return false;
    }

    LineGeometry that = (LineGeometry) o;

    if (!line.equals(that.line)) {
      return false;
    }
    // Compares centroids with null taken into account: two null centroids match, and one null
    // against one non-null does not.
    if (centroid != null ? !centroid.equals(that.centroid) : that.centroid != null) {
      return false;
    }
    return TextUtils.equals(label, that.label);
  }

  @Override
  public int hashCode() {
    return line.hashCode();
  }
}
