/*
 * Read-only contract for a point geometry in one datum, possibly split into parts that may be
 * holes. It exposes per-index coordinates, bulk reads into caller arrays, bounds, heights, a
 * memory size, conversion to another datum and a box visibility test.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MemorySizeProvider;

public interface GeoMultiPoint extends MemorySizeProvider {
	/**
	 * Shared zero-length array, so empty results need no new allocation.
	 */
	static final GeoMultiPoint[] EMPTY_ARRAY = new GeoMultiPoint[0];

	GeoDatum getGeoDatum();

	int size();

	boolean isEmpty();

	double getX(int index);

	double getY(int index);

	double getHeight(int index);

	/**
	 * Size of the scratch byteBuffer that the read methods accept.
	 */
	int getMinByteBufferSize();

	int readXs(double[] buffer, byte[] byteBuffer);

	int readYs(double[] buffer, byte[] byteBuffer);

	int readHeights(double[] buffer, byte[] byteBuffer);

	int readXYs(double[] bufferXs, double[] bufferYs, byte[] byteBuffer);

	int getPartCount();

	double getMinX();

	double getMinY();

	double getMaxX();

	double getMaxY();

	int readPartOffSets(int[] bufferPartOffSets, byte[] byteBuffer);

	boolean isAnyHeightAvailable();

	boolean isAnyHeightMissing();

	double getConstantHeight();

	GeoMultiPoint convert(GeoDatum geoDatum);

	boolean isHole(int partIndex);

	boolean containsHoles();

	void validateHoles(byte[] byteBuffer, double[] xsBuffer, double[] ysBuffer, int[] partOffsetsBuffer);
	boolean isVisible(double minX, double maxX, double minY, double maxY);
}
