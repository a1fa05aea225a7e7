/*
 * Wraps a single GeoPoint and an optional label as a geometry with exactly one cell, index 0.
 * Coordinate and label accessors check that the index is 0. getBottomZ and getTopZ return NaN for
 * any index, and indexOfClosestPoint answers 0 for any point. Grid, polygon, area and
 * serialisation operations throw UnsupportedOperationException. Equality and hashing are based on
 * the point, with the label also compared in equals.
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

public class PointGeometry implements Geometry{
  public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(PointGeometry.class);
  public static final PointGeometry[] EMPTY_ARRAY = new PointGeometry[0];

  private final GeoPoint point;
  private final String label;

  public PointGeometry(GeoPoint point) {
    this(point, null);
  }

  /**
   * Stores both arguments without checks; the label may be null.
   */
  public PointGeometry(GeoPoint point, String label) {
    this.point = point;
    this.label = label;
  }

  public GeometryType getType() {
    return GeometryType.POINT;
  }

  public int size() {
    return 1;
  }

  public IndexMap getMask() {
    return null;
  }

  public GeoDatum getGeoDatum() {
    return point.getType();
  }

  public GeoPoint getPoint() {
    return point;
  }

  /**
   * Only index 0 exists, since size is 1. Any other index throws IllegalArgumentException, and the
   * same check guards getX, getY, getZ and getLabel.
   */
  public GeoPoint getPoint(int index) {
    if (index!=0)throw new IllegalArgumentException("index != 0");
    return point;
  }

  public double getX(int index) {
    if (index!=0)throw new IllegalArgumentException("index != 0");
    return point.getX();
  }

  public double getY(int index) {
    if (index!=0)throw new IllegalArgumentException("index != 0");
    return point.getY();
  }

  public double getZ(int index) {
    if (index!=0)throw new IllegalArgumentException("index != 0");
    return point.getZ();
  }

  /**
   * Skips the index check and returns NaN for any index.
   */
  public double getBottomZ(int index) {
    return Double.NaN;
  }

  public double getTopZ(int index) {
    return Double.NaN;
  }

  public String getLabel(int index) {
    if (index!=0)throw new IllegalArgumentException("index != 0");
    return label;
  }

  /**
   * A null argument is rejected. A non-null argument is compared with this geometry's own label,
   * which may be null, giving 0 on a match and -1 otherwise.
   */
  public int indexOfLabel(String label) {
    if (label == null) throw new IllegalArgumentException("label == null");
    if (TextUtils.equals(label, this.label)) return 0; else return -1;
  }

  public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public GeoMultiPoint getLine(int index) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getArea(int index) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getChainage(int index) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  /**
   * The only cell is the closest one, so 0 is returned whatever point is passed.
   */
  public int indexOfClosestPoint(GeoPoint geoPoint) {
    return 0;
  }

  public GeoPoint getNorthWest() {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public GeoPoint getSouthEast() {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getCellWidth() {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getCellHeight() {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getColumnWidth(int columnIndex) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getRowHeight(int rowIndex) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  /**
   * Row and column counts are not defined for a single point, so these and the other grid queries
   * below throw UnsupportedOperationException.
   */
  public int getRows() {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public int getCols() {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public int indexOfColRow(int col, int row) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getRow(double y) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public double getCol(double x) {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public void marshal(DataOutput out) throws IOException {
    throw new UnsupportedOperationException("Not supported for single point geometry");
  }

  public long getMemorySize() {
    long res = SHALLOW_MEMORY_SIZE;
    res += MemorySizeUtils.sizeOf(point);
    res += MemorySizeUtils.sizeOf(label);
    return res;
  }

  /**
   * The hash check comes first as a quick reject. It is followed by an exact class match, then the
   * point and label comparisons.
   */
  public boolean equals(Object o) {
    if(this == o) return true;
    if(o == null) return false;
    if(hashCode() != o.hashCode()) return false;

    // Requires exactly PointGeometry, so an instance of a subclass is never equal to a
    // PointGeometry.
    if (o.getClass() != PointGeometry.class) return false;
    PointGeometry that = (PointGeometry) o;
    if (point != null ? !point.equals(that.point) : that.point != null) return false;
    return TextUtils.equals(label, that.label);
  }

  /**
   * Hashes only the point. Two geometries with the same point but different labels share a hash,
   * and equals then tells them apart by the label.
   */
  public int hashCode() {
    return point.hashCode();
  }
}
