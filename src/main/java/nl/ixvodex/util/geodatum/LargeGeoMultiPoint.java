/*
 * Holds a collection of points in one geo datum as parallel x and y arrays, with either a
 * per-point height array or a single constant height, divided into parts by ascending start
 * offsets. Each constructor checks its input, picks the height representation and part offsets,
 * and then computes the bounding box, which for WGS 1984 may be moved to the 0 to 360 range when
 * the points straddle the 180 degree line. For more than one part, hole flags are computed lazily:
 * validateHoles must run before isHole, containsHoles or contains can be used. The convert method
 * reprojects every point into another datum, drops points that come out as NaN, and drops any part
 * left empty.
 */
package nl.ixvodex.util.geodatum;

import java.util.Arrays;

import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;

public final class LargeGeoMultiPoint implements GeoMultiPoint
{
   /**
    * Covers only the object header and fields; getMemorySize adds the arrays this instance refers
    * to.
    */
   public static final long SHALLOW_SIZE =
         MemorySizeUtils.getShallowSizeOfInstanceOf(LargeGeoMultiPoint.class);

   /**
    * Shared single-element array holding offset 0, used by every instance with exactly one part
    * starting at index 0.
    */
   private static final int[] ONE_PART_OFFSETS = new int[1];

   private final GeoDatum geoDatum;
   private final boolean anyHeightAvailable;
   private final boolean anyHeightMissing;
   /**
    * The x and y arrays always have the same length. The heights array is null whenever one
    * constant height applies to all points.
    */
   private final double[] xs, ys, heights;
   /**
    * Read only when heights is null; NaN means no height.
    */
   private final double constantHeight;
   private final int[] partOffsets;
   /**
    * Not final because calculateMinMax assigns them. All four are NaN for an empty instance.
    */
   private double minX, minY, maxX, maxY;

   /**
    * Stay at zero and null until validateHoles runs; a non-null holeBits64 marks the hole flags as
    * computed.
    */
   private int holeBits0 = 0, holeBits32 = 0;
   private int[] holeBits64 = null;

   /**
    * Zero means not yet computed, so a hash that really is zero is recomputed on every call.
    */
   private int cachedHashCode = 0;


   /**
    * Copies coordinates from the given points, converting any point in another datum into this one
    * through its latitude, longitude and height. A null entry in geoPoints fails with a
    * NullPointerException.
    */
   public LargeGeoMultiPoint(GeoDatum geoDatum, GeoPoint[] geoPoints)
   {
      if (geoDatum == null) throw new IllegalArgumentException("geoDatum == null");
      if (geoPoints == null) throw new IllegalArgumentException("geoPoints == null");
      this.geoDatum = geoDatum;

      int size = geoPoints.length;
      xs = new double[size];
      ys = new double[size];
      // Points from an array always form a single part, or no part when the array is empty.
      partOffsets = size == 0 ? IntArrayUtils.EMPTY_ARRAY : ONE_PART_OFFSETS;

      // One editable point is reused for every conversion, so geoPoint must be fully read before
      // the next iteration overwrites it.
      final EditableGeoPoint tempPoint = geoDatum.createEditablePoint();
      boolean anyHeightAvailable = false;
      boolean anyHeightMissing = false;
      double constantHeight = Double.NaN;
      boolean heightConstant = true;
      double[] heights = null;
      for (int i = 0; i < size; i++)
      {
         GeoPoint geoPoint = geoPoints[i];
         if (geoPoint.getType() != geoDatum)
         {
            tempPoint.setLatLongZ(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getZ());
            geoPoint = tempPoint;
         }
         xs[i] = geoPoint.getX();
         ys[i] = geoPoint.getY();

         final double height = geoPoint.getZ();
         if (geoPoint.isZAvailable()) anyHeightAvailable = true;
         else anyHeightMissing = true;
         // Heights stay collapsed to one value until a height differs from the first by more than
         // 1e-4. For heights 10, 10.00005 and 12, the first two count as constant; at index 2 the
         // array is created, indices 0 and 1 are filled with 10, and heights[2] becomes 12.
         if (i == 0)
         {
            constantHeight = height;
         }
         else if (!heightConstant)
         {
            heights[i] = height;
         }
         else if (heightConstant && !MathUtils.equals(constantHeight, height, 1.E-4))
         {
            heightConstant = false;
            heights = new double[size];
            // Earlier points are all given the first point's height, not their own slightly
            // different heights.
            Arrays.fill(heights, 0, i, constantHeight);
            constantHeight = Double.NaN;
            heights[i] = height;
         }
      }
      // Must run after the loop because it reads the fully filled coordinate arrays and also the
      // geoDatum field.
      calculateMinMax(xs, ys);

      this.anyHeightAvailable = anyHeightAvailable;
      this.anyHeightMissing = anyHeightMissing;
      this.heights = heights;
      this.constantHeight = constantHeight;
   }

