/*
 * Holds a point on a polar stereographic projection and converts through a ucar ProjectionImpl,
 * following the same pattern as MercatorPoint. NaN is returned on any failure other than
 * Interruption. The projection and the datum come from the factory that getGeoDatum registers.
 * Each instance reuses its own two scratch points on every conversion.
 */
package nl.ixvodex.util.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.QuadKey;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.ProjectionPointImpl;

public final class PolarStereographicPoint extends EditableGeoPoint {

    /**
     * Caches one datum per origin, scale-or-latitude choice, equator radius and pole radius; all
     * access is synchronized on this map.
     */
    private static final Map<QuadKey<GeoPoint, Double, Double, Double>, GeoDatum> GEO_DATUMS = new HashMap<>();

    private final GeoDatum geoDatum;
    private final ProjectionImpl stereographic;
    private final ProjectionPointImpl xyPoint = new ProjectionPointImpl();
    private final LatLonPointImpl latLonPoint = new LatLonPointImpl();

    public PolarStereographicPoint(final GeoDatum geoDatum, final ProjectionImpl stereographic) {
        this.geoDatum = geoDatum;
        this.stereographic = stereographic;
    }

    @Override
    protected void calculateLatLong() {
        // The projection works in kilometres and this point in metres, as in MercatorPoint.
        xyPoint.setLocation(x / 1000, y / 1000);
        try {
            stereographic.projToLatLon(xyPoint, latLonPoint);
            latitude = latLonPoint.getLatitude();
            longitude = latLonPoint.getLongitude();
        } catch (final Interruption e) {
            throw e;
        } catch (Throwable e) {
            latitude = Double.NaN;
            longitude = Double.NaN;
        }
    }

    @Override
    protected void calculateXY() {
        latLonPoint.set(latitude, longitude);
        try {
            stereographic.latLonToProj(latLonPoint, xyPoint);
            // Kilometres from the projection are scaled back to this point's metres.
            x = xyPoint.getX() * 1000;
            y = xyPoint.getY() * 1000;
        } catch (final Interruption e) {
            throw e;
        } catch (Throwable e) {
            x = Double.NaN;
            y = Double.NaN;
        }
    }

    @Override
    public GeoDatum getType() {
        return geoDatum;
    }

    public static GeoDatum getGeoDatum(final GeoPoint origin, final double trueScalingLat, final double scale, final double equatorRadius, final double poleRadius) {


        // The factory receives a WGS84 copy of the origin, while the cache key keeps the origin
        // exactly as it was passed in.
        Wgs1984Point wgsOrigin = new Wgs1984Point(origin.getLatitude(), origin.getLongitude());
        // A NaN scale means trueScalingLat defines the projection. When scale is a number,
        // trueScalingLat is left out of the key, so calls that differ only in it return the same
        // datum.
        final double scalingLatOrScale = Double.isNaN(scale) ? trueScalingLat : scale;

        QuadKey<GeoPoint, Double, Double, Double> key = new QuadKey<>(origin, scalingLatOrScale, equatorRadius, poleRadius);
        // Lookup, registration and caching share one lock, so each key is registered once.
        synchronized (GEO_DATUMS) {
            GeoDatum res = GEO_DATUMS.get(key);
            if (res != null) return res;

            res = GeoDatum.registerMetricGeoDatum(null, "Polar stereographic " + key, true, null, null, Integer.MIN_VALUE);
            PolarStereographicPointFactory factory = new PolarStereographicPointFactory(res, wgsOrigin, trueScalingLat, scale, equatorRadius, poleRadius);
            GeoDatum.registerFactory(res, factory);
            GEO_DATUMS.put(key, res);
            return res;
        }
    }
}
