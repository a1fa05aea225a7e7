/*
 * Converts between latitude/longitude in degrees and Gauss Krueger x/y for the strip centred on
 * the meridian 3 * SY = 6 degrees. calculateXY reads the inherited latitude and longitude and
 * writes x and y. calculateLatLong does the reverse. The two methods apply the PHI_COR/LAM_COR
 * shift in opposite directions, so a round trip cancels it. getFactory and getType bind the class
 * to GeoDatum.GAUSS_KRUEGER_MERIDIAN2.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class GK2Point extends EditableGeoPoint {
    // Gauss Krueger System
    // Meridian 2
    private static final int SY = 2;
    /**
     * Degrees per radian (about 57.29578); dividing a degree value by RHO yields radians,
     * multiplying converts back.
     */
    private static final double RHO = 360 / (2 * PI);
    private static final double E2 = 0.0067192188;
    private static final double C = 6398786.849;
    /**
     * Both shifts are subtracted before the forward projection and added back after the inverse
     * one.
     */
    private static final double PHI_COR = -0.001295862;
    private static final double LAM_COR = -0.0009385319;

    protected void calculateXY() {
        double lat = latitude - PHI_COR;
        double lon = longitude - LAM_COR;
        double bf = lat / RHO;
        // g is a series in the shifted latitude (linear term plus sines of 2, 4, 6 and 8 times bf)
        // that forms the base of y.
        double g = 111120.61962 * lat - 15988.63853 * sin(2 * bf) +
                   16.72995 * sin(4 * bf) -
                   .02178 * sin(6 * bf) +
                   .00003 * sin(8 * bf);

        double co = cos(bf);
        //noinspection SuspiciousNameCombination
        double g2 = E2 * co * co;
        //noinspection SuspiciousNameCombination
        double g1 = C / sqrt(1 + g2);
        // t is tan(bf), reused in every higher-order term below.
        double t = sin(bf) / cos(bf);
        // Degrees east of the 6 degree central meridian, e.g. lon 7.5 gives dl 1.5 and lon 4.0
        // gives -2.0.
        double dl = lon - (3 * SY);
        double fa = co * dl / RHO;
        double rm = fa * g1 + fa * fa * fa * g1 * (1 - t * t + g2) / 6 +
                    fa * fa * fa * fa * fa * g1 * (5 - 18 * t * t + t * t * t * t) / 120;
        //noinspection SuspiciousNameCombination
        y = g + fa * fa * t * g1 / 2 + fa * fa * fa * fa * t * g1 * (5 - t * t + 9 * g2) / 24;
        // The false easting puts the strip number in the millions digit, e.g. rm 12,345 gives x
        // 2,512,345 and rm -20,000 gives 2,480,000.
        x = rm + SY * 1e6 + 500e3;
    }

    protected void calculateLatLong() {
        // The strip is read back from x, not from SY, e.g. x 2,512,345 gives mKen 2 and rm 12,345.
        int mKen = (int) (x / 1e6);
        double rm = x - mKen * 1000000 - 500e3;
        double bI = y / 10000855.7646;
        double bII = bI * bI;

        // Series in the scaled northing bI; dividing by 3600 yields degrees, which the next step
        // turns into radians.
        double bf = (325632.08677 * bI * ((((((5.62025e-6 * bII - 4.36398e-5) * bII + .00022976983) * bII - .00113566119) * bII +
                        .00424914906) * bII - .00831729565) * bII + 1)) / 3600;
        bf = bf / RHO;

        double co = cos(bf);
        //noinspection SuspiciousNameCombination
        double g2 = E2 * co * co;
        //noinspection SuspiciousNameCombination
        double g1 = C / sqrt(1 + g2);
        double t = sin(bf) / cos(bf);
        double fa = rm / g1;
        double gb = bf -
                    fa * fa * t * (1 + g2) / 2 +
                    fa * fa * fa * fa * t * (5 + 3 * t * t + 6 * g2 - 6 * g2 * t * t) / 24;
        double dl = fa -
                    fa * fa * fa * (1 + 2 * t * t + g2) / 6 +
                    fa * fa * fa * fa * fa * (5 + 28 * t * t + 24 * t * t * t * t) / 120;

        double lat = gb * RHO;
        // dl is converted to degrees, widened by 1/cos of the latitude and offset by mKen * 3,
        // e.g. mKen 2 adds 6 degrees.
        double lon = dl * RHO / co + mKen * 3;
        lat += PHI_COR;
        lon += LAM_COR;

        latitude = lat;
        longitude = lon;
    }

    public static GeoPointFactory getFactory() {
        return GK2Point::new;
    }

    public GeoDatum getType() {
        return GeoDatum.GAUSS_KRUEGER_MERIDIAN2;
    }
}
