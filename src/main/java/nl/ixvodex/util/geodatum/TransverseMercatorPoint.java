/*
 * Adapts the library TransverseMercator projection to points whose x/y are in metres, scaling by
 * 1000 on both sides because the projection works in kilometres. Any failure other than
 * Interruption leaves the computed pair as NaN instead of throwing. The static getGeoDatum
 * registers one GeoDatum plus factory per origin/scale pair and returns the cached datum on later
 * calls.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Double.NaN;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.Interruption;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.ProjectionPointImpl;
import ucar.unidata.geoloc.projection.TransverseMercator;

/**
 * Wrapper for {@link TransverseMercator} class, which is the implementation
 * of transverse mercator projection from netcdf libraries.
 */
public final class TransverseMercatorPoint extends EditableGeoPoint {
    /**
     * Keyed on the origin exactly as passed, not on its Wgs1984Point copy; all access is inside
     * the synchronized block in getGeoDatum.
     */
    private static final Map<CompoundKey<GeoPoint, Double>, GeoDatum> GEO_DATUMS = new HashMap<>();

    private final GeoDatum geoDatum;
    private final TransverseMercator transverseMercator;
    /**
     * Scratch objects reused by every conversion on this instance, so concurrent calls on one
     * point would share them.
     */
    private final ProjectionPointImpl xyPoint = new ProjectionPointImpl();
    private final LatLonPointImpl latLonPoint = new LatLonPointImpl();
    public TransverseMercatorPoint(final GeoDatum geoDatum, final TransverseMercator transverseMercator) {
        this.geoDatum = geoDatum;
        this.transverseMercator = transverseMercator;
    }

    @Override protected void calculateLatLong() {
        // Metres to kilometres: x = 1500 becomes 1.5.
        xyPoint.setLocation(x / 1000D, y / 1000D);
        try {
            transverseMercator.projToLatLon(xyPoint, latLonPoint);
            latitude = latLonPoint.getLatitude();
            longitude = latLonPoint.getLongitude();
        } catch (Interruption e) {
            throw e;
        } catch (Throwable e) {
            latitude = NaN;
            longitude = NaN;
        }
    }

    @Override protected void calculateXY() {
        latLonPoint.set(latitude, longitude);
        try {
            transverseMercator.latLonToProj(latLonPoint, xyPoint);
            // Kilometres back to metres.
            x = xyPoint.getX() * 1000;
            y = xyPoint.getY() * 1000;
        } catch (Interruption e) {
            throw e;
        } catch (Throwable e) {
            x = NaN;
            y = NaN;
        }
    }

    @Override public GeoDatum getType() { return geoDatum; }

    public static GeoDatum getGeoDatum(GeoPoint origin, double scale) {
        // The factory receives a Wgs1984Point rebuilt from the origin's latitude and longitude,
        // whatever type origin had.
        final Wgs1984Point wgsOrigin = new Wgs1984Point(origin.getLatitude(), origin.getLongitude());
        final CompoundKey<GeoPoint, Double> key = new CompoundKey<>(origin, scale);
        // Lookup, registration and insertion happen under one lock, so concurrent first calls for
        // the same key register only once.
        synchronized (GEO_DATUMS) {
            GeoDatum res = GEO_DATUMS.get(key);
            if (res != null) return res;
            // The datum name embeds the key text, so each distinct origin/scale pair gets its own
            // name.
            res = GeoDatum.registerMetricGeoDatum(null, "TransverseMercator " + key, true, null, null, Integer.MIN_VALUE);
            final TransverseMercatorPointFactory factory = new TransverseMercatorPointFactory(res, wgsOrigin, scale);
            GeoDatum.registerFactory(res, factory);
            GEO_DATUMS.put(key,res);
            return res;
        }
    }
}