   public LargeGeoMultiPoint(GeoDatum geoDatum, double[] xs, double[] ys, double[] heights)
   {
      this(geoDatum, xs, ys, heights, null);
   }

   /**
    * The given arrays are stored as they are, without copying, so later changes by the caller show
    * through. Height availability is derived from whether heights contains any NaN or any non-NaN
    * value.
    */
   public LargeGeoMultiPoint(GeoDatum geoDatum, double[] xs, double[] ys, double[] heights, int[] partOffsets)
   {
      if (xs == null) throw new IllegalArgumentException("xs == null");
      if (ys == null) throw new IllegalArgumentException("ys == null");
      if (heights == null) throw new IllegalArgumentException("heights == null");
      if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");
      if (heights.length != xs.length) throw new IllegalArgumentException("heights.length != xs.length");
      assert !DoubleArrayUtils.containsNaN(xs);
      assert !DoubleArrayUtils.containsNaN(ys);

      this.geoDatum = geoDatum;
      this.xs = xs;
      this.ys = ys;
      this.heights = heights;
      this.constantHeight = Double.NaN;

      // A null partOffsets means one part, or no part when xs is empty; otherwise the offsets are
      // checked.
      this.partOffsets = getPartOffsets(partOffsets, xs.length);
      this.anyHeightAvailable = DoubleArrayUtils.containsNonNaN(heights);
      this.anyHeightMissing = DoubleArrayUtils.containsNaN(heights);
      calculateMinMax(xs, ys);
   }

   public LargeGeoMultiPoint(GeoDatum geoDatum, double[] xs, double[] ys, double constantHeight)
   {
      this(geoDatum, xs, ys, constantHeight, null);
   }

   /**
    * Constructs a multi point instance from the indicated interleaved x and y values in the xys array.
    * This constructor should not be used to create instances from arbitrary slices of the xys
    * interleaved array, because the xys elements are not checked against the partOffsets.
    *
    * @param geoDatum     the surface on which the supplied interleaved x and y values are indicated.
    * @param size         The number of geo points to construct. Must be equal to half of the specified xysLength to match the
    *                     number of interleaved xy values in the xys array.
    * @param xys          An array containing the interleaved sequence x0, y0, x1, y1, ..., xn, yn.
    * @param xysPos       The offset of the first xi element
    * @param xysLength    The length of the interleaved xys array, must be equal to 2 * size.
    * @param constantHeight the height of all points, NaN if no height is available.
    * @param partOffsets  must not be null.
    * @throws IllegalArgumentException if one or more arguments are illegal.
    */
   public LargeGeoMultiPoint(GeoDatum geoDatum, int size, double[] xys, int xysPos, int xysLength, double constantHeight, int[] partOffsets)
   {
      if (xys == null) throw new IllegalArgumentException("xys == null");
      if (partOffsets == null) throw new IllegalArgumentException("partOffsets == null");
      if (size < 0) throw new IllegalArgumentException("size < 0");
      // Both checks together require xys[xysPos .. xysPos + 2 * size - 1] to lie inside the array.
      if (xysPos + xysLength > xys.length) throw new IllegalArgumentException("xysPos + xysLength > xys.length");
      if (xysLength != 2 * size) throw new IllegalArgumentException("xysLength != 2 * size");

      this.geoDatum = geoDatum;
      xs = new double[size];
      ys = new double[size];
      // j advances by two per point. For xysPos 4 and size 2, the points read are (xys[4], xys[5])
      // and (xys[6], xys[7]).
      int j = xysPos;
      for (int i = 0; i < size; i++)
      {
         xs[i] = xys[j++];
         ys[i] = xys[j++];
      }
      this.heights = null;
      this.constantHeight = constantHeight;
      this.partOffsets = partOffsets;

      // With a single height value, heights are either available for every point or missing for
      // every point.
      anyHeightAvailable = !Double.isNaN(constantHeight);
      anyHeightMissing = Double.isNaN(constantHeight);
      calculateMinMax(xs, ys);
   }

