/*
 * Converts between geographic latitude/longitude and a rotated spherical grid in which x is
 * rotated longitude and y is rotated latitude, all in degrees. The constructor caches the sines
 * and cosines of the back-center once. calculateXY and calculateLatLong then use those cached
 * values in opposite directions of the rotation.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class RotatedPolePoint extends EditableGeoPoint {
    /**
     * Degrees-to-radians factor; results are divided by it to return degrees.
     */
    private final static double PID180 = PI / 180;
    private final GeoDatum type;
    private final double centerLongRad;
    private final double cosCenterLat;
    private final double sinCenterLat;
    private final double cosCenterLong;
    private final double sinCenterLong;

    public RotatedPolePoint(final GeoDatum type, final GeoPoint backCenter) {
        this.type = type;
        final double centerLatRad = backCenter.getLatitude() * PID180;
        centerLongRad = backCenter.getLongitude() * PID180;

        cosCenterLat = cos(centerLatRad);
        sinCenterLat = sin(centerLatRad);
        cosCenterLong = cos(centerLongRad);
        sinCenterLong = sin(centerLongRad);
    }

    @Override protected void calculateLatLong() {
        final double yRad = PID180 * y;
        final double xRad = PID180 * x;

        final double cosYRad = cos(yRad);
        final double cosXRad = cos(xRad);
        final double sinYRad = sin(yRad);
        final double sinXRad = sin(xRad);
        // asin keeps latitude within [-90, 90].
        latitude = asin(cosCenterLat * cosYRad * cosXRad + sinCenterLat * sinYRad) / PID180;

        final double a = sinCenterLat * cosXRad * cosYRad;
        final double b = cosCenterLat * sinYRad - a;
        final double c = sinXRad * cosYRad;
        final double d = cosCenterLong * c;
        final double e = sinCenterLong * b - d;
        final double f = cosCenterLat * sinYRad - a;
        final double g = sinCenterLong * c;
        final double h = cosCenterLong * f + g;
        // atan2 keeps longitude within [-180, 180].
        longitude = atan2(e, h) / PID180;
    }

    @Override protected void calculateXY() {
        final double longRad = longitude * PID180;
        final double latRad = latitude * PID180;

        // Longitude is measured from the back-center. Example: the back-center itself gives dLong
        // = 0, argSin = 1 so y = 90, and arg1 = arg2 = 0 so x = 0; the back-center maps to the
        // rotated north pole.
        final double dLongRad = longRad - centerLongRad;
        final double sinDLong = sin(dLongRad);
        final double cosDLong = cos(dLongRad);
        final double sinLat = sin(latRad);
        final double cosLat = cos(latRad);
        final double arg1 = -sinDLong * cosLat;
        final double arg2 = -sinCenterLat * cosLat * cosDLong + cosCenterLat * sinLat;
        x = atan2(arg1, arg2) / PID180;

        final double argSin = sinLat * sinCenterLat + cosLat * cosCenterLat * cosDLong;
        y = asin(argSin) / PID180;

    }

    @Override public GeoDatum getType() { return type; }
}
