/*
 * Builds points for one Lambert conformal conic datum. It constructs the projection once, from the
 * origin and both standard parallels, so every point returned by create shares that instance. The
 * getters return the parameters the factory was built from.
 */
package nl.ixvodex.util.geodatum;

import ucar.unidata.geoloc.projection.LambertConformal;

public final class LambertConformalConicPointFactory implements GeoPointFactory {

    private final GeoDatum geoDatum;

    private final LambertConformal lambertConformal;
    private final Wgs1984Point origin;
    private final double firstStandardParallelLatitude;
    private final double secondStandardParallelLatitude;

    public LambertConformalConicPointFactory(GeoDatum geoDatum, Wgs1984Point origin, double firstStandardParallelLatitude, double secondStandardParallelLatitude) {
        this.origin = origin;
        this.firstStandardParallelLatitude = firstStandardParallelLatitude;
        this.secondStandardParallelLatitude = secondStandardParallelLatitude;
        // The origin's latitude and longitude and both parallels go to the projection unchanged.
        // Only the projected output is in kilometres, and the point class handles that conversion.
        this.lambertConformal = new LambertConformal(origin.getLatitude(), origin.getLongitude(), firstStandardParallelLatitude, secondStandardParallelLatitude);
        this.geoDatum = geoDatum;
    }

    @Override
    public EditableGeoPoint create() {
        // Each call returns a new point, but every one of them shares this single projection
        // instance.
        return new LambertConformalConicPoint(geoDatum, lambertConformal);
    }

    public GeoPoint getOrigin() {
        return origin;
    }

    public double getFirstStandardParallelLatitude() {
        return firstStandardParallelLatitude;
    }

    public double getSecondStandardParallelLatitude() {
        return secondStandardParallelLatitude;
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }
}