   /**
    * Like the per-point height variant, the coordinate arrays are kept without copying.
    */
   public LargeGeoMultiPoint(GeoDatum geoDatum, double[] xs, double[] ys, double constantHeight, int[] partOffsets)
   {
      if (xs == null) throw new IllegalArgumentException("xs == null");
      if (ys == null) throw new IllegalArgumentException("ys == null");
      if (xs.length != ys.length) throw new IllegalArgumentException("xs.length != ys.length");

      this.geoDatum = geoDatum;
      this.xs = xs;
      this.ys = ys;
      this.heights = null;
      this.constantHeight = constantHeight;
      this.partOffsets = getPartOffsets(partOffsets, this.xs.length);

      anyHeightAvailable = !Double.isNaN(constantHeight);
      anyHeightMissing = Double.isNaN(constantHeight);
      calculateMinMax(xs, ys);
   }

   /**
    * Returns the offsets to store for size points. An empty offsets array matches only zero
    * points, and a one-element array is replaced by the shared ONE_PART_OFFSETS regardless of its
    * content. Longer arrays need at least two points, must start at 0, and must rise strictly
    * while staying below size. For size 5, {0, 2, 4} is accepted, while {0, 2, 2} and {0, 5} are
    * rejected.
    */
   private static int[] getPartOffsets(int[] partOffsets, int size)
   {
      if (partOffsets == null) return size == 0 ? IntArrayUtils.EMPTY_ARRAY : ONE_PART_OFFSETS;
      if (partOffsets.length == 0)
      {
         if (size > 0) throw new IllegalArgumentException("partOffsets.length == 0 && size > 0");
         return IntArrayUtils.EMPTY_ARRAY;
      }
      if (partOffsets.length == 1)
      {
         if (size == 0) throw new IllegalArgumentException("partOffsets.length == 1 && size == 0");
         return ONE_PART_OFFSETS;
      }
      if (size < 2) throw new IllegalArgumentException("partOffsets.length > 1 && size < 2");
      int lastOffset = partOffsets[0];
      if (lastOffset != 0) throw new IllegalArgumentException("partOffsets[0] != 0");
      for (int i = 1; i < partOffsets.length; i++)
      {
         final int offset = partOffsets[i];
         // Strictly rising offsets mean no part can be empty.
         if (offset <= lastOffset) throw new IllegalArgumentException("partOffsets[i] < offset");
         if (offset >= size) throw new IllegalArgumentException("partOffsets[i] >= size");
         lastOffset = offset;
      }
      return partOffsets;
   }

