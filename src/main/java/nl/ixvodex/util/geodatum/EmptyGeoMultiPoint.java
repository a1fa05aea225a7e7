/*
 * Supplies one shared empty GeoMultiPoint per datum. Sizes and counts are zero, bounds are NaN,
 * flags are false, and the index-based getters throw. getInstance caches instances in a concurrent
 * map and also remembers the last instance returned, for fast repeated lookups. putIfAbsent makes
 * concurrent creators agree on a single instance per datum, and convert simply returns the
 * instance for the target datum.
 */
package nl.ixvodex.util.geodatum;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class EmptyGeoMultiPoint implements GeoMultiPoint {

	/**
	 * Declared before WGS_1984 because static initialisers run in textual order, and getInstance
	 * needs this map to exist.
	 */
	private static final ConcurrentMap<GeoDatum, EmptyGeoMultiPoint> INSTANCES = new ConcurrentHashMap<GeoDatum, EmptyGeoMultiPoint>();
	public static final EmptyGeoMultiPoint WGS_1984 = getInstance( GeoDatum.WGS_1984 );
	/**
	 * Single-entry cache checked before the map, matched by datum identity.
	 */
	private static EmptyGeoMultiPoint last = null;
	private final GeoDatum geoDatum;

	public static EmptyGeoMultiPoint getInstance( final GeoDatum geoDatum ) {
		EmptyGeoMultiPoint res = last;
		if ( res != null && res.geoDatum == geoDatum ) return res;

		res = INSTANCES.get( geoDatum );
		last = res;
		if ( res != null ) return res;

		// use double checked locking via more expensive putIfAbsent
		res = new EmptyGeoMultiPoint( geoDatum );
		// If another thread stored an instance first, that one is returned, so every caller shares
		// a single instance per datum.
		final EmptyGeoMultiPoint existing = INSTANCES.putIfAbsent( geoDatum, res );
		if ( existing != null ) res = existing;
		last = res;
		return res;
	}

	private EmptyGeoMultiPoint( GeoDatum geoDatum ) {
		this.geoDatum = geoDatum;
	}

	@Override
	public boolean isHole( final int partIndex ) {
		return false;
	}

	@Override
	public boolean containsHoles() {
		return false;
	}

	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	public int size() {
		return 0;
	}

	public boolean isEmpty() {
		return true;
	}

	public double getX( final int index ) {
		throw new UnsupportedOperationException( "Not supported for empty geo multi point" );
	}

	public double getY( final int index ) {
		throw new UnsupportedOperationException( "Not supported for empty geo multi point" );
	}

	public double getHeight( final int index ) {
		throw new UnsupportedOperationException( "Not supported for empty geo multi point" );
	}

	/**
	 * Nothing to do: an empty point set has no parts and no holes.
	 */
	@Override
	public void validateHoles( final byte[] byteBuffer, final double[] xsBuffer, final double[] ysBuffer, final int[] partOffsetsBuffer ) {

	}

	@Override
	public boolean isVisible( double minX, double maxX, double minY, double maxY ) {
		// With no points there is no bounding box to overlap a view.
		return false;
	}

	public int getMinByteBufferSize() {
		return 0;
	}

	public int readXs( final double[] buffer, final byte[] byteBuffer ) {
		return 0;
	}

	public int readYs( final double[] buffer, final byte[] byteBuffer ) {
		return 0;
	}

	public int readHeights( final double[] buffer, final byte[] byteBuffer ) {
		return 0;
	}

	public int readXYs( final double[] bufferXs, final double[] bufferYs, final byte[] byteBuffer ) {
		return 0;
	}

	public int getPartCount() {
		return 0;
	}

	public double getMinX() {
		return Double.NaN;
	}

	public double getMinY() {
		return Double.NaN;
	}

	public double getMaxX() {
		return Double.NaN;
	}

	public double getMaxY() {
		return Double.NaN;
	}

	public int readPartOffSets( final int[] bufferPartOffSets, final byte[] byteBuffer ) {
		return 0;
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

	/**
	 * Reports 0 because the instances are shared singletons.
	 */
	public long getMemorySize() {
		return 0;
	}

	public GeoMultiPoint convert( GeoDatum geoDatum ) {
		if ( this.geoDatum == geoDatum ) return this;
		// Returns the shared empty instance for the target datum; no points need converting.
		return getInstance( geoDatum );
	}
}
