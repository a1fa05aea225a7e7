/*
 * Builds points for one Lambert azimuthal equal-area datum. It creates the projection once so
 * every point from create shares it, and keeps the origin and radius it was made from.
 */
package nl.ixvodex.util.geodatum;

import ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea;

public final class LambertAzimuthalEqualAreaPointFactory implements GeoPointFactory {

    private final GeoDatum geoDatum;

    private final LambertAzimuthalEqualArea lambertAzimuthalEqualArea;
    private final Wgs1984Point origin;
    private final double equatorRadius;

    public LambertAzimuthalEqualAreaPointFactory(GeoDatum geoDatum, Wgs1984Point origin, double equatorRadius) {
        this.origin = origin;
        this.equatorRadius = equatorRadius;
        // The radius comes in metres but the projection takes kilometres, so 6371000 becomes 6371.
        // The two zeros are the false easting and northing.
        this.lambertAzimuthalEqualArea = new LambertAzimuthalEqualArea(origin.getLatitude(), origin.getLongitude(), 0, 0, equatorRadius / 1000.0);
        this.geoDatum = geoDatum;
    }

    @Override
    public EditableGeoPoint create() {
        return new LambertAzimuthalEqualAreaPoint(geoDatum, lambertAzimuthalEqualArea);
    }

    public GeoPoint getOrigin() {
        return origin;
    }

    public double getEquatorRadius() {
        return equatorRadius;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }
}
