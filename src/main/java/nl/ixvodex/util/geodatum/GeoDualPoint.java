/*
 * Immutable two-point geometry in one datum that keeps both coordinate pairs in fields, so every
 * read comes straight from memory and needs no byte buffer. It is always a single part with no
 * holes and no heights, and its bounds are the min and max of the two coordinates. convert maps
 * each point through a source-datum and a target-datum EditableGeoPoint. If either converted point
 * has a NaN coordinate, it falls back to the empty geometry.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MemorySizeUtils;

public final class GeoDualPoint implements GeoMultiPoint {
	/**
	 * Shallow instance size, returned unchanged by getMemorySize; the referenced datum is not
	 * added.
	 */
	public static final long MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(GeoDualPoint.class);

	private final GeoDatum geoDatum;
	private final double x0, x1;
	private final double y0, y1;

	public GeoDualPoint(GeoDatum geoDatum, double x0, double y0, double x1, double y1) {
		this.geoDatum = geoDatum;
		// x == x is false only for NaN, so with assertions enabled NaN coordinates are rejected;
		// without assertions they are stored as given.
		assert x0 == x0;
		assert x1 == x1;
		assert y0 == y0;
		assert y1 == y1;
		this.x0 = x0;
		this.x1 = x1;
		this.y0 = y0;
		this.y1 = y1;
	}

	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	public int size() {
		return 2;
	}

	public boolean isEmpty() {
		return false;
	}

	/**
	 * Only index 0 or 1 is valid, e.g. getX(2) throws IllegalArgumentException.
	 */
	public double getX(int index) {
		switch (index) {
			case 0:
				return x0;
			case 1:
				return x1;
		}
		throw new IllegalArgumentException("Invalid index " + index);
	}

	public double getY(int index) {
		switch (index) {
			case 0:
				return y0;
			case 1:
				return y1;
		}
		throw new IllegalArgumentException("Invalid index " + index);
	}

	public double getHeight(int index) {
		return Double.NaN;
	}

	/**
	 * Zero because none of the read methods touch byteBuffer.
	 */
	public int getMinByteBufferSize() {
		return 0;
	}

	/**
	 * buffer must hold at least 2 entries; the return value is the count written, always 2.
	 */
	public int readXs(double[] buffer, byte[] byteBuffer) {
		buffer[0] = x0;
		buffer[1] = x1;
		return 2;
	}

	public int readYs(double[] buffer, byte[] byteBuffer) {
		buffer[0] = y0;
		buffer[1] = y1;
		return 2;
	}

	public int readHeights(double[] buffer, byte[] byteBuffer) {
		buffer[0] = Double.NaN;
		buffer[1] = Double.NaN;
		return 2;
	}

	public int readXYs(double[] bufferXs, double[] bufferYs, byte[] byteBuffer) {
		bufferXs[0] = x0;
		bufferXs[1] = x1;
		bufferYs[0] = y0;
		bufferYs[1] = y1;
		return 2;
	}

	/**
	 * One part starting at offset 0 that covers both points, as readPartOffSets reports.
	 */
	public int getPartCount() {
		return 1;
	}

	public double getMinX() {
		return Math.min(x0, x1);
	}

	public double getMinY() {
		return Math.min(y0, y1);
	}

	public double getMaxX() {
		return Math.max(x0, x1);
	}

	public double getMaxY() {
		return Math.max(y0, y1);
	}

	public int readPartOffSets(int[] bufferPartOffSets, byte[] byteBuffer) {
		bufferPartOffSets[0] = 0;
		return 1;
	}

	public boolean isAnyHeightAvailable() {
		return false;
	}

	public boolean isAnyHeightMissing() {
		return false;
	}

	public double getConstantHeight() {
		return Double.NaN;
	}

	public long getMemorySize() {
		return MEMORY_SIZE;
	}

	/**
	 * The same-datum check is by identity. Each point is set into a source-datum point with z 0,
	 * copied into a target-datum point, and read back. For example, if the conversion yields NaN
	 * for x1, the result is the empty geometry of the new datum rather than a pair holding NaN.
	 */
	public GeoMultiPoint convert(GeoDatum geoDatum) {
		if (this.geoDatum == geoDatum)
			return this;
		EditableGeoPoint srcPoint = this.geoDatum.createEditablePoint();
		EditableGeoPoint dstPoint = geoDatum.createEditablePoint();
		srcPoint.setXYZ(x0, y0, 0);
		dstPoint.copyFrom(srcPoint);
		double x0 = dstPoint.getX();
		double y0 = dstPoint.getY();
		srcPoint.setXYZ(x1, y1, 0);
		dstPoint.copyFrom(srcPoint);
		double x1 = dstPoint.getX();
		double y1 = dstPoint.getY();
		if (x0 == x0 && x1 == x1 && y0 == y0 && y1 == y1)
			return new GeoDualPoint(geoDatum, x0, y0, x1, y1);
		else
			return EmptyGeoMultiPoint.getInstance(geoDatum);
	}

	public boolean isHole(int partIndex) {
		return false;
	}

	public boolean containsHoles() {
		return false;
	}

	public void validateHoles(byte[] byteBuffer, double[] xsBuffer, double[] ysBuffer, int[] partOffsetsBuffer) {
	}

	/**
	 * Tests this pair's bounding box against the query box, telling GeoPointUtils.intersects
	 * whether the datum is WGS 1984.
	 */
	public boolean isVisible(double minX, double maxX, double minY, double maxY) {
		return GeoPointUtils.intersects(minX, maxX, minY, maxY,
				Math.min(x0, x1), Math.max(x0, x1),
				Math.min(y0, y1), Math.max(y0, y1), geoDatum == GeoDatum.WGS_1984);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GeoDualPoint that = (GeoDualPoint)o;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
		if (Double.compare(that.x0, x0) != 0) return false;
		if (Double.compare(that.x1, x1) != 0) return false;
		if (Double.compare(that.y0, y0) != 0) return false;
		if (Double.compare(that.y1, y1) != 0) return false;
		return geoDatum.equals(that.geoDatum);
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		result = geoDatum.hashCode();
		// Both 0.0 and -0.0 contribute 0 here; coordinates are mixed in x0, y0, x1, y1 order.
		temp = x0 != 0.0d ? Double.doubleToLongBits(x0) : 0L;
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		temp = y0 != 0.0d ? Double.doubleToLongBits(y0) : 0L;
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		temp = x1 != 0.0d ? Double.doubleToLongBits(x1) : 0L;
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		temp = y1 != 0.0d ? Double.doubleToLongBits(y1) : 0L;
		result = 31 * result + (int)(temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		// Reports only the point count, not the coordinates.
		return "2 points";
	}
}
