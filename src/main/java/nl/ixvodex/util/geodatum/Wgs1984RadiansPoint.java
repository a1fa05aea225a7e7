/*
 * Keeps latitude and longitude in degrees while x and y hold the same angles in radians. Each
 * direction first folds longitude into range, in its own unit, and then converts. NONE is a point
 * of NaNs.
 */
package nl.ixvodex.util.geodatum;

public class Wgs1984RadiansPoint extends EditableGeoPoint {
    public static final Wgs1984RadiansPoint NONE = new Wgs1984RadiansPoint(Double.NaN, Double.NaN);

    public Wgs1984RadiansPoint() {
    }

    /**
     * Longitude is folded before conversion so the degree field and x agree.
     */
    public Wgs1984RadiansPoint(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = normalizeLongDegrees(longitude);
        y = Math.toRadians(latitude);
        x = Math.toRadians(this.longitude);
    }

    @Override
    protected void calculateLatLong() {
        x = normalizeLongRadians(x);
        latitude = Math.toDegrees(y);
        longitude = Math.toDegrees(x);
    }

    @Override
    protected void calculateXY() {
        longitude = normalizeLongDegrees(longitude);
        y = Math.toRadians(latitude);
        x = Math.toRadians(longitude);
    }

    public static GeoPointFactory getFactory() {
        return Wgs1984RadiansPoint::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.WGS_1984_RADIANS;
    }

    /**
     * Unlike the radian version this has no cut-off: −200 gives −200 % 360 = −200, then +360 =
     * 160, and any finite input ends within ±180.
     */
    private static double normalizeLongDegrees(final double lat) {
        if (-180.0 <= lat && lat <= 180.0) {
            return lat;
        }

        final double res = lat % 360.0;
        if (res > 180.0) {
            return res - 360.0;
        }
        if (res < -180.0) {
            return res + 360.0;
        }
        return res;
    }

    /**
     * Returns NaN beyond ±4π, and otherwise folds by 2π, so 3.5π gives 1.5π and then −0.5π.
     */
    private static double normalizeLongRadians(final double lat) {
        if (-Math.PI <= lat && lat <= Math.PI) {
            return lat;
        }

        if (lat < -4.0 * Math.PI) {
            return Double.NaN;
        }
        if (lat > 4.0 * Math.PI) {
            return Double.NaN;
        }

        final double res = lat % (2.0 * Math.PI);
        if (res > Math.PI) {
            return res - 2.0 * Math.PI;
        }
        if (res < -Math.PI) {
            return res + 2.0 * Math.PI;
        }
        return res;
    }
}
