/*
 * Converts between geographic latitude/longitude and projected x/y for one transverse projection
 * zone centred on LON_OFFSET. calculateXY runs a forward series and calculateLatLong runs its
 * inverse, and both read and write the fields inherited from EditableGeoPoint. Every offset or
 * correction applied in one method is undone in the other, so a round trip lands close to the
 * starting point. getFactory returns the no-argument constructor as a GeoPointFactory.
 */
package nl.ixvodex.util.geodatum;

public class M31Point extends EditableGeoPoint {
    /**
     * Degrees per radian, so dividing a value in degrees by it gives radians.
     */
    private final static double RHO = 180.0 / Math.PI;
    private static final double E2 = 0.0067192188;
    private static final double C = 6398786.849;
    private static final double X_OFFSET = 450000;
    private static final double Y_OFFSET = 5000000;
    private static final double LON_OFFSET = 13.3333333333;
    private static final double PHICOR = -0.0005893;
    private static final double LAMCOR = -0.0006171;


    @Override
    protected void calculateXY() {
        // The corrections are subtracted before projecting and added back at the end of
        // calculateLatLong, which keeps the two methods inverse to each other.
        double lat = latitude - PHICOR;
        double lon = longitude - LAMCOR;
        double bf = lat / RHO;
        double g = 111120.61962 * lat - 15988.63853 * Math.sin(2 * bf) + 16.72995 * Math.sin(4 * bf) - 0.02178 * Math.sin(6 * bf) +
                3.e-5 * Math.sin(8 * bf);
        double co = Math.cos(bf);
        double g2 = E2 * co * co;
        double g1 = C / Math.sqrt(1 + g2);
        // This is tan(bf). It grows without bound as the latitude nears a pole, where cos(bf)
        // reaches 0.
        double t = Math.sin(bf) / Math.cos(bf);
        // Example: a longitude of LON_OFFSET + LAMCOR gives dl = 0, so fa and rm are 0 and x is
        // exactly X_OFFSET, 450000.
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
        // The polynomial yields the footpoint latitude in arc seconds; dividing by 3600 gives
        // degrees, and dividing by RHO gives radians.
        bf = bf / 3600.0 / RHO;
        // co, g2, g1 and t are taken at the footpoint latitude bf, not at the final latitude gb,
        // and co also divides the longitude below.
        double co = Math.cos(bf);
        double g2 = E2 * co * co;
        double g1 = C / Math.sqrt(1 + g2);
        double t = Math.sin(bf) / Math.cos(bf);
        double fa = rm / g1;
        double gb = bf - fa * fa * t * (1 + g2) / 2 + fa * fa * fa * fa * t * (5 + 3 * t * t + 6 * g2 - 6 * g2 * t * t) / 24;
        double dl = fa - fa * fa * fa * (1 + 2 * t * t + g2) / 6 + fa * fa * fa * fa * fa * (5 + 28 * t * t + 24 * t * t * t * t) / 120;
        double lat = gb * RHO;
        double lon = dl * RHO / co + LON_OFFSET;
        lat += PHICOR;
        lon += LAMCOR;
        latitude = lat;
        longitude = lon;
    }

    public static GeoPointFactory getFactory() {
        return M31Point::new;
    }

    @Override
    public GeoDatum getType() {
        return GeoDatum.GAUSS_KRUEGER_AUSTRIA_M31;
    }
}
