/*
 * Builds one TransverseMercator from the origin's latitude, longitude and scale, and gives it with
 * the datum to every TransverseMercatorPoint that create returns. All points from a factory
 * therefore share that projection. The getters return the stored inputs.
 */
package nl.ixvodex.util.geodatum;

import ucar.unidata.geoloc.projection.TransverseMercator;

public final class TransverseMercatorPointFactory implements GeoPointFactory {
    private final GeoDatum geoDatum;
    private final TransverseMercator transverseMercator;
    private final Wgs1984Point origin;
    private final double scale;

    public TransverseMercatorPointFactory(GeoDatum geoDatum, final Wgs1984Point origin, final double scale) {
        this.origin = origin;
        this.scale = scale;
        // Built once per factory; points never construct their own projection.
        transverseMercator = new TransverseMercator(origin.getLatitude(), origin.getLongitude(), scale);
        this.geoDatum = geoDatum;
    }

    @Override public EditableGeoPoint create() { return new TransverseMercatorPoint(geoDatum, transverseMercator); }

    public GeoPoint getOrigin() { return origin;}

    public double getScale() { return scale;}

    public GeoDatum getGeoDatum() { return geoDatum;}
}
