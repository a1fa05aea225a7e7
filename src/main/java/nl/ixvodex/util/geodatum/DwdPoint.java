/*
 * Point on a rotated latitude/longitude grid, where x and y are rotated longitude and latitude in
 * degrees. calculateXY rotates geographic coordinates about a fixed centre at latitude 40 and
 * longitude -170, and calculateLatLong applies the inverse rotation. Both use the sines and
 * cosines of that centre, which are computed once in static fields.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Point in DWD rotated coordinates.
 */
public class DwdPoint extends EditableGeoPoint {

    /**
     * Factor that converts degrees to radians; dividing by it converts radians back to degrees.
     */
    private static final double PID180 = PI / 180.0;

    private static final double CENTER_LAT = 40.0;
    private static final double CENTER_LONG = -170.0;

    private static final double CENTER_LAT_RAD = CENTER_LAT * PID180;
    private static final double CENTER_LONG_RAD = CENTER_LONG * PID180;

    public DwdPoint() {
    }

    /**
     * Static fields initialise in textual order, so these may follow the constructor but must come
     * after CENTER_LAT_RAD and CENTER_LONG_RAD.
     */
    private static final double COS_CENTER_LAT = cos(CENTER_LAT_RAD);
    private static final double SIN_CENTER_LAT = sin(CENTER_LAT_RAD);
    private static final double COS_CENTER_LONG = cos(CENTER_LONG_RAD);
    private static final double SIN_CENTER_LONG = sin(CENTER_LONG_RAD);

    public DwdPoint(double x, double y, double height) {
        setXYZ(x, y, height);
    }

    @Override
    protected void calculateLatLong() {

        final double dwdLatRad = y * PID180;
        final double dwdLongRad = x * PID180;
        final double cosDwdLat = cos(dwdLatRad);
        final double sinDwdLat = sin(dwdLatRad);
        final double cosDwdLong = cos(dwdLongRad);
        final double sinDwdLong = sin(dwdLongRad);

        // latitude
        final double argasin = sinDwdLat * SIN_CENTER_LAT + cosDwdLat * cosDwdLong * COS_CENTER_LAT;
        latitude = asin(argasin) / PID180;

        // longitude
        final double k = -SIN_CENTER_LAT * cosDwdLong * cosDwdLat + COS_CENTER_LAT * sinDwdLat;
        final double p = sinDwdLong * cosDwdLat;
        final double argY = SIN_CENTER_LONG * k - COS_CENTER_LONG * p;
        final double argX = COS_CENTER_LONG * k + SIN_CENTER_LONG * p;
        longitude = atan2(argY, argX) / PID180;
    }

    @Override
    protected void calculateXY() {

        final double longRad = longitude * PID180;
        final double latRad = latitude * PID180;
        // Longitude is measured relative to the centre longitude -170. Example: latitude 40 with
        // longitude -170 gives argSin = 1 and so y = 90, which makes the centre the rotated pole.
        final double dLongRad = longRad - CENTER_LONG_RAD;
        final double sinDLong = sin(dLongRad);
        final double cosDLong = cos(dLongRad);
        final double sinLat = sin(latRad);
        final double cosLat = cos(latRad);
        final double arg1 = -sinDLong * cosLat;
        final double arg2 = -SIN_CENTER_LAT * cosLat * cosDLong + COS_CENTER_LAT * sinLat;

        // Example: the geographic north pole gives arg1 = 0 and arg2 = cos 40° > 0, so x = 0, and
        // argSin = sin 40°, so y = 40.
        x = atan2(arg1, arg2) / PID180;

        final double argSin = sinLat * SIN_CENTER_LAT + cosLat * COS_CENTER_LAT * cosDLong;
        y = asin(argSin) / PID180;
    }

    public static GeoPointFactory getFactory() {
        return DwdPoint::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.DWD;
    }

}