   /**
    * Calculates minX, minY, maxX, maxY for whole geometry.
    */
   private void calculateMinMax(double[] xs, double[] ys)
   {
      // With no points there is no box, so every bound is NaN and contains rejects every point.
      if (xs.length == 0)
      {
         minX = Double.NaN;
         minY = Double.NaN;
         maxX = Double.NaN;
         maxY = Double.NaN;
         return;
      }

      double minX = xs[0];
      // The absolute longitudes map -180..0 to 180..360, so a box crossing the 180 degree line can
      // be measured as one continuous range.
      double minAbsX = minX >= 0 ? minX : minX + 360;
      double minY = ys[0];
      double maxX = minX;
      double maxAbsX = minAbsX;
      double maxY = minY;

      boolean wgs = geoDatum == GeoDatum.WGS_1984;
      for (int i = 1; i < xs.length; i++)
      {
         final double x = xs[i];
         final double y = ys[i];
         if (wgs)
         {
            final double absX = x < 0 ? x + 360 : x;
            if (absX < minAbsX) minAbsX = absX;
            if (absX > maxAbsX) maxAbsX = absX;
         }
         if (x < minX) minX = x;
         if (y < minY) minY = y;
         if (x > maxX) maxX = x;
         if (y > maxY) maxY = y;
      }

      if (wgs)
      {
         // Points reaching both edges, for example x of -179.95 and 179.95, give a box spanning
         // all longitudes.
         if (minX < -179.9 && maxX > 179.9)
         {
            minX = -180;
            maxX = 180;
         }
         else if (maxAbsX - minAbsX < maxX - minX// If both the positive bound and the negative bound increase, we might be crossing the 180 degrees line
               && minAbsX < 180) // if minAbsX >= 180 the polygon has gone from -180 to 180, which is where we came from, so we're not crossing the 180 degrees line.
         {
            // For x of 170 and -170, the plain range is -170..170, which is 340 wide, while the
            // absolute values 170 and 190 span only 20. The box therefore becomes 170..190.
            minX = minAbsX;
            maxX = maxAbsX;
         }
      }

      assert maxX != maxX || maxX >= minX; // != NaN test
      assert maxY != maxY || maxY >= minY; // != NaN test

      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
   }

   public GeoDatum getGeoDatum()
   {
      return geoDatum;
   }

   public int size()
   {
      return xs.length;
   }

   public boolean isEmpty()
   {
      return xs.length == 0;
   }

   public double getX(int index)
   {
      return xs[index];
   }

   public double getY(int index)
   {
      return ys[index];
   }

   /**
    * The index is not checked when the height is constant, so any index returns constantHeight.
    */
   public double getHeight(int index)
   {
      if (heights == null) return constantHeight;
      return heights[index];
   }

   /**
    * All data lives in plain arrays here, so no byte buffer is needed; the read methods ignore it,
    * except readPartOffSets, which still requires it to be non-null.
    */
   public int getMinByteBufferSize()
   {
      return 0;
   }

   /**
    * Copies size values to the start of the buffer and returns the count; the buffer may be
    * longer.
    */
   public int readXs(double[] buffer, byte[] byteBuffer)
   {
      if (buffer.length < xs.length) throw new IllegalArgumentException("buffer.length < size");
      DoubleArrayUtils.arraycopy(xs, 0, buffer, 0, xs.length);
      return xs.length;
   }

   public int readYs(double[] buffer, byte[] byteBuffer)
   {
      if (buffer.length < xs.length) throw new IllegalArgumentException("buffer.length < size");
      DoubleArrayUtils.arraycopy(ys, 0, buffer, 0, ys.length);
      return ys.length;
   }

   public int readHeights(double[] buffer, byte[] byteBuffer)
   {
      if (buffer.length < xs.length) throw new IllegalArgumentException("buffer.length < size");
      if (heights == null)
      {
         // Fills the whole buffer, including any entries past size, with the constant height.
         Arrays.fill(buffer, constantHeight);
         return xs.length;
      }

      DoubleArrayUtils.arraycopy(heights, 0, buffer, 0, heights.length);
      return xs.length;
   }

   /**
    * Fills both buffers in one pass so a caller gets matching coordinate pairs.
    */
   public int readXYs(double[] bufferXs, double[] bufferYs, byte[] byteBuffer)
   {
      if (bufferXs.length < xs.length) throw new IllegalArgumentException("bufferXs.length < size");
      if (bufferYs.length < xs.length) throw new IllegalArgumentException("bufferYs.length < size");
      for (int i = 0; i < xs.length; i++)
      {
         bufferXs[i] = xs[i];
         bufferYs[i] = ys[i];
      }
      return xs.length;
   }

   /**
    * Passes the bounds already computed here, so the compressed form does not recompute them.
    */
   public CompressedGeoMultiPoint getCompressed(double resolution)
   {
      return CompressedGeoMultiPoint.getCompressed(resolution, geoDatum, xs, ys, partOffsets, minX, maxX, minY, maxY);
   }


