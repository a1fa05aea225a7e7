/*
 * Single-point contract: x/y, latitude/longitude, optional z, distance in meters to another point,
 * and its datum.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MemorySizeProvider;

public interface GeoPoint extends MemorySizeProvider {
	static final GeoPoint[] EMPTY_ARRAY = new GeoPoint[0];

	double getX();
	double getY();
	double getLatitude();
	double getLongitude();
	boolean isXYAvailable();

	boolean isZAvailable();
	double getZ();

	double metersTo(GeoPoint other);
	GeoDatum getType();
}
