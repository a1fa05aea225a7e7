/*
 * Converts between latitude/longitude and metre grid coordinates with transverse Mercator series
 * on one fixed ellipsoid. The projection origin is latitude 49 and longitude -2, with scale factor
 * k0, a false easting of 400000 and a false northing of -100000. calculateXY runs the forward
 * series and rounds both results through MathUtils.round. calculateLatLong works back through a
 * footpoint latitude and does not round. Both methods rebuild the constants on every call, and the
 * two copies must stay identical for round trips to agree.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.MathUtils;

public class Osgb1936Point extends EditableGeoPoint {

    private static final double DEG2RAD = Math.PI / 180;
    private static final double RAD2DEG = 180 / Math.PI;

    /**
     * Leaves all coordinates at their inherited defaults.
     */
    public Osgb1936Point() {
    }

    /**
     * Starts from grid coordinates and height, passed on to setXYZ.
     */
    public Osgb1936Point(double x, double y, double height) {
        setXYZ(x, y, height);
    }

    @Override
    protected void calculateXY() {
        double longOrigin = -2;
        double longOriginRad = longOrigin * DEG2RAD;
        double latOrigin = 49;
        double latOriginRad = latOrigin * DEG2RAD;
        double k0 = 0.9996012717;

        double LatRad = latitude * DEG2RAD;
        double LongRad = longitude * DEG2RAD;

        double a = 6377563.396;
        double majorAxis = 6377563.396;
        double minorAxis = 6356256.910;
        // First eccentricity squared from the two axes, (a² − b²) / a².
        double eccSquared = (majorAxis * majorAxis - minorAxis * minorAxis) / (majorAxis * majorAxis);

        // Meridian distance from the equator to the origin latitude, using the same series as M
        // below. The northing is measured relative to it.
        double M0 = a * ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * latOriginRad
                - (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(2 * latOriginRad)
                + (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(4 * latOriginRad)
                - (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(6 * latOriginRad));

        double eccPrimeSquared = (eccSquared) / (1 - eccSquared);
        double n = a / Math.sqrt(1 - eccSquared * Math.sin(LatRad) * Math.sin(LatRad));
        // Here t is tan² of the latitude, not tan as in the Gauss-Krüger files.
        double t = Math.tan(LatRad) * Math.tan(LatRad);
        double c = eccPrimeSquared * Math.cos(LatRad) * Math.cos(LatRad);
        // A is the longitude difference from the origin in radians, scaled by cos(latitude).
        // Example: at longitude -2, A = 0, so easting is exactly 400000 before rounding.
        double A = Math.cos(LatRad) * (LongRad - longOriginRad);
        double M = a * ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * LatRad
                - (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(2 * LatRad)
                + (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(4 * LatRad)
                - (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(6 * LatRad));

        double easting = k0 * n * (A + (1 - t + c) * A * A * A / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * eccPrimeSquared) * A * A * A * A * A / 120);
        easting = easting + 400000; // false easting
        // NaN is passed through directly rather than handed to MathUtils.round.
        x = Double.isNaN(easting) ? Double.NaN : MathUtils.round(easting);

        // Example: at latitude 49 and longitude -2, A = 0 and M equals M0, so northing is 0 and
        // becomes -100000 after the false northing.
        double northing = k0 * (M - M0 + n * Math.tan(LatRad) * (A * A / 2 + (5 - t + 9 * c + 4 * c * c) * A * A * A * A / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * eccPrimeSquared) * A * A * A * A * A * A / 720));
        northing = northing - 100000; // false northing
        y = Double.isNaN(northing) ? Double.NaN : MathUtils.round(northing);
    }

    @Override
    protected void calculateLatLong() {
        double longOrigin = -2;                                // following transverse mercator
        double latOrigin = 49;

        double k0 = 0.9996012717;                              // scale factor

        double latOriginRad = latOrigin * DEG2RAD;
        double a = 6377563.396;                       // semi_1/2 major axis of ellipsoid
        double majorAxis = 6377563.396;               // semi_major axis of ellipsoid
        double minorAxis = 6356256.910;               // semi_minor axis of ellipsoid
        double eccSquared = (majorAxis * majorAxis - minorAxis * minorAxis) / (majorAxis * majorAxis);
        // e1 is used only by the footpoint-latitude series in phi1Rad.
        double e1 = (1 - Math.sqrt(1 - eccSquared)) / (1 + Math.sqrt(1 - eccSquared));

        double M0 = a * ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * latOriginRad
                - (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(2 * latOriginRad)
                + (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(4 * latOriginRad)
                - (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(6 * latOriginRad));
        // These locals shadow the fields and hold grid values with the false easting and northing
        // removed.
        double x = this.x - 400000; // false easting
        double y = this.y + 100000; // false northing
        double eccPrimeSquared = (eccSquared) / (1 - eccSquared);
        // The meridian distance of the point is M0 plus the northing divided by the scale factor.
        double m = M0 + y / k0;
        double mu = m / (a * (1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256));
        // Footpoint latitude: the latitude whose meridian distance is m, found from the rectifying
        // latitude mu.
        double phi1Rad = mu + (3 * e1 / 2 - 27 * e1 * e1 * e1 / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * e1 * e1 * e1 * e1 / 32) * Math.sin(4 * mu)
                + (151 * e1 * e1 * e1 / 96) * Math.sin(6 * mu);
        double n1 = a / Math.sqrt(1 - eccSquared * Math.sin(phi1Rad) * Math.sin(phi1Rad));
        double t1 = Math.tan(phi1Rad) * Math.tan(phi1Rad);
        double c1 = eccPrimeSquared * Math.cos(phi1Rad) * Math.cos(phi1Rad);
        double r1 = a * (1 - eccSquared) / Math.pow(1 - eccSquared * Math.sin(phi1Rad) * Math.sin(phi1Rad), 1.5);
        // Example: x = 400000 and y = -100000 give local values of 0, so d = 0, longitude comes
        // out as -2 and latitude equals phi1Rad.
        double d = x / (n1 * k0);
        double Lat = phi1Rad - (n1 * Math.tan(phi1Rad) / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * eccPrimeSquared) * d * d * d * d / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * eccPrimeSquared - 3 * c1 * c1) * d * d * d * d * d * d / 720);
        latitude = Lat * RAD2DEG;

        double Long = (d - (1 + 2 * t1 + c1) * d * d * d / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * eccPrimeSquared + 24 * t1 * t1) * d * d * d * d * d / 120) / Math.cos(phi1Rad);
        longitude = longOrigin + Long * RAD2DEG;
    }

    public static GeoPointFactory getFactory() {
        return Osgb1936Point::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.ORDINANCE_SURVEY_GREAT_BRITAIN_1936;
    }
}