   /**
    * Zero for an empty instance and one for any single-part instance.
    */
   public int getPartCount()
   {
      return partOffsets.length;
   }

   public double getMinX()
   {
      return minX;
   }

   public double getMinY()
   {
      return minY;
   }

   public double getMaxX()
   {
      return maxX;
   }

   public double getMaxY()
   {
      return maxY;
   }

   public int readPartOffSets(int[] bufferPartOffSets, byte[] byteBuffer)
   {
      if (bufferPartOffSets == null) throw new IllegalArgumentException("bufferPartOffSets == null");
      if (bufferPartOffSets.length < partOffsets.length) throw new IllegalArgumentException("bufferPartOffSets.length < partCount");
      if (byteBuffer == null) throw new IllegalArgumentException("byteBuffer == null");
      // For one part the offset is always 0, so it is written directly instead of copied.
      if (this.partOffsets.length == 0) return 0;
      if (this.partOffsets.length == 1)
      {
         bufferPartOffSets[0] = 0;
         return 1;
      }
      IntArrayUtils.arraycopy(partOffsets, 0, bufferPartOffSets, 0, partOffsets.length);
      return partOffsets.length;
   }

   public boolean isAnyHeightAvailable()
   {
      return anyHeightAvailable;
   }

   public boolean isAnyHeightMissing()
   {
      return anyHeightMissing;
   }

   public double getConstantHeight()
   {
      return constantHeight;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      // The cached hash gives a cheap early rejection before the arrays are compared element by
      // element.
      if (hashCode() != o.hashCode()) return false;
      LargeGeoMultiPoint that = (LargeGeoMultiPoint) o;

      // Double.compare treats NaN as equal to NaN, so two empty instances with NaN bounds compare
      // equal here.
      if (Double.compare(that.constantHeight, constantHeight) != 0) return false;
      if (Double.compare(that.maxX, maxX) != 0) return false;
      if (Double.compare(that.maxY, maxY) != 0) return false;
      if (Double.compare(that.minX, minX) != 0) return false;
      if (Double.compare(that.minY, minY) != 0) return false;
      if (!geoDatum.equals(that.geoDatum)) return false;
      if (!Arrays.equals(heights, that.heights)) return false;
      if (!Arrays.equals(partOffsets, that.partOffsets)) return false;
      if (!Arrays.equals(xs, that.xs)) return false;
      if (!Arrays.equals(ys, that.ys)) return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      if (cachedHashCode != 0) return cachedHashCode; // The hashCode is cached.

      int h = geoDatum.hashCode();
      h = 31 * h + (xs != null ? Arrays.hashCode(xs) : 0);
      h = 31 * h + (ys != null ? Arrays.hashCode(ys) : 0);
      h = 31 * h + (heights != null ? Arrays.hashCode(heights) : 0);
      // Testing for 0.0 maps both 0.0 and -0.0 to 0, whereas Double.compare in equals tells them
      // apart.
      long temp = constantHeight != 0.0d ? Double.doubleToLongBits(constantHeight) : 0L;
      h = 31 * h + (int) (temp ^ (temp >>> 32));
      h = 31 * h + (partOffsets != null ? Arrays.hashCode(partOffsets) : 0);
      temp = minX != 0.0d ? Double.doubleToLongBits(minX) : 0L;
      h = 31 * h + (int) (temp ^ (temp >>> 32));
      temp = minY != 0.0d ? Double.doubleToLongBits(minY) : 0L;
      h = 31 * h + (int) (temp ^ (temp >>> 32));
      temp = maxX != 0.0d ? Double.doubleToLongBits(maxX) : 0L;
      h = 31 * h + (int) (temp ^ (temp >>> 32));
      temp = maxY != 0.0d ? Double.doubleToLongBits(maxY) : 0L;
      h = 31 * h + (int) (temp ^ (temp >>> 32));

      cachedHashCode = h;

      return h;
   }

