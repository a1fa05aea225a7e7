/*
 * Uses the same forward and inverse series as M31Point, with the zone centred on longitude
 * 16.3333333333, an x offset of 750000 and its own latitude and longitude corrections. calculateXY
 * turns latitude/longitude into x/y, and calculateLatLong reverses it by removing the same
 * offsets. getFactory returns the constructor as a GeoPointFactory.
 */
package nl.ixvodex.util.geodatum;

public class M34Point extends EditableGeoPoint {
    private final static double RHO = 180.0 / Math.PI;
    private static final double E2 = 0.0067192188;
    private static final double C = 6398786.849;
    private static final double X_OFFSET = 750000;
    private static final double Y_OFFSET = 5000000;
    private static final double LON_OFFSET = 16.3333333333;
    private static final double PHICOR = -0.0005977529;
    private static final double LAMCOR = -0.0011110091;


    @Override
    protected void calculateXY() {
        double lat = latitude;
        double lon = longitude;
        // The corrections are removed before projecting and restored after the inverse, so
        // converting there and back returns near the input.
        lat -= PHICOR;
        lon -= LAMCOR;
        double bf = lat / RHO;
        double g = 111120.61962 * lat - 15988.63853 * Math.sin(2 * bf) + 16.72995 * Math.sin(4 * bf) - 0.02178 * Math.sin(6 * bf) +
                3.e-5 * Math.sin(8 * bf);
        double co = Math.cos(bf);
        double g2 = E2 * co * co;
        double g1 = C / Math.sqrt(1 + g2);
        double t = Math.sin(bf) / Math.cos(bf);
        // Example: when the corrected longitude equals LON_OFFSET, dl and fa are 0 and x becomes
        // exactly 750000.
        double dl = lon - LON_OFFSET;
        double fa = co * dl / RHO;
        double rm = fa * g1 + fa * fa * fa * g1 * (1 - t * t + g2) / 6
                + fa * fa * fa * fa * fa * g1 * (5 - 18 * t * t + t * t * t * t) / 120;
        y = g + fa * fa * t * g1 / 2 + fa * fa * fa * fa * t * g1 * (5 - t * t + 9 * g2) / 24 - Y_OFFSET;
        x = rm + X_OFFSET;
    }

    @Override
    protected void calculateLatLong() {
        double rm = x - X_OFFSET;
        double bI = (y + Y_OFFSET) / 1.00008557646E07;
        double bII = bI * bI;
        double bf = 325632.08677 * bI * ((((((5.62025e-6 * bII - 4.36398e-5) * bII + 0.00022976983) * bII - 0.00113566119) * bII + 0.00424914906) * bII - 0.00831729565) * bII + 1);
        // The series result is in arc seconds; dividing by 3600 and then by RHO turns it into
        // radians.
        bf = bf / 3600.0 / RHO;
        double co = Math.cos(bf);
        double g2 = E2 * co * co;
        double g1 = C / Math.sqrt(1 + g2);
        double t = Math.sin(bf) / Math.cos(bf);
        double fa = rm / g1;
        double gb = bf - fa * fa * t * (1 + g2) / 2 + fa * fa * fa * fa * t * (5 + 3 * t * t + 6 * g2 - 6 * g2 * t * t) / 24;
        double dl = fa - fa * fa * fa * (1 + 2 * t * t + g2) / 6 + fa * fa * fa * fa * fa * (5 + 28 * t * t + 24 * t * t * t * t) / 120;
        double lat = gb * RHO;
        // Dividing by co, the cosine of the footpoint latitude, undoes the co * dl scaling that
        // calculateXY applied.
        double lon = dl * RHO / co + LON_OFFSET;
        lat += PHICOR;
        lon += LAMCOR;
        latitude = lat;
        longitude = lon;
    }

    public static GeoPointFactory getFactory() {
        return M34Point::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.GAUSS_KRUEGER_AUSTRIA_M34;
    }
}
