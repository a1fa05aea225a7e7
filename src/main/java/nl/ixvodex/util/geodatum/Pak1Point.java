/*
 * Maps longitude and latitude linearly onto x and y around a fixed reference point, with a
 * separate metres-per-degree factor on each axis. calculateLatLong applies the exact algebraic
 * inverse.
 */
package nl.ixvodex.util.geodatum;

public class Pak1Point extends EditableGeoPoint {

    double xWGS84 = 72;
    double yWGS84 = 29.25479829;

    double xPak = 3131988.94883;
    double yPak = 562185.832258;

    double xFac = 97088.53127845;
    double yFac = 110703.58479897;

    public Pak1Point() {
    }

    public Pak1Point(double x, double y, double height) {
        setXYZ(x, y, height);
    }

    @Override
    protected void calculateXY() {
        // Example: longitude 72 and latitude 29.25479829 give exactly x = xPak and y = yPak.
        x = xPak + xFac * (longitude - xWGS84);
        y = yPak + yFac * (latitude - yWGS84);
    }

    @Override
    protected void calculateLatLong() {
        // Dividing by the factors exactly reverses calculateXY.
        longitude = xWGS84 + 1 / xFac * (x - xPak);
        latitude = yWGS84 + 1 / yFac * (y - yPak);
    }

    public static GeoPointFactory getFactory() {
        return Pak1Point::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.PAK1;
    }
}
