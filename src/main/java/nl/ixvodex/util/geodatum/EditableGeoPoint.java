/*
 * Holds one point in both projected x/y and latitude/longitude form, plus a height. Subclasses
 * keep the two forms in step: setting one calls the abstract calculateLatLong or calculateXY to
 * derive the other. getType from GeoPoint decides how copyFrom and metersTo treat another point.
 * Equality and hashing use x, y and z (equality also the type), with latitude/longitude treated as
 * derived.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;

public abstract class EditableGeoPoint implements GeoPoint{
	public static final long MEMORY_SIZE  = MemorySizeUtils.getShallowSizeOfInstanceOf( EditableGeoPoint.class );

	protected double x = 0.0;
	protected double y = 0.0;
	protected double latitude = 0.0;
	protected double longitude = 0.0;
	protected double z = 0.0;

	public EditableGeoPoint() {
	}

	/**
	 * Not final, unlike setLatLongZ, so subclasses may override it.
	 */
	public void setXYZ( double x, double y, double height ) {
		this.x = x;
		this.y = y;
		this.z = height;
		calculateLatLong();
	}

	public final void setLatLongZ( double latitude, double longitude, double height ) {
			this.latitude = latitude;
			this.longitude = longitude;
			z = height;
			calculateXY();
	}

	public final void copyFrom( final EditableGeoPoint p ) {
		// With the same type all five fields are copied as they are; otherwise only latitude,
		// longitude and height carry over, and x/y are recomputed for this point's datum.
		if ( p.getType() == getType() ) {
			this.x = p.x;
			this.y = p.y;
			this.z = p.z;
			this.latitude = p.latitude;
			this.longitude = p.longitude;
		} else {
			latitude = p.latitude;
			longitude = p.longitude;
			z = p.z;
			calculateXY();
		}
	}

	public final double getX() {
		return x;
	}

	public final double getY() {
		return y;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final boolean isXYAvailable() {
		// NaN in either coordinate marks x/y as missing.
		return !( Double.isNaN( x ) || Double.isNaN( y )  );
	}

	public final boolean isZAvailable() {
		return !Double.isNaN( z );
	}

	public final double getZ() {
		return z;
	}

	public double metersTo( GeoPoint geoPoint ) {
		final GeoDatum type = getType();
		// A plain Euclidean distance on x/y is used only when both points share a metre-based
		// datum; all other cases go through latitude/longitude.
		if ( type.isUsingMeters() && geoPoint.getType() == type ) return Math.hypot( x - geoPoint.getX(), y - geoPoint.getY() );
		return GeoPointUtils.distanceMeters( latitude, longitude, geoPoint.getLatitude(), geoPoint.getLongitude() );
	}

	public String toString() {
		return "XYH(" + x + ", " + y + ", " + z + "), LatLong(" + latitude + ", " + longitude + ')';
	}

	
	protected abstract void calculateLatLong();

	protected abstract void calculateXY();


	public final boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null ) return false;
		if ( getClass() != o.getClass() ) return false;

		EditableGeoPoint editableGeoPoint = (EditableGeoPoint) o;

		if ( !MathUtils.equals( x, editableGeoPoint.x ) ) return false;
		if ( !MathUtils.equals( y, editableGeoPoint.y ) ) return false;
		if ( !MathUtils.equals( z, editableGeoPoint.z ) ) return false;
		if ( getType() != editableGeoPoint.getType() ) return false;

		return true;
	}

	public final int hashCode() {
		int result;
		long temp;
		// -0.0 == 0.0, so both zeros hash alike, consistent with values that compare equal.
		temp = x != 0.0d ? Double.doubleToLongBits( x ) : 0L;
		result = (int) (temp ^ (temp >>> 32));
		temp = y != 0.0d ? Double.doubleToLongBits( y ) : 0L;
		result = 29 * result + (int) (temp ^ (temp >>> 32));
		temp = z != 0.0d ? Double.doubleToLongBits( z ) : 0L;
		result = 29 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public long getMemorySize() {
		return MEMORY_SIZE;
	}
}
