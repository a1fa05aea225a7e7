/*
 * Creates geostationary satellite view points that all share the datum and central meridian given
 * here; each create call returns a new point.
 */
package nl.ixvodex.util.geodatum;

public class GeostationarySatelliteViewPointFactory implements GeoPointFactory {

    private final GeoDatum geoDatum;
    private final double centralMeridian;

    public GeostationarySatelliteViewPointFactory(GeoDatum geoDatum, double centralMeridian) {
        this.geoDatum = geoDatum;
        this.centralMeridian = centralMeridian;
    }

    public EditableGeoPoint create() {
        return new GeostationarySatelliteViewPoint(geoDatum, centralMeridian);
    }

    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    public double getCentralMeridian() {
        return centralMeridian;
    }
}
