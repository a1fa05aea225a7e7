/*
 * Holds a point on a Mercator projection that is fixed by an origin longitude and a standard
 * parallel, and converts through the ucar Mercator class. The projection instance comes from
 * MercatorPointFactory and is shared by all points that factory creates. Each point keeps its own
 * pair of scratch points, and every conversion overwrites them. getGeoDatum creates one registered
 * datum and factory per parameter pair and caches it.
 */
package nl.ixvodex.util.geodatum;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.Interruption;

import ucar.unidata.geoloc.LatLonPointImpl;
import ucar.unidata.geoloc.ProjectionPointImpl;
import ucar.unidata.geoloc.projection.Mercator;

public final class MercatorPoint extends EditableGeoPoint {

    /**
     * Maps each (origin longitude, standard parallel) key to its datum; every access synchronizes
     * on the map itself.
     */
    private static final Map<CompoundKey<Double, Double>, GeoDatum> GEO_DATUMS = new HashMap<>();

    private final GeoDatum geoDatum;
    private final Mercator mercator;
    private final ProjectionPointImpl xyPoint = new ProjectionPointImpl();
    private final LatLonPointImpl latLonPoint = new LatLonPointImpl();

    public MercatorPoint(final GeoDatum geoDatum, final Mercator mercator) {
        this.geoDatum = geoDatum;
        this.mercator = mercator;
    }

    @Override
    protected void calculateLatLong() {
        // The point stores metres while the projection uses kilometres, so values are divided here
        // and multiplied by 1000 in calculateXY.
        xyPoint.setLocation(x / 1000, y / 1000);
        try {
            mercator.projToLatLon(xyPoint, latLonPoint);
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
            mercator.latLonToProj(latLonPoint, xyPoint);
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

    public static GeoDatum getGeoDatum(final double originLongitude, final double standardParallelLatitude) {

        CompoundKey<Double, Double> key = new CompoundKey<>(originLongitude, standardParallelLatitude);
        // Lookup and registration run under one lock, so concurrent first calls for the same key
        // register a single datum.
        synchronized (GEO_DATUMS) {
            GeoDatum res = GEO_DATUMS.get(key);
            if (res != null) return res;

            // The datum is registered, then its factory, and only then cached, so a datum found in
            // the map already has its factory.
            res = GeoDatum.registerMetricGeoDatum(null, "Mercator " + key, true, null, null, Integer.MIN_VALUE);
            MercatorPointFactory factory = new MercatorPointFactory(res, originLongitude, standardParallelLatitude);
            GeoDatum.registerFactory(res, factory);
            GEO_DATUMS.put(key, res);
            return res;
        }
    }
}
