/*
 * Holds a multi-part set of 2D points whose X values, Y values and part start offsets are kept
 * only as compressed byte arrays, with the bounding extent stored alongside in plain fields.
 * Objects come from getCompressed, which compresses raw arrays, or from constructors that either
 * copy slices of given arrays or keep the given arrays directly. Bulk readers such as readXYs and
 * readPartOffSets expand the bytes through CompressUtils into caller buffers, using a scratch byte
 * buffer of at least size * 8 bytes; single-point getters throw. Hole flags are computed once by
 * validateHoles, and isHole and containsHoles throw until that has happened.
 * getQuarterSizeResolution and reduceSize thin points by distance, and recalculateExtent can
 * overwrite the stored extent from the decoded points.
 */
package nl.ixvodex.util.geodatum;

import java.util.Arrays;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.NumberType;

/**
 * Never stores heights, so every height query answers as if all heights are missing.
 */
public class CompressedGeoMultiPoint implements GeoMultiPoint
{
    /**
     * Base value that getMemorySize adds the array sizes to.
     */
    public static final long SHALLOW_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(CompressedGeoMultiPoint.class);
    /**
     * Shallow size plus three times the size MemorySizeUtils reports for
     * getSizeOfPrimitiveArray(1, 1), one for each of the three byte-array fields.
     */
    public static final long MINIMUM_SIZE = CompressedGeoMultiPoint.SHALLOW_SIZE + 3L * MemorySizeUtils.getSizeOfPrimitiveArray(1, 1);
    private final GeoDatum geoDatum;
    private final int size;
    private final int partCount;
    /**
     * Null when zero offset bytes were given, which is what getCompressed produces for zero or one
     * part.
     */
    private final byte[] compressedPartOffSets;
    private final byte[] compressedXs;
    private final byte[] compressedYs;
    /**
     * The extent is not final because recalculateExtent overwrites it; when size is 0 the
     * constructors force all four values to be NaN.
     */
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    /**
     * Filled by validateHoles; holeBits64 staying null is the marker that the flags have not been
     * computed yet.
     */
    private int holeBits0 = 0;
    private int holeBits32 = 0;
    private int[] holeBits64 = null;
    /**
     * A value of 0 means not computed yet, so a hash that really is 0 is recomputed on each call.
     */
    private int cachedHashCode = 0;

