/*
 * Holds several lines, one per cell, with optional centroids and labels. The constructor checks
 * that the arrays line up, contain no nulls and share one geo datum. Per-cell getters index
 * straight into the arrays: without centroids, coordinates are NaN and getPoint is null; label
 * lookups go through a UniqueList. Static package helpers marshal and unmarshal a single
 * GeoMultiPoint as part offsets, big-endian x and y arrays and a tagged height block, and their
 * field order must stay identical. Grid, polygon, chainage and whole-geometry marshalling calls
 * throw UnsupportedOperationException.
 */
package nl.ixvodex.util.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IndexMap;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.geodatum.EditableGeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoMultiPoint;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoPointUtils;
import nl.ixvodex.util.geodatum.LargeGeoMultiPoint;

public class LinesGeometry implements Geometry {
  public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(
      LinesGeometry.class);

  /**
   * Number of cells; it always equals lines.length, which the constructor requires to be at least
   * 1.
   */
  private final int cellCount;
  /**
   * Datum of the centroids when they are given, otherwise the datum of the first line.
   */
  private final GeoDatum geoDatum;
  private final GeoMultiPoint[] lines;
  private final GeoPoint[] centroids;
  /**
   * Labels wrapped for index lookup; null when no labels were given.
   */
  private final UniqueList<String> labels;
  /**
   * Lazily computed hash where 0 means "not yet computed", so a hash that really is 0 is
   * recomputed on every call.
   */
  private int cachedHashCode = 0;

  public LinesGeometry(GeoMultiPoint[] lines) {
    this(lines, null, null, null);
  }

  public LinesGeometry(GeoMultiPoint[] lines, GeoPoint[] centroids) {
    this(lines, centroids, null, null);
  }

  public LinesGeometry(GeoMultiPoint[] lines, double[] areas) {
    this(lines, null, areas, null);
  }

  public LinesGeometry(GeoMultiPoint[] lines, GeoPoint[] centroids, String[] labels) {
    this(lines, centroids, null, labels);
  }

  public LinesGeometry(GeoMultiPoint[] lines, GeoPoint[] centroids, double[] areas) {
    this(lines, centroids, areas, null);
  }

  /**
   * Rejects null or empty lines and null elements in any array that is given. Arrays given
   * alongside lines must match its length.
   */
  public LinesGeometry(GeoMultiPoint[] lines, GeoPoint[] centroids, double[] areas, String[] labels) {
    if (lines == null) throw new IllegalArgumentException("cellBorders == null");
    if (lines.length == 0) throw new IllegalArgumentException("lines.length == 0");
    if (ObjectArrayUtils.containsNull(lines)) throw new IllegalArgumentException("ObjectArrayUtils.containsNull(lines)");
    if (centroids != null && ObjectArrayUtils.containsNull(centroids)) throw new IllegalArgumentException("centroids != null && ObjectArrayUtils.containsNull(centroids)");
    if (areas != null && DoubleArrayUtils.containsNaN(areas)) throw new IllegalArgumentException("areas != null && DoubleArrayUtils.containsNaN(areas)");
    if (areas != null && areas.length != lines.length) throw new IllegalArgumentException("areas.length != lines.length");
    if (labels != null && ObjectArrayUtils.containsNull(labels)) throw new IllegalArgumentException("labels != null && ObjectArrayUtils.containsNull(labels)");
    if (labels != null && labels.length != lines.length) throw new IllegalArgumentException("labels.length != lines.length");

    // Verify that all lines have same geoDatum
    for (int i = 1; i < lines.length; i++)
      if (lines[i].getGeoDatum() != lines[0].getGeoDatum())
        throw new IllegalArgumentException("All lines should have the same geo datum");

    // Verify that all centroids have same geoDatum
    if (centroids != null)
      for (GeoPoint centroid : centroids)
        if (centroid.getType() != centroids[0].getType())
          throw new IllegalArgumentException("All centroids should have the same geo datum");

    this.lines = lines;
    this.cellCount = lines.length;
    // When centroids are present, their datum takes precedence over the datum of the lines.
    this.geoDatum = centroids != null ? centroids[0].getType() : lines[0].getGeoDatum();
    this.centroids = centroids;
    this.labels = labels == null ? null : new UniqueList<String>(labels);
  }

