/*
 * Wraps one coordinate with an optional height as a single-part multi-point in a given datum,
 * keeping x, y and z in fields instead of arrays. Every index-based getter accepts only index 0,
 * and the bulk reads write slot 0 and return 1. The bounds collapse to the point itself. A NaN z
 * means no height; convert goes through a GeoPoint of the target datum.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MemorySizeUtils;

/**
 * Class to allow MultiPoints that consist of 1 single point using the GeoMultiPoint interface
 * without the overhead of any large array instances.
 */
public final class GeoSinglePoint implements GeoMultiPoint {

    public static final long MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(GeoSinglePoint.class);

    private final GeoDatum geoDatum;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Copies datum and coordinates from the point; only this constructor asserts that x and y are
     * not NaN.
     */
    public GeoSinglePoint(GeoPoint geoPoint) {
        if (geoPoint == null)
            throw new IllegalArgumentException("geoPoint == null");
        this.geoDatum = geoPoint.getType();
        this.x = geoPoint.getX();
        this.y = geoPoint.getY();
        this.z = geoPoint.getZ();
        assert x == x;
        assert y == y;
    }

    /**
     * Without a height argument z is NaN, so isAnyHeightAvailable answers false.
     */
    public GeoSinglePoint(final GeoDatum geoDatum, final double x, final double y) {
        this(geoDatum, x, y, Double.NaN);
    }

    public GeoSinglePoint(final GeoDatum geoDatum, final double x, final double y, double z) {
        if (geoDatum == null)
            throw new IllegalArgumentException("geoDatum == null");
        this.geoDatum = geoDatum;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public double getX(final int index) {
        // Any index other than 0 throws IllegalArgumentException, in getY and getHeight too.
        if (index != 0)
            throw new IllegalArgumentException("Only index 0 allowed and not " + index);
        return x;
    }

    @Override
    public double getY(final int index) {
        if (index != 0)
            throw new IllegalArgumentException("Only index 0 allowed and not " + index);
        return y;
    }

    @Override
    public double getHeight(int index) {
        if (index != 0)
            throw new IllegalArgumentException("Only index 0 allowed and not " + index);
        return z;
    }

    @Override
    public int getMinByteBufferSize() {
        return 0;
    }

    @Override
    public int readXs(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = x;
        return 1;
    }

    @Override
    public int readYs(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = y;
        return 1;
    }

    /**
     * Writes z, which is NaN when no height is held.
     */
    @Override
    public int readHeights(final double[] buffer, final byte[] byteBuffer) {
        buffer[0] = z;
        return 1;
    }

    @Override
    public int readXYs(final double[] bufferXs, final double[] bufferYs, final byte[] byteBuffer) {
        bufferXs[0] = x;
        bufferYs[0] = y;
        return 1;
    }

    @Override
    public int getPartCount() {
        return 1;
    }

    @Override
    public double getMinX() {
        return x;
    }

    @Override
    public double getMinY() {
        return y;
    }

        @Override
    public double getMaxX() {
        return x;
    }

        @Override
    public double getMaxY() {
        return y;
    }

    @Override
    public int readPartOffSets(final int[] bufferPartOffSets, final byte[] byteBuffer) {
        bufferPartOffSets[0] = 0;
        return 1;
    }

    @Override
    public boolean isAnyHeightAvailable() {
        // True exactly when a non-NaN height was supplied.
        return !Double.isNaN(z);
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
        // Datums are compared by reference. Otherwise the point is built in the source datum with
        // height 0 rather than z and re-created in the target datum.
        if (this.geoDatum == geoDatum)
            return this;
        final GeoPoint geoPoint = geoDatum.create(this.geoDatum.createXYZ(x, y, 0));
        // A result whose X/Y is not available gives the empty multi-point of the target datum.
        if (!geoPoint.isXYAvailable())
            return EmptyGeoMultiPoint.getInstance(geoDatum);
        return new GeoSinglePoint(geoPoint);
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
        // A degenerate box, with min equal to max on both axes, so only the point itself is tested
        // against the window.
        return GeoPointUtils.intersects(minX, maxX, minY, maxY,
                                        x, x, y, y, geoDatum == GeoDatum.WGS_1984);
    }

    @Override
    public String toString() {
        // Shows datum and x, y, but not z.
        return geoDatum + " " + x + ", " + y;
    }
}