    /**
     * Copies the requested slice of each array into a new array of exactly that length, so the
     * caller can reuse its buffers; for example compressedXs of 4096 bytes with pos 0 and length
     * 210 keeps 210 bytes.
     */
    public CompressedGeoMultiPoint(GeoDatum geoDatum,
                                   int size,
                                   double minX,
                                   double minY,
                                   double maxX,
                                   double maxY,
                                   byte[] compressedXs,
                                   int compressedXPos,
                                   int compressedXsLength,
                                   byte[] compressedYs,
                                   int compressedYPos,
                                   int compressedYsLength,
                                   int partCount,
                                   byte[] compressedPartOffsets,
                                   int compressedPartOffsetsPos,
                                   int compressedPartOffsetsLength)
    {
        if(compressedXs == null) throw new IllegalArgumentException("compressedXs == null");
        if(compressedYs == null) throw new IllegalArgumentException("compressedYs == null");
        if(compressedPartOffsets == null) throw new IllegalArgumentException("compressedPartOffsets == null");
        if (size < 0) throw new IllegalArgumentException("size < 0");
        if (partCount < 0) throw new IllegalArgumentException("partCount < 0");
        // partCount must lie between 0 and size, so an empty object has no parts.
        if(partCount > size) throw new IllegalArgumentException("partCount > size");
        // For size > 0 a NaN bound passes these checks, because any comparison with NaN is false.
        if (size > 0 && maxX < minX) throw new IllegalArgumentException("size > 0 && maxX < minX");
        if (size > 0 && maxY < minY) throw new IllegalArgumentException("size > 0 && maxY < minY");
        // An empty object must carry NaN bounds; for example size 0 with minX 0.0 is rejected.
        if (size == 0 && !Double.isNaN(minX)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(minX)");
        if (size == 0 && !Double.isNaN(maxX)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(maxX)");
        if (size == 0 && !Double.isNaN(minY)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(minY)");
        if (size == 0 && !Double.isNaN(maxY)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(maxY)");
        this.geoDatum = geoDatum;
        this.compressedXs = new byte[compressedXsLength];
        ByteArrayUtils.arraycopy(compressedXs, compressedXPos, this.compressedXs, 0, compressedXsLength);
        this.compressedYs = new byte[compressedYsLength];
        ByteArrayUtils.arraycopy(compressedYs, compressedYPos, this.compressedYs, 0, compressedYsLength);
        // A zero-length offset slice is stored as null; the offset readers check partCount <= 1
        // before touching this array.
        if(compressedPartOffsetsLength == 0)
            compressedPartOffSets = null;
        else
        {
            compressedPartOffSets = new byte[compressedPartOffsetsLength];
            ByteArrayUtils.arraycopy(compressedPartOffsets, compressedPartOffsetsPos, compressedPartOffSets, 0, compressedPartOffsetsLength);
        }
        this.size = size;
        this.partCount = partCount;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Keeps the given arrays by reference with no copy, so later changes the caller makes to them
     * show through; reduceSize uses this constructor with freshly copied exact-length arrays.
     */
    public CompressedGeoMultiPoint(GeoDatum geoDatum,
                                   int size,
                                   double minX,
                                   double minY,
                                   double maxX,
                                   double maxY,
                                   byte[] compressedXs,
                                   byte[] compressedYs,
                                   int partCount,
                                   byte[] compressedPartOffsets)
    {
        if(compressedXs == null) throw new IllegalArgumentException("compressedXs == null");
        if(compressedYs == null) throw new IllegalArgumentException("compressedYs == null");
        if(compressedPartOffsets == null) throw new IllegalArgumentException("compressedPartOffsets == null");
        if (size < 0) throw new IllegalArgumentException("size < 0");
        if (partCount < 0) throw new IllegalArgumentException("partCount < 0");
        if(partCount > size) throw new IllegalArgumentException("partCount > size");
        if (size > 0 && maxX < minX) throw new IllegalArgumentException("size > 0 && maxX < minX");
        if (size > 0 && maxY < minY) throw new IllegalArgumentException("size > 0 && maxY < minY");
        if (size == 0 && !Double.isNaN(minX)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(minX)");
        if (size == 0 && !Double.isNaN(maxX)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(maxX)");
        if (size == 0 && !Double.isNaN(minY)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(minY)");
        if (size == 0 && !Double.isNaN(maxY)) throw new IllegalArgumentException("size == 0 && !Double.isNaN(maxY)");
        this.geoDatum = geoDatum;
        this.compressedXs = compressedXs;
        this.compressedYs = compressedYs;
        if(compressedPartOffsets.length == 0)
            compressedPartOffSets = null;
        else
            compressedPartOffSets = compressedPartOffsets;
        this.size = size;
        this.partCount = partCount;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    @Override public GeoDatum getGeoDatum() { return geoDatum; }
    @Override public int size() { return size; }

    @Override public boolean isEmpty()
    {
        return size == 0;
    }

    @Override public double getX(int index)
    {
        throw new UnsupportedOperationException("Not supported for compressed");
    }

    @Override public double getY(int index)
    {
        throw new UnsupportedOperationException("Not supported for compressed");
    }

    @Override public double getHeight(int index)
    {
        throw new UnsupportedOperationException("Not supported for compressed");
    }

    /**
     * Exact length of the stored X bytes, which is the minimum length readCompressedXs accepts.
     */
    public int getMaxCompressedXSize()
    {
        return compressedXs.length;
    }

    public int getMaxCompressedYSize()
    {
        return compressedYs.length;
    }

    /**
     * Returns 0 for zero or one part, because no offset bytes are stored then and the array may be
     * null.
     */
    public int getMaxCompressedPartOffSetSize()
    {
        if(partCount <= 1)
            return 0;
        return compressedPartOffSets.length;
    }

    /**
     * Copies the whole stored X array into bufferXs starting at pos and returns its length; length
     * is only a bound to check against, e.g. 210 stored bytes with pos 16 and length 300 needs a
     * buffer of at least 316 and fills bytes 16 to 225.
     */
    public int readCompressedXs(byte[] bufferXs, int pos, int length)
    {
        if (bufferXs == null) throw new IllegalArgumentException("bufferXs == null");
        if (pos < 0) throw new IllegalArgumentException("pos < 0");
        if (length < 0) throw new IllegalArgumentException("length < 0");
        if (pos + length > bufferXs.length) throw new IllegalArgumentException("pos + length > bufferXs.length");
        if (length < getMaxCompressedXSize()) throw new IllegalArgumentException("bufferXs.length < getMaxCompressedXBufferSize()");

        ByteArrayUtils.arraycopy(compressedXs, 0, bufferXs, pos, compressedXs.length);
        return compressedXs.length;
    }

    public int readCompressedYs(byte[] bufferYs, int pos, int length)
    {
        if (bufferYs == null) throw new IllegalArgumentException("bufferYs == null");
        if (pos < 0) throw new IllegalArgumentException("pos < 0");
        if (length < 0) throw new IllegalArgumentException("length < 0");
        if (pos + length > bufferYs.length) throw new IllegalArgumentException("pos + length > bufferYs.length");
        if (length < getMaxCompressedYSize()) throw new IllegalArgumentException("bufferYs.length < getMayCompressedYBufferSize()");

        ByteArrayUtils.arraycopy(compressedYs, 0, bufferYs, pos, compressedYs.length);
        return compressedYs.length;
    }

    public int readCompressedPartOffSets(byte[] buffer, int pos, int length)
    {
        if(buffer == null) throw new IllegalArgumentException("buffer == null");
        if(pos < 0) throw new IllegalArgumentException("pos < 0");
        if(length < 0) throw new IllegalArgumentException("length < 0");
        if(pos + length > buffer.length) throw new IllegalArgumentException("pos + length > buffer.length");
        // With one part or none, length 0 passes this check and the partCount check below then
        // throws.
        if(length < getMaxCompressedPartOffSetSize()) throw new IllegalArgumentException("length < getMaxCompressedPartOffSetSize()");
        if(partCount <= 1) throw new IllegalArgumentException("partCount <= 1");

        ByteArrayUtils.arraycopy(compressedPartOffSets, 0, buffer, pos, compressedPartOffSets.length);
        return compressedPartOffSets.length;
    }

    /**
     * Eight scratch bytes per point; for example 1000 points need an 8000-byte buffer, and
     * readPartOffSets demands the same size.
     */
    @Override public int getMinByteBufferSize()
    {
        return size * 8;
    }

    /**
     * Expands the stored X bytes into buffer[0, size), using byteBuffer as scratch, and returns
     * size.
     */
    @Override public int readXs(double[] buffer, byte[] byteBuffer)
    {
        if (buffer.length < size) throw new IllegalArgumentException("bufferXs.length < size");
        if (byteBuffer.length < getMinByteBufferSize()) throw new IllegalArgumentException("byteBuffer.length < getMinByteBufferSize()");
        try
        {
            CompressUtils.expand(compressedXs,
                                 0,
                                 compressedXs.length,
                                 buffer,
                                 0,
                                 size,
                                 byteBuffer);
        }
        catch (DataFormatException e)
        {
            // A DataFormatException means the stored bytes do not decode; it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        return size;
    }

    @Override public int readYs(double[] buffer, byte[] byteBuffer)
    {
        if (buffer.length < size) throw new IllegalArgumentException("bufferXs.length < size");
        if (byteBuffer.length < getMinByteBufferSize()) throw new IllegalArgumentException("byteBuffer.length < getMinByteBufferSize()");
        try
        {
            CompressUtils.expand(compressedYs,
                                 0,
                                 compressedYs.length,
                                 buffer,
                                 0,
                                 size,
                                 byteBuffer);
        }
        catch (DataFormatException e)
        {
            throw new RuntimeException(e);
        }
        return size;
    }

    /**
     * No heights are stored, so every slot of buffer, not just the first size slots, is set to NaN
     * with no length check.
     */
    @Override public int readHeights(double[] buffer, byte[] byteBuffer)
    {
        Arrays.fill(buffer, Double.NaN);
        return size;
    }

    /**
     * One scratch buffer serves both expansions because the X expansion finishes before the Y one
     * starts.
     */
    @Override public int readXYs(double[] bufferXs, double[] bufferYs, byte[] byteBuffer)
    {
        if (bufferXs.length < size) throw new IllegalArgumentException("bufferXs.length < size");
        if (bufferYs.length < size) throw new IllegalArgumentException("bufferYs.length < size");
        if (byteBuffer.length < getMinByteBufferSize()) throw new IllegalArgumentException("byteBuffer.length < getMinByteBufferSize()");
        try
        {
            CompressUtils.expand(compressedXs,
                                 0,
                                 compressedXs.length,
                                 bufferXs,
                                 0,
                                 size,
                                 byteBuffer);
            CompressUtils.expand(compressedYs,
                                 0,
                                 compressedYs.length,
                                 bufferYs,
                                 0,
                                 size,
                                 byteBuffer);
        }
        catch (DataFormatException e)
        {
            throw new RuntimeException(e);
        }
        return size;
    }

    /**
     * Compresses raw coordinates and offsets at the given resolution; the point count comes from
     * xs.length, and the extent passed in is the one stored.
     */
    public static CompressedGeoMultiPoint getCompressed(double resolution,
                                                        GeoDatum geoDatum,
                                                        double[] xs,
                                                        double[] ys,
                                                        int[] partOffsets,
                                                        double minX,
                                                        double maxX,
                                                        double minY,
                                                        double maxY)
    {
        final int size = xs.length;
        // With zero or one point partCount equals size and partOffsets is never read.
        final int partCount = size <= 1 ? size : partOffsets.length;
        // The X range used for compression is taken from the data, skipping NaN, while the Y range
        // is the minY and maxY passed in.
        final double rawMinX = DoubleArrayUtils.minSkipNaN(xs);
        final double rawMaxX = DoubleArrayUtils.maxSkipNaN(xs);
        final NumberType numberTypeX = CompressUtils.getNumberType(rawMinX, rawMaxX, resolution);
        final NumberType numberTypeY = CompressUtils.getNumberType(minY, maxY, resolution);
        // One temp buffer, sized by the wider of the two number types times the point count, is
        // shared by both compress calls.
        final byte[] tempBuffer = new byte[Math.max(numberTypeX.getSize(), numberTypeY.getSize()) * xs.length];
        // Allocated at the maximum possible compressed size; the constructor keeps only the
        // compressedXSize bytes actually written.
        final byte[] compressedXs = new byte[CompressUtils.getMaxCompressedSize(size, rawMinX, rawMaxX, resolution)];
        final int compressedXSize = CompressUtils.compress(xs, 0, size, compressedXs, 0, compressedXs.length, rawMinX, rawMaxX, resolution, tempBuffer);

        final byte[] compressedYs = new byte[CompressUtils.getMaxCompressedSize(size, minY, maxY, resolution)];
        final int compressedYSize = CompressUtils.compress(ys, 0, size, compressedYs, 0, compressedYs.length, minY, maxY, resolution, tempBuffer);

        byte[] compressedPartOffSets;
        final int compressedPartsSize;
        if(partCount > 1)
        {
            // The range for offset compression is the first to the last offset, e.g. {0, 40, 95}
            // gives 0 to 95.
            final int min = partOffsets[0];
            final int max = partOffsets[partCount - 1];
            compressedPartOffSets = new byte[CompressUtils.getMaxCompressedSize(partCount, min, max)];
            compressedPartsSize = CompressUtils.compress(partOffsets, 0, partCount, compressedPartOffSets, 0, compressedPartOffSets.length, min, max);
            compressedPartOffSets = ByteArrayUtils.resize(compressedPartOffSets, compressedPartsSize);
        }
        else
        {
            // Zero or one part stores no offsets; the empty array with length 0 becomes null in
            // the constructor.
            compressedPartOffSets = ByteArrayUtils.EMPTY_ARRAY;
            compressedPartsSize = 0;
        }

        return new CompressedGeoMultiPoint(geoDatum,
                                           size,
                                           minX,
                                           minY,
                                           maxX,
                                           maxY,
                                           compressedXs,
                                           0,
                                           compressedXSize,
                                           compressedYs,
                                           0,
                                           compressedYSize,
                                           partCount,
                                           compressedPartOffSets,
                                           0,
                                           compressedPartsSize);
    }

    @Override public int getPartCount() { return partCount; }

    @Override public double getMinX() { return minX; }

    @Override public double getMinY() { return minY; }

    @Override public double getMaxX() { return maxX; }

    @Override public double getMaxY() { return maxY; }

    /**
     * Zero parts returns 0, and one part writes offset 0 without decoding because nothing is
     * stored for it; otherwise partCount offsets are expanded.
     */
    @Override public int readPartOffSets(int[] bufferPartOffSets, byte[] byteBuffer)
    {
        if(bufferPartOffSets == null) throw new IllegalArgumentException("bufferPartOffSets == null");
        if(bufferPartOffSets.length < partCount) throw new IllegalArgumentException("bufferPartOffSets.length < partCount");
        if(byteBuffer == null) throw new IllegalArgumentException("byteBuffer == null");
        // The byte buffer must be size * 8 bytes even when nothing is decoded.
        if(byteBuffer.length < getMinByteBufferSize()) throw new IllegalArgumentException("byteBuffer.length < getMinByteBufferSize()");
        if(partCount == 0)
            return 0;

        if(partCount == 1)
        {
            bufferPartOffSets[0] = 0;
            return 1;
        }
        try
        {
            CompressUtils.expand(compressedPartOffSets,
                                 0,
                                 compressedPartOffSets.length,
                                 bufferPartOffSets,
                                 0,
                                 partCount,
                                 byteBuffer);
        }
        catch (DataFormatException e)
        {
            throw new RuntimeException(e);
        }
        return partCount;
    }

    /**
     * These constant answers match readHeights, which always reports NaN heights.
     */
    @Override public boolean isAnyHeightAvailable()
    {
        return false;
    }

    @Override public boolean isAnyHeightMissing()
    {
        return true;
    }

    @Override public double getConstantHeight()
    {
        return Double.NaN;
    }

    /**
     * The cached hash is a cheap early reject; the doubles are then compared with Double.compare,
     * so NaN bounds of two empty objects count as equal while 0.0 and -0.0 differ.
     */
    @Override public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (hashCode() != o.hashCode()) return false;

        CompressedGeoMultiPoint that = (CompressedGeoMultiPoint) o;

        if (Double.compare(that.maxX, maxX) != 0) return false;
        if (Double.compare(that.maxY, maxY) != 0) return false;
        if (Double.compare(that.minX, minX) != 0) return false;
        if (Double.compare(that.minY, minY) != 0) return false;
        if (partCount != that.partCount) return false;
        if (size != that.size) return false;
        if (!Arrays.equals(compressedPartOffSets, that.compressedPartOffSets)) return false;
        if (!Arrays.equals(compressedXs, that.compressedXs)) return false;
        if (!Arrays.equals(compressedYs, that.compressedYs)) return false;
        return geoDatum.equals(that.geoDatum);
    }

    /**
     * Combines datum, counts, extent and the three byte arrays in the usual 31-multiplier style
     * and caches the result.
     */
    @Override public int hashCode()
    {
        if (cachedHashCode != 0)
            return cachedHashCode;

        int h = geoDatum.hashCode();
        h = 31 * h + size;
        h = 31 * h + partCount;
        // Both 0.0 and -0.0 contribute 0 here, while NaN is not equal to 0.0 and goes through
        // doubleToLongBits.
        long temp = minX != 0.0 ? Double.doubleToLongBits(minX) : 0L;
        h = 31 * h + (int) (temp ^ (temp >>> 32));
        temp = minY != 0.0 ? Double.doubleToLongBits(minY) : 0L;
        h = 31 * h + (int) (temp ^ (temp >>> 32));
        temp = maxX != 0.0 ? Double.doubleToLongBits(maxX) : 0L;
        h = 31 * h + (int) (temp ^ (temp >>> 32));
        temp = maxY != 0.0 ? Double.doubleToLongBits(maxY) : 0L;
        h = 31 * h + (int) (temp ^ (temp >>> 32));
        // Null offsets contribute 0.
        h = 31 * h + (compressedPartOffSets != null ? Arrays.hashCode(compressedPartOffSets) : 0);
        h = 31 * h + Arrays.hashCode(compressedXs);
        h = 31 * h + Arrays.hashCode(compressedYs);

        cachedHashCode = h;
        return h;
    }

    /**
     * Adds the sizes of the three compressed arrays and of holeBits64, which stays null until
     * validateHoles has run.
     */
    @Override public long getMemorySize()
    {
        long res = SHALLOW_SIZE;
        res += MemorySizeUtils.sizeOf(compressedPartOffSets);
        res += MemorySizeUtils.sizeOf(compressedXs);
        res += MemorySizeUtils.sizeOf(compressedYs);
        res += MemorySizeUtils.sizeOf(holeBits64);
        return res;
    }

    //TODO unit test
    public double getQuarterSizeResolution(double[] xs, double[] ys, int[] parts, byte[] buffer)
    {
        // Searches for a resolution that thins the points to about a quarter; it decodes
        // everything into the caller buffers, which must hold size points, partCount offsets and
        // size * 8 bytes.
        readXYs(xs, ys, buffer);
        readPartOffSets(parts, buffer);
        // If a quarter leaves fewer than four points per part, no resolution is searched: 100
        // points in 7 parts give 25 < 28 and infinity is returned.
        int targetSize = size / 4;
        if(targetSize < 4 * partCount)
            return Double.POSITIVE_INFINITY;
        // Tolerance on the point count at which the search stops, e.g. 1000 points give 50, and
        // fewer than 220 points give 10.
        int beakDelta =  Math.max(size / 20, 10);
        // The search starts at the mean segment length; a mean of 0 returns resolution 1.
        double maxRes = getAverageLineSegmentLength(xs, ys, parts);
        if(maxRes == 0)
            return 1;
        double minRes = maxRes;
        int highSize;
        // Halves the lower resolution until it keeps at least targetSize points; getReducedSize
        // returning size for an overflowing count also ends this loop.
        do
            highSize = getReducedSize(minRes /= 2, xs, ys, parts, targetSize);
        while(highSize < targetSize);
        int lowSize;
        // Doubles the upper resolution until it keeps at most targetSize points.
        do
            lowSize = getReducedSize(maxRes *= 2, xs, ys, parts, targetSize);
        while(lowSize > targetSize);
        // Bisects between the two resolutions; lowSize stays at or below targetSize for maxRes, so
        // the returned maxRes never keeps more than targetSize points.
        do
        {
            double midRes = (minRes + maxRes) / 2;
            int midSize = getReducedSize(midRes, xs, ys, parts, targetSize);
            // When the midpoint count equals an end count, other than the overflow value size,
            // bisecting further does not narrow the counts, so maxRes is returned.
            if(midSize != size && (midSize == lowSize || midSize == highSize)) //near is like far from it
                return maxRes;
            if(midSize > targetSize)
            {
                highSize = midSize;
                minRes = midRes;
            }
            else
            {
                lowSize = midSize;
                maxRes = midRes;
            }
        }
        while(highSize - lowSize >= beakDelta);
        return maxRes;
    }

    /**
     * Counts the points reduceSize would keep at this resolution without moving data, returning
     * this.size as soon as the count exceeds maxSize; resolution 0 keeps every point.
     */
    private int getReducedSize(double resolution, double[] xs, double[] ys, int[] parts, int maxSize)
    {
        if(resolution == 0)
            return size;
        // For WGS 1984 the X difference is wrapped into -180 to 180, so 179 to -179 gives -358 and
        // then 2.
        final boolean wgs = geoDatum == GeoDatum.WGS_1984;
        final double resolutionSqr = resolution * resolution;
        int k = 0;
        int z = 0;
        for(int i = 0, n = partCount; i < n; i++)
        {
            // Part length is the next offset minus this one, or the remaining points for the last
            // part; offsets {0, 10} with size 25 give 10 and 15.
            final int size = i < n - 1 ? parts[i + 1] - parts[i] : this.size - parts[i];
            final int offset = z;
            double lastX = xs[k];
            double lastY = ys[k];
            k++;
            // Only interior points are tested, each against the last kept point.
            for(int j = 1; j < size - 1; j++)
            {
                final double x = xs[k];
                final double y = ys[k];
                k++;
                double dx = x - lastX;
                if(wgs)
                {
                    if(dx < -180)
                        dx += 360;
                    if(dx > 180)
                        dx -= 360;
                }
                final double dy = y - lastY;
                // Written as a negated less-than, so a NaN distance also counts the point as kept.
                if(!(dx * dx + dy * dy < resolutionSqr))
                {
                    if(++z > maxSize)
                        return this.size;
                    lastX = x;
                    lastY = y;
                }
            }
            // A part whose interior keeps nothing still counts one point, so a 5-point part with
            // all interior points within resolution counts 2.
            if(offset - z == 0) //check always to be different from "to" point
                z++;
            // Counts the part's last point and steps the read index over it.
            if(size > 1)
            {
                k++; //into = from
                z++;
            }
        }
        return z;
    }

    /**
     * Compacts points in place into the front of xs and ys and rewrites parts to the new offsets,
     * returning the new total; the write index z never passes the read index k, so no unread point
     * is overwritten.
     */
    private int reduceSize(double resolution, double[] xs, double[] ys, int[] parts)
    {
        final boolean wgs = geoDatum == GeoDatum.WGS_1984;
        final double resolutionSqr = resolution * resolution;
        int k = 0;
        int z = 0;
        for(int i = 0, n = partCount; i < n; i++)
        {
            final int size = i < n - 1 ? parts[i + 1] - parts[i] : this.size - parts[i];
            final int offset = z;
            // The length was already taken from the original parts[i] and parts[i + 1]; later
            // iterations read only parts[i + 1] onward, which are still unchanged.
            parts[i] = offset;
            double lastX = xs[k];
            double lastY = ys[k];
            k++;
            // The first point of each part is always kept.
            xs[z] = lastX;
            ys[z] = lastY;
            z++;
            for(int j = 1; j < size - 1; j++)
            {
                final double x = xs[k];
                final double y = ys[k];
                k++;
                double dx = x - lastX;
                if(wgs)
                {
                    if(dx < -180)
                        dx += 360;
                    if(dx > 180)
                        dx -= 360;
                }
                final double dy = y - lastY;
                // A point closer than resolution to the last kept point replaces the most recent
                // kept point, so the kept point moves forward, except the part's first point,
                // which stays. lastX and lastY stay on the last point that was kept for its
                // distance, not the one that replaced it.
                if(dx * dx + dy * dy < resolutionSqr)
                {
                    // The part's first point is never replaced by a near point.
                    if(z - 1 == offset) continue;
                    xs[z - 1] = x;
                    ys[z - 1] = y;
                }
                else
                {
                    xs[z] = x;
                    ys[z] = y;
                    z++;
                    lastX = x;
                    lastY = y;
                }
            }
            if(offset - z == 0) //check always to be different from "to" point
            {
                xs[z] = xs[offset];
                ys[z] = ys[offset];
                z++; //one extra for single point
            }
            if(size > 1)
            {
                // The real last point of the part, so a closed ring stays closed.
                xs[z] = xs[k];
                ys[z] = ys[k];
                k++; //into = from
                z++;
            }
        }
        return z;
    }

    /**
     * Returns the mean length of segments that end on an interior point of a part, with the same
     * WGS 1984 X wrap; if no such segment exists, 0.0 / 0 gives NaN.
     */
    private double getAverageLineSegmentLength(double[] xs, double[] ys, int[] parts)
    {
        final boolean wgs = geoDatum == GeoDatum.WGS_1984;
        double distance = 0;
        int segmentCount = 0;
        int q = 0;
        for(int i = 0, n = partCount; i < n; i++)
        {
            final int size = i < n - 1 ? parts[i + 1] - parts[i] : this.size - parts[i];
            double lastX = xs[q];
            double lastY = ys[q];
            q++;
            for(int k = 1; k < size - 1; k++)
            {
                final double x = xs[q];
                final double y = ys[q];
                q++;
                double dx = x - lastX;
                if(wgs)
                {
                    if(dx < -180)
                        dx += 360;
                    if(dx > 180)
                        dx -= 360;
                }
                final double dy = y - lastY;
                distance += MathUtils.hypot(dx, dy);
                segmentCount++;
                lastX = x;
                lastY = y;
            }
        }
        return distance / segmentCount;
    }

    /**
     * Returns a new object thinned to resolution, using the caller buffers; partsBuffer ends up
     * holding the new offsets.
     */
    public CompressedGeoMultiPoint reduceSize(double resolution, double[] xsBuffer, double[] ysBuffer, int[] partsBuffer, byte[] buffer, byte[] compressBuffer)
    {
        readXYs(xsBuffer, ysBuffer, buffer);
        readPartOffSets(partsBuffer, buffer);
        final int z = reduceSize(resolution, xsBuffer, ysBuffer, partsBuffer);
        // X is recompressed with the range of the kept points, while Y below still uses the stored
        // minY and maxY.
        final double rawMinX = DoubleArrayUtils.minSkipNaN(xsBuffer, 0, z);
        final double rawMaxX = DoubleArrayUtils.maxSkipNaN(xsBuffer, 0, z);
        // buffer serves both as decoding scratch and as compression temp; compressBuffer is
        // reused, so each result is copied out before the next compress call overwrites it.
        final int compressedXSize = CompressUtils.compress(xsBuffer, 0, z, compressBuffer, 0, compressBuffer.length, rawMinX, rawMaxX, resolution, buffer);
        final byte[] compressedXs = ByteArrayUtils.copyOfRange(compressBuffer, 0, compressedXSize);
        final int compressedYSize = CompressUtils.compress(ysBuffer, 0, z, compressBuffer, 0, compressBuffer.length, minY, maxY, resolution, buffer);
        final byte[] compressedYs = ByteArrayUtils.copyOfRange(compressBuffer, 0, compressedYSize);
        final byte[] compressedPartOffsets;
        if(partCount > 1)
        {
            final int min = partsBuffer[0];
            final int max = partsBuffer[partCount - 1];
            final int compressedPartsSize = CompressUtils.compress(partsBuffer, 0, partCount, compressBuffer, 0, compressBuffer.length, min, max);
            compressedPartOffsets = ByteArrayUtils.copyOfRange(compressBuffer, 0, compressedPartsSize);
        }
        else
            compressedPartOffsets = ByteArrayUtils.EMPTY_ARRAY;
        // Keeps the original extent and partCount with the reduced point count z.
        return new CompressedGeoMultiPoint(geoDatum, z, minX, minY, maxX, maxY, compressedXs, compressedYs, partCount, compressedPartOffsets);
    }

    /**
     * With one part or none the answer is false without validateHoles having run.
     */
    @Override public boolean isHole(int partIndex)
    {
        if(partCount <= 1) return false;
        if(partIndex >= partCount) throw new IllegalArgumentException("partIndex  >= partCount");
        if(holeBits64 == null)
            throw new IllegalStateException("First call validateHoles once");
        return GeoPointUtils.isHole(partIndex, holeBits0, holeBits32, holeBits64);
    }

    @Override public boolean containsHoles()
    {
        if(partCount <= 1) return false;
        if(holeBits64 == null)
            throw new IllegalStateException("First call validateHoles once");
        return GeoPointUtils.containsHoles(holeBits0, holeBits32, holeBits64);
    }

    /**
     * Computes the hole flags once; later calls return at once because holeBits64 is set, and
     * nothing is computed for one part or none.
     */
    @Override public void validateHoles(byte[] byteBuffer, double[] xsBuffer, double[] ysBuffer, int[] partOffsetsBuffer)
    {

        if(partCount <= 1)
            return;
        if(holeBits64 != null)
            return;
        final int[][] ints = GeoPointUtils.calculateHoleFlags(this, byteBuffer, xsBuffer, ysBuffer, partOffsetsBuffer);
        holeBits0 = ints[0][0];
        holeBits32 = ints[0][1];
        holeBits64 = ints[1];
    }

    /**
     * Tests only the stored bounding box against the query box, passing whether the datum is WGS
     * 1984.
     */
    @Override public boolean isVisible(double minX, double maxX, double minY, double maxY)
    {
        return GeoPointUtils.intersects(minX, maxX, minY, maxY, this.minX, this.maxX, this.minY, this.maxY, geoDatum == GeoDatum.WGS_1984);
    }

    /**
     * The same datum returns this; otherwise all points and offsets are decoded into new arrays
     * and conversion is delegated to LargeGeoMultiPoint with NaN height.
     */
    @Override public GeoMultiPoint convert(GeoDatum geoDatum)
    {
        if(this.geoDatum == geoDatum)
            return this;
        double[] xs = new double[size];
        double[] ys = new double[size];
        int[] partOffsets = new int[partCount];
        byte[] byteBuffer = new byte[getMinByteBufferSize()];
        readXYs(xs, ys, byteBuffer);
        readPartOffSets(partOffsets, byteBuffer);
        return new LargeGeoMultiPoint(this.geoDatum, xs, ys, Double.NaN, partOffsets).convert(geoDatum);
    }

    @Override public String toString()
    {
        // For example "3 parts, 120 points".
        return partCount + " parts, " + size + " points";
    }


    /**
     * Decodes all points and overwrites the four extent fields with the bounds LargeGeoMultiPoint
     * computes from them; part offsets are not used here.
     */
    public void recalculateExtent()
    {
        double[] xs = new double[size];
        double[] ys = new double[size];
        readXYs(xs, ys, new byte[getMinByteBufferSize()]);
        final LargeGeoMultiPoint multiPoint = new LargeGeoMultiPoint(geoDatum, xs, ys, Double.NaN);
        minX = multiPoint.getMinX();
        minY = multiPoint.getMinY();
        maxX = multiPoint.getMaxX();
        maxY = multiPoint.getMaxY();
    }
}
