/*
 * Holds WGS 84 coordinates in degrees, with x mirroring longitude and y mirroring latitude, so
 * both conversions only copy values, folding longitude into ±180 on the way. NONE is a point of
 * NaNs.
 */
package nl.ixvodex.util.geodatum;

public class Wgs1984Point extends EditableGeoPoint {
    public static final Wgs1984Point NONE = new Wgs1984Point(Double.NaN, Double.NaN);

    public Wgs1984Point() {
    }

    public Wgs1984Point(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        y = latitude;
        x = longitude;
    }

    @Override
    protected void calculateLatLong() {
        x = normalizeLong(x);
        latitude = y;
        longitude = x;
    }

    @Override
    protected void calculateXY() {
        longitude = normalizeLong(longitude);
        y = latitude;
        x = longitude;
    }

    public static GeoPointFactory getFactory() {
        return Wgs1984Point::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.WGS_1984;
    }

    /**
     * Values in range pass through, and values beyond ±720 give NaN. Others are folded by 360, so
     * 370 gives 10 and −190 gives 170.
     */
    private static double normalizeLong(final double lon) {
        if (-180.0 <= lon && lon <= 180.0) {
            return lon;
        }

        if (lon < -720.0) {
            return Double.NaN;
        }
        if (lon > 720.0) {
            return Double.NaN;
        }

        final double res = lon % 360.0;
        if (res > 180.0) {
            return res - 360.0;
        }
        if (res < -180.0) {
            return res + 360.0;
        }
        return res;
    }
}
