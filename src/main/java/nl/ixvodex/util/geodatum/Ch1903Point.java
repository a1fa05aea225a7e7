/*
 * Point in CH1903 coordinates that converts between plane x/y values and latitude/longitude in
 * degrees, using polynomials around fixed reference values. calculateLatLong and calculateXY each
 * fill the fields of the other representation from scaled offsets to those references. getFactory
 * and getType tie the class to GeoDatum.CH1903.
 */
package nl.ixvodex.util.geodatum;

public class Ch1903Point extends EditableGeoPoint {

    // CONSTANTS
    public static final double
            // reference latitude and longitude in arc seconds
            LAT_ARC_SECONDS = 169028.66, LONG_ARC_SECONDS = 26782.5,
            // x (easting) and y (northing) coefficients
            Y1 = 600072.37, Y2 = 211455.93, Y3 = 10938.51, Y4 = 0.36, Y5 = 44.54,
            X1 = 200147.07, X2 = 308807.95, X3 = 3745.25, X4 = 76.63, X5 = 194.56, X6 = 119.79,
            // northing and easting
            Y_EASTING = 600000.0, X_NORTHING = 200000.0,
            // longitude
            LONG1 = 2.6779094, LONG2 = 4.728982, LONG3 = 0.791484, LONG4 = 0.1306, LONG5 = 0.0436,
            // latitude
            LAT1 = 16.9023892, LAT2 = 3.238272, LAT3 = 0.270978, LAT4 = 0.002528, LAT5 = 0.0447, LAT6 = 0.014;

    @Override
    protected void calculateLatLong() {
        // x is treated as easting and y as northing, which is why the Y_ and X_ constants appear
        // crossed; both become offsets from the origin scaled down by one million.
        double x1 = (x - Y_EASTING) / 1000000.0;
        double x2 = (y - X_NORTHING) / 1000000.0;

        // longitude
        double long1 = LONG1 +
                LONG2 * x1 +
                LONG3 * x1 * x2 +
                LONG4 * x1 * Math.pow(x2, 2.0) -
                LONG5 * Math.pow(x1, 3.0);

        // latitude
        double lat1 = LAT1 +
                LAT2 * x2 -
                LAT3 * Math.pow(x1, 2.0) -
                LAT4 * Math.pow(x2, 2.0) -
                LAT5 * Math.pow(x1, 2.0) * x2 -
                LAT6 * Math.pow(x2, 3.0);

        // convert to arcs seconds and then degrees
        longitude = long1 * 100.0 / 36.0;
        latitude = lat1 * 100.0 / 36.0;
    }

    @Override
    protected void calculateXY() {
        // convert back to arcs seconds
        double long1Seconds = longitude * 3600.0;
        double latSeconds = latitude * 3600.0;

        // These are offsets from the reference longitude and latitude in units of 10000 arc
        // seconds. At the reference point both are zero, so x = Y1 and y = X1.
        double long1Accent = (long1Seconds - LONG_ARC_SECONDS) / 10000.0;
        double latAccent = (latSeconds - LAT_ARC_SECONDS) / 10000.0;

        // easting
        x = Y1 +
                Y2 * long1Accent -
                Y3 * long1Accent * latAccent -
                Y4 * long1Accent * Math.pow(latAccent, 2.0) -
                Y5 * Math.pow(long1Accent, 3.0);

        // northing
        y = X1 +
                X2 * latAccent +
                X3 * Math.pow(long1Accent, 2.0) +
                X4 * Math.pow(latAccent, 2.0) -
                X5 * Math.pow(long1Accent, 2.0) * latAccent +
                X6 * Math.pow(latAccent, 3.0);
    }

    public static GeoPointFactory getFactory() {
        // A constructor reference that serves as the GeoPointFactory for this datum.
        return Ch1903Point::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.CH1903;
    }
}