  /**
   * Writes the part block, an int point count, count x doubles, count y doubles and a height tag
   * byte. Tag 0 means no heights, tag 1 is followed by one constant double and tag 2 by count
   * height doubles. unmarshalMultiPoint reads back in exactly this order.
   */
  static void marshallMultiPoint(DataOutput out, GeoMultiPoint multiPoint) throws IOException {

    // marshal xy
    int size = multiPoint.size();
    int pointByteSize = size * 8;
    // The buffer serves both as scratch space for the multipoint's read methods and as staging for
    // one coordinate array, so it takes the larger of the two sizes; 3 points, for example, need
    // 24 bytes.
    byte[] byteBuffer = new byte[Math.max(multiPoint.getMinByteBufferSize(), pointByteSize)];

    // write part offsets
    marshallPartOffsets(multiPoint, out, byteBuffer);

    // marshal xs
    out.writeInt(size);
    // One double array is reused for xs, ys and heights; each set is converted and written before
    // the next read overwrites it.
    double[] points = new double[size];
    multiPoint.readXs(points, byteBuffer);
    BinaryUtils.copy(points, 0, size, byteBuffer, 0, pointByteSize, ByteOrder.BIG_ENDIAN);
    out.write(byteBuffer, 0, pointByteSize);

    // marshal ys
    multiPoint.readYs(points, byteBuffer);
    BinaryUtils.copy(points, 0, size, byteBuffer, 0, pointByteSize, ByteOrder.BIG_ENDIAN);
    out.write(byteBuffer, 0, pointByteSize);

    // marshal heights
    if (!multiPoint.isAnyHeightAvailable()) {
      out.writeByte(0);
    } else if (!Double.isNaN(multiPoint.getConstantHeight())) {
      out.writeByte(1);
      out.writeDouble(multiPoint.getConstantHeight());
    } else {
      out.writeByte(2);
      multiPoint.readHeights(points, byteBuffer);
      BinaryUtils.copy(points, 0, size, byteBuffer, 0, pointByteSize, ByteOrder.BIG_ENDIAN);
      out.write(byteBuffer, 0, pointByteSize);
    }
  }

  /**
   * Mirror of marshallMultiPoint that builds a LargeGeoMultiPoint in the given datum. Input that
   * is too short makes readFully throw an EOFException.
   */
  static GeoMultiPoint unmarshalMultiPoint(DataInput in, GeoDatum geoDatum) throws IOException {

    // read partOffsets
    int[] partOffsets = unmarshalPartOffsets(in);

    // read xs
    int size = in.readInt();
    if (size < 0) throw new IOException("size < 0");
    // One buffer of size * 8 bytes is reused for xs, ys and, with tag 2, heights.
    byte[] buffer = new byte[size * 8];
    double[] xs = new double[size];
    double[] ys = new double[size];
    in.readFully(buffer);
    BinaryUtils.copy(buffer, 0, buffer.length, xs, 0, xs.length, ByteOrder.BIG_ENDIAN);

    // read ys
    in.readFully(buffer);
    BinaryUtils.copy(buffer, 0, buffer.length, ys, 0, ys.length, ByteOrder.BIG_ENDIAN);

    // read heights
    byte heightType = in.readByte();
    switch (heightType) {
      case 0:
        // Tag 0 is rebuilt with a NaN constant height, the "no height" value the writer tests for.
        return new LargeGeoMultiPoint(geoDatum, xs, ys, Double.NaN, partOffsets);
      case 1: {
        double constantHeight = in.readDouble();
        return new LargeGeoMultiPoint(geoDatum, xs, ys, constantHeight, partOffsets);
      }
      case 2:
        in.readFully(buffer);
        double[] zs = new double[size];
        BinaryUtils.copy(buffer, 0, buffer.length, zs, 0, zs.length, ByteOrder.BIG_ENDIAN);
        return new LargeGeoMultiPoint(geoDatum, xs, ys, zs, partOffsets);
    }
    // Any tag other than 0, 1 or 2 means the stream is not in this format.
    throw new IOException("unknown z type " + heightType);
  }

  /**
   * Writes the part count, then the offsets from index 1 onwards, since offset 0 is implied.
   * Offsets [0, 4, 9] are written as 3, 4, 9; a single part writes just 1.
   */
  private static void marshallPartOffsets(GeoMultiPoint multiPoint, DataOutput out, byte[] byteBuffer) throws IOException {
    int partSize = multiPoint.getPartCount();
    out.writeInt(partSize);
    if (partSize <= 1) return;

    int[] partOffsets = new int[partSize];
    multiPoint.readPartOffSets(partOffsets, byteBuffer);
    for (int i = 1; i < partSize; i++)
      out.writeInt(partOffsets[i]);
  }

