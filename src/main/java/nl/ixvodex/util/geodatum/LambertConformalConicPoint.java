/*
 * Represents a point in a Lambert conformal conic projection. It converts between projected metres
 * and latitude/longitude through a projection object that all points of one datum share. A failed
 * conversion sets both output coordinates to NaN instead of throwing, except for Interruption. The
 * static getGeoDatum caches one registered GeoDatum per origin and pair of standard parallels, so
 * equal parameters reuse the same datum and factory.
 */
package nl.ixvodex.util.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.TripleKey;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.ProjectionPointImpl;
import ucar.unidata.geoloc.projection.LambertConformal;

public final class LambertConformalConicPoint extends EditableGeoPoint {
    /**
     * Accessed only under its own lock. The key holds the caller's origin as given, not the WGS
     * 1984 copy built from it.
     */
    private static final Map<TripleKey<GeoPoint, Double, Double>, GeoDatum> GEO_DATUMS = new HashMap<>();

    private final GeoDatum geoDatum;
    private final LambertConformal lambertConformal;
    /**
     * Per-point scratch objects, overwritten by every conversion in either direction.
     */
    private final ProjectionPointImpl xyPoint = new ProjectionPointImpl();
    private final LatLonPointImpl latLonPoint = new LatLonPointImpl();

    public LambertConformalConicPoint(GeoDatum geoDatum, LambertConformal lambertConformal) {
        this.geoDatum = geoDatum;
        this.lambertConformal = lambertConformal;
    }

    /**
     * Reads the inherited x and y and overwrites latitude and longitude. For example, x = 250000
     * metres is handed to the projection as 250.
     */
    @Override
    protected void calculateLatLong() {
        // the projection works in kilometres, the point in metres
        xyPoint.setLocation(x / 1000.0, y / 1000.0);
        try {
            lambertConformal.projToLatLon(xyPoint, latLonPoint);
            latitude = latLonPoint.getLatitude();
            longitude = latLonPoint.getLongitude();
        } catch (Interruption e) {
            // Must stay ahead of the Throwable clause, or cancellation would be swallowed and
            // reported as NaN coordinates.
            throw e;
        } catch (Throwable e) {
            latitude = Double.NaN;
            longitude = Double.NaN;
        }
    }

    /**
     * The inverse of calculateLatLong: it reads latitude and longitude and writes x and y, scaling
     * the projection's kilometres back to metres.
     */
    @Override
    protected void calculateXY() {
        latLonPoint.set(latitude, longitude);
        try {
            lambertConformal.latLonToProj(latLonPoint, xyPoint);
            x = xyPoint.getX() * 1000.0;
            y = xyPoint.getY() * 1000.0;
        } catch (Interruption e) {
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

    public static GeoDatum getGeoDatum(GeoPoint origin, double firstStandardParallelLatitude, double secondStandardParallelLatitude) {
        Wgs1984Point wgsOrigin = new Wgs1984Point(origin.getLatitude(), origin.getLongitude());
        TripleKey<GeoPoint, Double, Double> key = new TripleKey<>(origin, firstStandardParallelLatitude, secondStandardParallelLatitude);
        synchronized (GEO_DATUMS) {
            GeoDatum res = GEO_DATUMS.get(key);
            if (res != null) {
                return res;
            }
            // Created and registered inside the lock, so concurrent first calls with the same
            // origin and parallels register only one datum.
            res = GeoDatum.registerMetricGeoDatum(null, "LambertConformalConic " + key, true, null, null, Integer.MIN_VALUE);
            LambertConformalConicPointFactory factory = new LambertConformalConicPointFactory(res, wgsOrigin, firstStandardParallelLatitude, secondStandardParallelLatitude);
            GeoDatum.registerFactory(res, factory);
            GEO_DATUMS.put(key, res);
            return res;
        }
    }
}
