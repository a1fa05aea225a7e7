/*
 * Point in a geostationary satellite view, where x and y are angles in degrees around a fixed
 * central meridian. calculateLatLong intersects the line of sight with the earth and derives
 * latitude and longitude. calculateXY projects latitude and longitude back to view angles. Both
 * write NaN into their outputs for points that cannot be seen.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

/**
 * The geostationary satellite view (azimuthal projection).
 */
public class GeostationarySatelliteViewPoint extends EditableGeoPoint {
    private static final double RADIANS_PER_DEGREE = Math.PI / 180;
    private static final double DEGREES_PER_RADIAN = 180 / Math.PI;

    private final GeoDatum type;
    private final double centralMeridian;

    public GeostationarySatelliteViewPoint(final GeoDatum type, double centralMeridian) {
        this.type = type;
        this.centralMeridian = centralMeridian;
    }

    @Override
    protected void calculateLatLong() {
        // The inherited x and y are in degrees and are turned into radians first.
        final double xRad = x * RADIANS_PER_DEGREE;
        final double yRad = y * RADIANS_PER_DEGREE;

        final double sinx = sin(xRad);
        final double siny = sin(yRad);
        final double cosx = cos(xRad);
        final double cosy = cos(yRad);

        final double onx  =  42164.0 * cosx * cosy;
        final double d1ona   =  onx * onx;
        final double oned    =  cosy * cosy + 1.006803*siny * siny;
        final double d2ond   =  d1ona - oned * 1.737121856E9;

        // the line of sight does not hit the earth
        if (d2ond <= 0) {
            longitude = Double.NaN;
            latitude = Double.NaN;
            return;
        }

        final double d     =  sqrt(d2ond);
        // Takes the smaller root, the nearer crossing of the line of sight.
        final double sn    =  (onx - d) / oned;
        final double s1    =  42164 - sn * cosx * cosy;
        final double s2    =  sn * sinx * cosy;
        final double s3    =  -sn * siny;
        final double sxy   =  sqrt(s1 * s1 + s2 * s2);

        // atan stays within 90 degrees either way, so longitude is not wrapped into -180..180.
        longitude  = centralMeridian + (atan(s2 / s1)) * DEGREES_PER_RADIAN;
        latitude   = -atan(1.006803 * s3 / sxy) * DEGREES_PER_RADIAN;
    }

    @Override
    protected void calculateXY() {

        double lat = latitude;
        // Wrapped once by 360: longitude 10 with central meridian 350 gives -340, then +20.
        double lon = longitude - centralMeridian;

        if (lon > 180.0) {
            lon -= 360.0;
        }
        if (lon < -180) {
            lon += 360.0;
        }

        // Poles and points 90 or more degrees from the meridian get NaN.
        if ((lat <= -90) || (lat >= 90) || (lon <= -90) || (lon >= 90)) {
            x = Double.NaN;
            y = Double.NaN;
            return;
        }

        final double phi = lon * RADIANS_PER_DEGREE;
        final double lam = lat * RADIANS_PER_DEGREE;

        //  geocentric latitude

        final double aux   =  atan(0.993243 * tan(lam));
        final double costa = cos(aux);

        //  geocentric distance to the point and its position relative to the satellite

        final double r     =  6356.5838/sqrt(1 - 0.00675701*costa*costa);
        final double r1    =  42164 - r * costa * cos(phi);
        final double r2    =  - r * costa * sin(phi);
        final double r3    =  r * sin(aux);
        final double rn    =  sqrt((r1 * r1) + (r2 * r2) + (r3 * r3));

        x =  atan(-r2/r1) * DEGREES_PER_RADIAN;
        y =  -asin(-r3/rn) * DEGREES_PER_RADIAN;
    }

    @Override
    public GeoDatum getType() {
        return type;
    }
}