   @Override
   public long getMemorySize()
   {
      long res = SHALLOW_SIZE;
      res += MemorySizeUtils.sizeOf(partOffsets);
      res += MemorySizeUtils.sizeOf(xs);
      res += MemorySizeUtils.sizeOf(ys);
      res += MemorySizeUtils.sizeOf(heights);
      // holeBits64 is null until validateHoles runs, so the reported size grows once hole flags
      // are computed.
      res += MemorySizeUtils.sizeOf(holeBits64);
      return res;
   }

   /**
    * The test runs the per-part checks with GeoPointUtils.contains, and for more than one part it
    * needs validateHoles to have run first, because isHole otherwise throws IllegalStateException.
    */
   public boolean contains(double x, double y)
   {
      // Points outside the bounding box are rejected before the per-part tests. A WGS 1984 box
      // crossing the 180 degree line lies in the 0 to 360 range, so a longitude left of it is
      // shifted into that range first.
      if (geoDatum == GeoDatum.WGS_1984 && x < minX) x += 360;
      if (x < minX || x > maxX) return false;
      if (y < minY || y > maxY) return false;

      final double[] xs = this.xs;
      final double[] ys = this.ys;
      final int[] partOffsets = this.partOffsets;
      // Holes are tested first, so a point inside any hole is outside the whole geometry even if
      // it also lies inside an outer part.
      for (int i = 0; i < partOffsets.length; i++)
      {
         if (!isHole(i)) continue;
         final int start = partOffsets[i];
         // A part ends where the next part starts; the last part ends at the last point.
         final int nextStart = i + 1 < partOffsets.length ? partOffsets[i + 1] : xs.length;
         final int length = nextStart - start;
         if (GeoPointUtils.contains(x, y, xs, ys, start, length)) return false;
      }
      for (int i = 0; i < partOffsets.length; i++)
      {
         if (isHole(i)) continue;
         final int start = partOffsets[i];
         final int nextStart = i + 1 < partOffsets.length ? partOffsets[i + 1] : xs.length;
         final int length = nextStart - start;
         if (GeoPointUtils.contains(x, y, xs, ys, start, length)) return true;
      }
      return false;
   }

   /**
    * Each point goes from its x and y to latitude and longitude in this datum, then to x and y in
    * the target datum. Points that become NaN are dropped, and survivors are packed to the front
    * using k as the write index.
    */
   public GeoMultiPoint convert(GeoDatum geoDatum)
   {
      if (this.geoDatum == geoDatum) return this;
      double constantHeight = this.constantHeight;
      double[] heights = this.heights;
      int[] partOffsets = this.partOffsets;
      final int size = this.xs.length;
      final double[] srcXs = this.xs;
      final double[] srcYs = this.ys;
      final EditableGeoPoint srcPoint = this.geoDatum.createEditablePoint();
      final EditableGeoPoint dstPoint = geoDatum.createEditablePoint();
      double[] xs = new double[size];
      double[] ys = new double[size];

      int k = 0;
      int p = 0;
      for (int i = 0; i < partOffsets.length; i++)
      {
         final int start = partOffsets[i];
         final int nextStart = i + 1 < partOffsets.length ? partOffsets[i + 1] : xs.length;
         final int newStart = k;
         for (int j = start; j < nextStart; j++)
         {
            // When there is no per-point height array, every point is converted using the constant
            // height.
            final double height = heights == null ? constantHeight : heights[j];
            final double srcX = srcXs[j];
            final double srcY = srcYs[j];
            assert !Double.isNaN(srcX);
            assert !Double.isNaN(srcY);
            srcPoint.setXYZ(srcX, srcY, height);
            dstPoint.setLatLongZ(srcPoint.getLatitude(), srcPoint.getLongitude(), height);
            final double x = dstPoint.getX();
            final double y = dstPoint.getY();
            if (x != x || y != y) continue; // != NaN
            xs[k] = x;
            ys[k] = y;
            // The height array is copied before the first write, because this.heights may be the
            // caller's array shared with this instance and must not change.
            if (heights != null && j != k)
            {
               if (heights == this.heights) heights = DoubleArrayUtils.copyOf(heights);
               heights[k] = heights[j];
            }
            k++;
         }
         // A part that lost every point is skipped without advancing p, so it vanishes from the
         // offsets. With parts {0, 3} over 5 points, if points 0..2 are all dropped, part 1 starts
         // at 0 and the offsets shrink to {0}.
         if (newStart == k) continue;
         // The offsets are copied before they are changed, to keep this instance's array intact.
         if (partOffsets[p] != newStart)
         {
            if (partOffsets == this.partOffsets) partOffsets = IntArrayUtils.copyOf(partOffsets);
            partOffsets[p] = newStart;
         }
         p++;
      }
      // If no point survives, an empty geometry in the target datum is returned instead of an
      // instance with no points.
      if (k == 0) return EmptyGeoMultiPoint.getInstance(geoDatum);
      if (k != xs.length)
      {
         xs = DoubleArrayUtils.resize(xs, k);
         ys = DoubleArrayUtils.resize(ys, k);
         if (heights != null) heights = DoubleArrayUtils.resize(heights, k);
      }
      if (p != partOffsets.length) partOffsets = IntArrayUtils.resize(partOffsets, p);
      // The new instance revalidates the compacted offsets and recomputes the bounding box for the
      // target datum.
      if (heights == null) return new LargeGeoMultiPoint(geoDatum, xs, ys, constantHeight, partOffsets);
      else return new LargeGeoMultiPoint(geoDatum, xs, ys, heights, partOffsets);
   }

