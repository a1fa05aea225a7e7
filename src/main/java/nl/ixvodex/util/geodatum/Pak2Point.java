/*
 * Converts by the same linear mapping as Pak1Point, using its own reference point and per-axis
 * factors; the inverse solves each axis back exactly.
 */
package nl.ixvodex.util.geodatum;

public class Pak2Point extends EditableGeoPoint {

    double xWGS84 = 67.49998368;
    double yWGS84 = 24.0000588;

    double xPak = 2082481.88379;
    double yPak = 709177.539780;

    double xFac = 101604.43366364;
    double yFac = 110588.91470192;

    public Pak2Point() {
    }

    public Pak2Point(double x, double y, double height) {
        setXYZ(x, y, height);
    }

    @Override
    protected void calculateXY() {
        // Example: longitude 67.49998368 and latitude 24.0000588 map exactly to xPak and yPak.
        x = xPak + xFac * (longitude - xWGS84);
        y = yPak + yFac * (latitude - yWGS84);
    }

    @Override
    protected void calculateLatLong() {
        longitude = xWGS84 + 1 / xFac * (x - xPak);
        latitude = yWGS84 + 1 / yFac * (y - yPak);
    }

    public static GeoPointFactory getFactory() {
        return Pak2Point::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.PAK2;
    }
}
