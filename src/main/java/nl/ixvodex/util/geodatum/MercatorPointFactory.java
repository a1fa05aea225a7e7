/*
 * Builds one Mercator projection from the origin longitude and the standard parallel, then hands
 * that same instance and the datum to every MercatorPoint it creates. The getters expose the
 * construction parameters.
 */
package nl.ixvodex.util.geodatum;

import ucar.unidata.geoloc.projection.Mercator;

public class MercatorPointFactory implements GeoPointFactory{

    private final GeoDatum geoDatum;
    private final Mercator mercator;
    private final double originLongitude;
    private final double standardParallelLatitude;

    public MercatorPointFactory(final GeoDatum geoDatum, final double originLongitude, final double standardParallelLatitude) {
        this.originLongitude = originLongitude;
        this.standardParallelLatitude = standardParallelLatitude;
        // False easting and false northing are both zero, so projected x is zero on the origin
        // longitude.
        this.mercator = new Mercator(originLongitude, standardParallelLatitude, 0, 0);
        this.geoDatum = geoDatum;
    }

    @Override
    public EditableGeoPoint create() {
        return new MercatorPoint(geoDatum, mercator);
    }

    public double getOriginLongitude() { return originLongitude; }
    public double getStandardParallelLatitude() { return standardParallelLatitude; }
    public GeoDatum getGeoDatum() { return geoDatum; }
}
