/*
 * Holds exactly four x/y coordinates in one datum as an immutable, single-part multi-point, with
 * no backing arrays. The index getters switch on 0..3. The bulk read methods copy all four values
 * into caller buffers and return the count. Bounds are min/max over the four fields. Heights are
 * never stored, so every height query answers NaN or false, and convert rebuilds the quad in
 * another datum corner by corner.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;

/**
 * Class to represent four points
 */
public final class GeoQuadPoint implements GeoMultiPoint {

    /**
     * Fixed value reported by getMemorySize; a shallow size covers the coordinates because they
     * are primitive fields rather than arrays.
     */
    public static final long MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(GeoQuadPoint.class);

    private final GeoDatum geoDatum;
    private final double x0;
    private final double x1;
    private final double x2;
    private final double x3;
    private final double y0;
    private final double y1;
    private final double y2;
    private final double y3;

    public GeoQuadPoint(final GeoDatum geoDatum, final double x0, final double y0, final double x1, final double y1, final double x2, final double y2, final double x3, final double y3) {
        if (geoDatum == null)
            throw new IllegalArgumentException("geoDatum == null");
        // x == x is false only for NaN, so with assertions enabled NaN coordinates are rejected;
        // without them NaN is stored as given.
        assert x0 == x0;
        assert x1 == x1;
        assert x2 == x2;
        assert x3 == x3;
        assert y0 == y0;
        assert y1 == y1;
        assert y2 == y2;
        assert y3 == y3;
        this.geoDatum = geoDatum;
        this.x0 = x0;
        this.x1 = x1;
        this.x2 = x2;
        this.x3 = x3;
        this.y0 = y0;
        this.y1 = y1;
        this.y2 = y2;
        this.y3 = y3;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return 4;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public double getX(final int index) {
        // Any index outside 0..3, negatives included, throws IllegalArgumentException rather than
        // an array bounds error.
        switch (index) {
            case 0:
                return x0;
            case 1:
                return x1;
            case 2:
                return x2;
            case 3:
                return x3;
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
            case 3:
                return y3;
            default:
                throw new IllegalArgumentException("Invalid index " + index);
        }
    }

    /**
     * NaN is returned for every index without checking it, unlike getX and getY.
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
     * The caller's buffer must hold at least four entries or an ArrayIndexOutOfBoundsException is
     * thrown; the return value is the number of entries written.
     */
    @Override
    public int readXs(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = x0;
        buffer[1] = x1;
        buffer[2] = x2;
        buffer[3] = x3;
        return 4;
    }

    @Override
    public int readYs(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = y0;
        buffer[1] = y1;
        buffer[2] = y2;
        buffer[3] = y3;
        return 4;
    }

    @Override
    public int readHeights(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = Double.NaN;
        buffer[1] = Double.NaN;
        buffer[2] = Double.NaN;
        buffer[3] = Double.NaN;
        return 4;
    }

    @Override
    public int readXYs(final double[] bufferXs, final double[] bufferYs, final byte[] byteBuffer) {
        bufferXs[0] = x0;
        bufferXs[1] = x1;
        bufferXs[2] = x2;
        bufferXs[3] = x3;
        bufferYs[0] = y0;
        bufferYs[1] = y1;
        bufferYs[2] = y2;
        bufferYs[3] = y3;
        return 4;
    }

    @Override
    public int getPartCount() {
        // All four points form one part, matching the single offset 0 written by readPartOffSets.
        return 1;
    }

    @Override
    public double getMinX() {
        // Recomputed from the four fields on every call; nothing is cached.
        return MathUtils.min(x0, x1, x2, x3);
    }

    @Override
    public double getMinY() {
        return MathUtils.min(y0, y1, y2, y3);
    }

    @Override
    public double getMaxX() {
        return MathUtils.max(x0, x1, x2, x3);
    }

    @Override
    public double getMaxY() {
        return MathUtils.max(y0, y1, y2, y3);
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

    @Override
    public GeoMultiPoint convert(final GeoDatum geoDatum) {
        // Datums are compared by reference, so an equal but distinct datum instance still goes
        // through the conversion below.
        if (this.geoDatum == geoDatum)
            return this;
        // Two editable points are reused: each corner is written into the source-datum point with
        // height 0 and copied into the target-datum point. Its X/Y are read back before the next
        // corner overwrites the source.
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
        srcPoint.setXYZ(this.x3, this.y3, 0);
        dstPoint.copyFrom(srcPoint);
        final double x3 = dstPoint.getX(), y3 = dstPoint.getY();
        // A NaN in any converted coordinate gives the empty multi-point of the target datum
        // instead of a partial shape; if only corner 2 comes back NaN, all four corners are
        // dropped.
        if (x0 == x0 && x1 == x1 && x2 == x2 && x3 == x3 && y0 == y0 && y1 == y1 && y2 == y2 && y3 == y3)
            return new GeoQuadPoint(geoDatum, x0, y0, x1, y1, x2, y2, x3, y3);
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

    /**
     * Nothing to validate: the only part is never a hole.
     */
    @Override
    public void validateHoles(final byte[] byteBuffer, final double[] xsBuffer, final double[] ysBuffer, final int[] partOffsetsBuffer) {
    }

    @Override
    public boolean isVisible(double minX, double maxX, double minY, double maxY) {
        // Tests the bounding box of the four corners against the window; the last argument tells
        // intersects whether the datum is the WGS_1984 constant.
        return GeoPointUtils.intersects(minX, maxX, minY, maxY,
                MathUtils.min(x0, x1, x2, x3), MathUtils.max(x0, x1, x2, x3),
                MathUtils.min(y0, y1, y2, y3), MathUtils.max(y0, y1, y2, y3),
                geoDatum == GeoDatum.WGS_1984);
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // The getClass test means only another GeoQuadPoint can be equal, never another
        // GeoMultiPoint holding the same four points.
        if (o == null || getClass() != o.getClass())
            return false;
        final GeoQuadPoint that = (GeoQuadPoint) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        if (Double.compare(that.x0, x0) != 0)
            return false;
        if (Double.compare(that.x1, x1) != 0)
            return false;
        if (Double.compare(that.x2, x2) != 0)
            return false;
        if (Double.compare(that.x3, x3) != 0)
            return false;
        if (Double.compare(that.y0, y0) != 0)
            return false;
        if (Double.compare(that.y1, y1) != 0)
            return false;
        if (Double.compare(that.y2, y2) != 0)
            return false;
        if (Double.compare(that.y3, y3) != 0)
            return false;
        return geoDatum.equals(that.geoDatum);
    }

    @Override
    public int hashCode() {
        int result = geoDatum.hashCode();
        long temp;
        // Both +0.0 and -0.0 compare equal to +0.0 and hash as 0L; this stays consistent with
        // equals, which only needs equal objects to hash alike.
        temp = x0 != +0.0d ? Double.doubleToLongBits(x0) : 0L;
        // Folds the 64 bits to 32 by XOR of the halves and mixes them in with the multiplier 31;
        // all x values go in first, then all y values.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x1 != +0.0d ? Double.doubleToLongBits(x1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x2 != +0.0d ? Double.doubleToLongBits(x2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = x3 != +0.0d ? Double.doubleToLongBits(x3) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y0 != +0.0d ? Double.doubleToLongBits(y0) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y1 != +0.0d ? Double.doubleToLongBits(y1) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y2 != +0.0d ? Double.doubleToLongBits(y2) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = y3 != +0.0d ? Double.doubleToLongBits(y3) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return 4 + " points";
    }
}