  /**
   * Offsets {0}, shared by every single-part multipoint read back.
   */
  private static final int[] SINGLE_PART_OFFSET = new int[1];

  private static int[] unmarshalPartOffsets(DataInput in) throws IOException {
    int partSize = in.readInt();
    // A count below 1 cannot come from marshallPartOffsets for a multipoint that has at least one
    // part, so it is treated as corrupt input.
    if (partSize < 1) throw new IOException("partSize < 1");
    if (partSize == 1) return SINGLE_PART_OFFSET;

    // the first offset is always 0 and is not written
    int[] partOffsets = new int[partSize];
    for (int i = 1; i < partSize; i++)
      partOffsets[i] = in.readInt();
    return partOffsets;
  }

  public GeometryType getType() {
    return GeometryType.LINES;
  }

  public int size() {
    return cellCount;
  }

  public IndexMap getMask() {
    return null;
  }

  public GeoMultiPoint getLine(int index) {
    return lines[index];
  }

  /**
   * Without labels every cell reads as null, and indexOfLabel returns -1.
   */
  public String getLabel(int index) {
    if (labels == null) return null;
    return labels.get(index);
  }

  public int indexOfLabel(String label) {
    if (labels == null) return -1;
    return labels.indexOf(label);
  }

  /**
   * Without centroids getPoint is null and getX, getY and getZ are NaN for any index.
   */
  public GeoPoint getPoint(int index) {
    if (centroids == null) return null;
    return centroids[index];
  }

  public double getX(int index) {
    if (centroids == null) return Double.NaN;
    return centroids[index].getX();
  }

  public double getY(int index) {
    if (centroids == null) return Double.NaN;
    return centroids[index].getY();
  }

  public double getZ(int index) {
    if (centroids == null) return Double.NaN;
    return centroids[index].getZ();
  }

  public double getBottomZ(int index) {
    return Double.NaN;
  }

  public double getTopZ(int index) {
    return Double.NaN;
  }

  public double getArea(int index) {
    return Double.NaN;
  }

  public GeoDatum getGeoDatum() {
    return geoDatum;
  }

  public int indexOfClosestPoint(GeoPoint geoPoint) {
    // Picks the nearest centroid with GeoPointUtils.findClosest and returns its index, which is
    // also the cell index.
    return GeoPointUtils.findClosest(centroids, geoPoint);
  }

  public GeoMultiPoint getPolygon(int index, EditableGeoMultiPoint buffer) {
    // From here to getCol, every method throws UnsupportedOperationException.
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public GeoMultiPoint getRowSeparator(int row, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public GeoMultiPoint getColumnSeparator(int column, EditableGeoMultiPoint buffer) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public void marshal(DataOutput out) throws IOException {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public double getChainage(int index) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public GeoPoint getNorthWest() {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public GeoPoint getSouthEast() {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public double getCellWidth() {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public double getCellHeight() {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public double getColumnWidth(int columnIndex) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public double getRowHeight(int rowIndex) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public int getRows() {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public int getCols() {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public int indexOfColRow(int col, int row) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public double getRow(double y) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public double getCol(double x) {
    throw new UnsupportedOperationException("Not supported for lines geometry");
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, then uses the cached hash as a cheap rejection.
    if (o == null || getClass() != o.getClass()) return false;
    if (hashCode() != o.hashCode()) return false;

    LinesGeometry that = (LinesGeometry) o;

    if (!Arrays.equals(lines, that.lines)) return false;
    // Arrays.equals treats two null centroid arrays as equal.
    if (!Arrays.equals(centroids, that.centroids)) return false;
    return UniqueList.equals(labels, that.labels);
  }

  public int hashCode() {
    int h = cachedHashCode;
    if (h != 0) return h;

    // Centroids are left out of the hash; equals still compares them, which keeps equal objects
    // hashing alike.
    h = Arrays.hashCode(lines);
    h = 31 * h + (labels != null ? labels.hashCode() : 0);
    cachedHashCode = h;
    return h;
  }

  /**
   * Adds the sizes of the lines, centroids and labels, as measured by MemorySizeUtils, to the
   * shallow instance size.
   */
  public long getMemorySize() {
    long res = SHALLOW_MEMORY_SIZE;
    res += MemorySizeUtils.sizeOf(lines);
    res += MemorySizeUtils.sizeOf(centroids);
    res += MemorySizeUtils.sizeOf(labels);
    return res;
  }
}