   /**
    * With at most one part there are no holes, so hole flags are not needed.
    */
   public boolean isHole(int partIndex)
   {
      if (partOffsets.length <= 1) return false;
      if (holeBits64 == null) throw new IllegalStateException("First call validateHoles once");
      return GeoPointUtils.isHole(partIndex, holeBits0, holeBits32, holeBits64);
   }

   public boolean containsHoles()
   {
      if (partOffsets.length <= 1) return false;
      if (holeBits64 == null) throw new IllegalStateException("First call validateHoles once");
      return GeoPointUtils.containsHoles(holeBits0, holeBits32, holeBits64);
   }

   /**
    * Runs at most once per instance, because a non-null holeBits64 ends later calls. The buffers
    * are handed to GeoPointUtils.calculateHoleFlags for its reads of this geometry.
    */
   public void validateHoles(byte[] byteBuffer, double[] xsBuffer, double[] ysBuffer, int[] partOffsetsBuffer)
   {
      if (partOffsets.length <= 1) return;
      if (holeBits64 != null) return;
      // The first row supplies the two int bit fields, and the second row is stored as holeBits64.
      final int[][] ints = GeoPointUtils.calculateHoleFlags(this, byteBuffer, xsBuffer, ysBuffer, partOffsetsBuffer);
      holeBits0 = ints[0][0];
      holeBits32 = ints[0][1];
      holeBits64 = ints[1];
   }

   /**
    * Tests the given box against this bounding box, telling GeoPointUtils whether longitude
    * wrapping may apply.
    */
   public boolean isVisible(double minX, double maxX, double minY, double maxY)
   {
      return GeoPointUtils.intersects(minX, maxX, minY, maxY, this.minX, this.maxX, this.minY, this.maxY, geoDatum == GeoDatum.WGS_1984);
   }

   @Override
   public String toString()
   {
      return partOffsets.length + " parts, " + xs.length + " points";
   }

   /**
    * Reads coordinates and part offsets from any multi point through its read methods, using a
    * byte buffer of the size the source asks for. The copy's height is set to the constant 0.0
    * rather than read from the source.
    */
   public static LargeGeoMultiPoint create(GeoMultiPoint geoMultiPoint)
   {
      int[] partOffSets = new int[geoMultiPoint.getPartCount()];
      double[] xs = new double[geoMultiPoint.size()];
      double[] ys = new double[geoMultiPoint.size()];
      byte[] bytesBuffer = new byte[geoMultiPoint.getMinByteBufferSize()];
      geoMultiPoint.readXs(xs, bytesBuffer);
      geoMultiPoint.readYs(ys, bytesBuffer);
      geoMultiPoint.readPartOffSets(partOffSets, bytesBuffer);
      return new LargeGeoMultiPoint(geoMultiPoint.getGeoDatum(), xs, ys, 0.0d, partOffSets);
   }
}
