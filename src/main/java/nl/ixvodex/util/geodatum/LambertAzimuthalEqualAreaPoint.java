/*
 * Represents a point in a Lambert azimuthal equal-area projection. It converts between projected
 * metres and latitude/longitude through a projection object that every point of one datum shares,
 * and sets both output coordinates to NaN when a conversion fails. The static getGeoDatum caches
 * one registered GeoDatum per origin and Earth radius, together with a factory that builds these
 * points.
 */
package nl.ixvodex.util.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.Interruption;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.ProjectionPointImpl;
import ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea;

public final class LambertAzimuthalEqualAreaPoint extends EditableGeoPoint {

    /**
     * Read and written only while synchronized on itself, so equal origin and radius pairs always
     * get back the same registered datum.
     */
    private static final Map<CompoundKey<GeoPoint, Double>, GeoDatum> GEO_DATUMS = new HashMap<>();

    private final GeoDatum geoDatum;
    private final LambertAzimuthalEqualArea lambertConformal;
    /**
     * Scratch objects reused by every conversion in either direction, so each call overwrites them
     * instead of allocating new ones.
     */
    private final ProjectionPointImpl xyPoint = new ProjectionPointImpl();
    private final LatLonPointImpl latLonPoint = new LatLonPointImpl();

    public LambertAzimuthalEqualAreaPoint(GeoDatum geoDatum, LambertAzimuthalEqualArea lambertConformal) {
        this.geoDatum = geoDatum;
        this.lambertConformal = lambertConformal;
    }

    @Override
    protected void calculateLatLong() {
        // the projection works in kilometres, the point in metres
        xyPoint.setLocation(x / 1000.0, y / 1000.0);
        try {
            lambertConformal.projToLatLon(xyPoint, latLonPoint);
            latitude = latLonPoint.getLatitude();
            longitude = latLonPoint.getLongitude();
        } catch (Interruption e) {
            // Rethrown before the general catch so an interruption still propagates instead of
            // being turned into NaN coordinates.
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
            lambertConformal.latLonToProj(latLonPoint, xyPoint);
            // The projection returns kilometres, so an output of 12.5 becomes x = 12500 metres.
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

    public static GeoDatum getGeoDatum(GeoPoint origin, double earthRadius) {
        // Built before taking the lock, but only used when this key has no cached datum yet.
        Wgs1984Point wgsOrigin = new Wgs1984Point(origin.getLatitude(), origin.getLongitude());
        CompoundKey<GeoPoint, Double> key = new CompoundKey<>(origin, earthRadius);
        synchronized (GEO_DATUMS) {
            GeoDatum res = GEO_DATUMS.get(key);
            if (res != null) {
                return res;
            }
            // Registration and caching happen inside one lock, so two threads asking for the same
            // new key cannot register two datums.
            res = GeoDatum.registerMetricGeoDatum(null, "LambertAzimuthalEqualArea " + key, true, null, null, Integer.MIN_VALUE);
            LambertAzimuthalEqualAreaPointFactory factory = new LambertAzimuthalEqualAreaPointFactory(res, wgsOrigin, earthRadius);
            GeoDatum.registerFactory(res, factory);
            GEO_DATUMS.put(key, res);
            return res;
        }
    }
}
