/*
 * Holds exactly three x/y coordinates in one datum as an immutable, single-part multi-point
 * without backing arrays. The index getters switch on 0..2. The bulk read methods fill caller
 * buffers of at least three entries and return 3. Bounds are min/max over the fields. No heights
 * are stored, so height queries give NaN or false. convert maps each corner into another datum and
 * gives the empty multi-point if any corner becomes NaN.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;

/**
 * Class to represent three points
 */
public final class GeoTriplePoint implements GeoMultiPoint {

    /**
     * Fixed value returned by getMemorySize; the shallow size suffices because all coordinates are
     * primitive fields.
     */
    public static final long MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(GeoTriplePoint.class);

    private final GeoDatum geoDatum;
    private final double x0;
    private final double x1;
    private final double x2;
    private final double y0;
    private final double y1;
    private final double y2;

    public GeoTriplePoint(final GeoDatum geoDatum, final double x0, final double y0, final double x1, final double y1, final double x2, final double y2) {
        if (geoDatum == null)
            throw new IllegalArgumentException("geoDatum == null");
        this.geoDatum = geoDatum;
        // x == x fails only for NaN, so NaN coordinates are rejected only when assertions are
        // enabled.
        assert x0 == x0;
        assert x1 == x1;
        assert x2 == x2;
        assert y0 == y0;
        assert y1 == y1;
        assert y2 == y2;
        this.x0 = x0;
        this.x2 = x2;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
        this.y2 = y2;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public double getX(final int index) {
        // Indices outside 0..2 throw IllegalArgumentException.
        switch (index) {
            case 0:
                return x0;
            case 1:
                return x1;
            case 2:
                return x2;
            default:
                throw new IllegalArgumentException("Invalid index " + index);
        }
    }

    @Override
    public double getY(final int index) {
        switch (index) {
            case 0:
                return y0;
            case 1:
                return y1;
            case 2:
                return y2;
            default:
                throw new IllegalArgumentException("Invalid index " + index);
        }
    }

    /**
     * The index is not checked; NaN comes back even for index 5.
     */
    @Override
    public double getHeight(int index) {
        return Double.NaN;
    }

    @Override
    public int getMinByteBufferSize() {
        return 0;
    }

    /**
     * The buffer needs at least three slots; byteBuffer is ignored, matching a minimum byte buffer
     * size of 0.
     */
    @Override
    public int readXs(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = x0;
        buffer[1] = x1;
        buffer[2] = x2;
        return 3;
    }

    @Override
    public int readYs(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = y0;
        buffer[1] = y1;
        buffer[2] = y2;
        return 3;
    }

    @Override
    public int readHeights(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = Double.NaN;
        buffer[1] = Double.NaN;
        buffer[2] = Double.NaN;
        return 3;
    }

    @Override
    public int readXYs(final double[] bufferXs, final double[] bufferYs, final byte[] byteBuffer) {
        bufferXs[0] = x0;
        bufferXs[1] = x1;
        bufferXs[2] = x2;
        bufferYs[0] = y0;
        bufferYs[1] = y1;
        bufferYs[2] = y2;
        return 3;
    }

    /**
     * One part starting at offset 0, as written by readPartOffSets.
     */
    @Override
    public int getPartCount() {
        return 1;
    }

    @Override
    public double getMinX() {
        // Recomputed on each call from the three fields.
        return MathUtils.min(x0, x1, x2);
    }

    @Override
    public double getMinY() {
        return MathUtils.min(y0, y1, y2);
    }

    @Override
    public double getMaxX() {
        return MathUtils.max(x0, x1, x2);
    }

    @Override
    public double getMaxY() {
        return MathUtils.max(y0, y1, y2);
    }

    @Override
    public int readPartOffSets(final int[] bufferPartOffSets, final byte[] byteBuffer) {
        bufferPartOffSets[0] = 0;
        return 1;
    }

    @Override
    public boolean isAnyHeightAvailable() {
        return false;
    }

    @Override
    public boolean isAnyHeightMissing() {
        return false;
    }

    @Override
    public double getConstantHeight() {
        return Double.NaN;
    }

    @Override
    public long getMemorySize() {
        return MEMORY_SIZE;
    }

    public GeoMultiPoint convert(final GeoDatum geoDatum) {
        // Datums are compared by reference, so an equal but different datum instance still
        // converts.
        if (this.geoDatum == geoDatum)
            return this;
        // Each corner is set into the source-datum point with height 0, copied into the
        // target-datum point, and read back before the next corner reuses the source point.
        final EditableGeoPoint srcPoint = this.geoDatum.createEditablePoint();
        final EditableGeoPoint dstPoint = geoDatum.createEditablePoint();
        srcPoint.setXYZ(this.x0, this.y0, 0);
        dstPoint.copyFrom(srcPoint);
        final double x0 = dstPoint.getX(), y0 = dstPoint.getY();
        srcPoint.setXYZ(this.x1, this.y1, 0);
        dstPoint.copyFrom(srcPoint);
        final double x1 = dstPoint.getX(), y1 = dstPoint.getY();
        srcPoint.setXYZ(this.x2, this.y2, 0);
        dstPoint.copyFrom(srcPoint);
        final double x2 = dstPoint.getX(), y2 = dstPoint.getY();
        // Any NaN among the six results makes the whole triple unrepresentable, so the target
        // datum's empty multi-point is returned instead.
        if (x0 == x0 && x1 == x1 && x2 == x2 && y0 == y0 && y1 == y1 && y2 == y2)
            return new GeoTriplePoint(geoDatum, x0, y0, x1, y1, x2, y2);
        return EmptyGeoMultiPoint.getInstance(geoDatum);
    }

    @Override
    public boolean isHole(final int partIndex) {
        return false;
    }

    @Override
    public boolean containsHoles() {
        return false;
    }

    @Override
    public void validateHoles(final byte[] byteBuffer, final double[] xsBuffer, final double[] ysBuffer, final int[] partOffsetsBuffer) {
    }

    @Override
    public boolean isVisible(double minX, double maxX, double minY, double maxY) {
        // Bounding box of the three corners against the window; the flag says whether the datum is
        // the WGS_1984 constant.
        return GeoPointUtils.intersects(minX, maxX, minY, maxY,
                                            MathUtils.min(x0, x1, x2), MathUtils.max(x0, x1, x2),
                MathUtils.min(y0, y1, y2), MathUtils.max(y0, y1, y2),
                geoDatum == GeoDatum.WGS_1984);
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // getClass equality limits matches to GeoTriplePoint instances.
        if (o == null || getClass() != o.getClass())
            return false;
        final GeoTriplePoint that = (GeoTriplePoint) o;
        // Double.compare counts NaN as equal to NaN and keeps 0.0 and -0.0 apart.
        if (Double.compare(that.x0, x0) != 0)
            return false;
        if (Double.compare(that.x1, x1) != 0)
            return false;
        if (Double.compare(that.x2, x2) != 0)
            return false;
        if (Double.compare(that.y0, y0) != 0)
            return false;
        if (Double.compare(that.y1, y1) != 0)
            return false;
        if (Double.compare(that.y2, y2) != 0)
            return false;
        return geoDatum.equals(that.geoDatum);
    }

    @Override
    public int hashCode() {
        int result = geoDatum.hashCode();
        long temp;
        // Both signed zeros hash as 0L, which agrees with equals because only equal objects must
        // hash alike.
        temp = x0 != +0.0d ? Double.doubleToLongBits(x0) : 0L;
        // Pairs are mixed in the order x0, y0, x1, y1, x2, y2, so swapping two points changes the
        // hash.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y0 != +0.0d ? Double.doubleToLongBits(y0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x1 != +0.0d ? Double.doubleToLongBits(x1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y1 != +0.0d ? Double.doubleToLongBits(y1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x2 != +0.0d ? Double.doubleToLongBits(x2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y2 != +0.0d ? Double.doubleToLongBits(y2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
