/*
 * Gauss Krueger projection for the strip centred on 3 * SY = 9 degrees. calculateXY turns the
 * inherited latitude/longitude into x and y, and calculateLatLong turns x and y back. The
 * PHI_COR/LAM_COR correction is removed before projecting and restored after inverting. The
 * arithmetic matches GK2Point except for SY. getFactory and getType tie the class to
 * GeoDatum.GAUSS_KRUEGER_MERIDIAN3.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class GK3Point extends EditableGeoPoint {
    // Gauss Krueger System
    // Meridian 3
    private static final int SY = 3;
    /**
     * RHO is degrees per radian, so lat / RHO is the latitude in radians.
     */
    private static final double RHO = 360 / (2 * PI);
    private static final double E2 = 0.0067192188;
    private static final double C = 6398786.849;
    /**
     * Subtracted on the way to x/y and added back on the way to latitude/longitude, so the two
     * methods stay inverse to each other.
     */
    private static final double PHI_COR = -0.001295862;
    private static final double LAM_COR = -0.0009385319;

    protected void calculateXY() {
        double lat = latitude - PHI_COR;
        double lon = longitude - LAM_COR;
        double bf = lat / RHO;
        // Latitude series whose sum is the base value of y; the later terms only add to it.
        double g = 111120.61962 * lat - 15988.63853 * sin(2 * bf) +
                   16.72995 * sin(4 * bf) -
                   .02178 * sin(6 * bf) +
                   .00003 * sin(8 * bf);

        double co = cos(bf);
        //noinspection SuspiciousNameCombination
        double g2 = E2 * co * co;
        //noinspection SuspiciousNameCombination
        double g1 = C / sqrt(1 + g2);
        // tan(bf).
        double t = sin(bf) / cos(bf);
        // Offset from the 9 degree meridian, e.g. lon 10.2 gives dl 1.2.
        double dl = lon - (3 * SY); //mKa
        double fa = co * dl / RHO;
        double rm = fa * g1 + fa * fa * fa * g1 * (1 - t * t + g2) / 6 +
                    fa * fa * fa * fa * fa * g1 * (5 - 18 * t * t + t * t * t * t) / 120;
        //noinspection SuspiciousNameCombination
        y = g + fa * fa * t * g1 / 2 + fa * fa * fa * fa * t * g1 * (5 - t * t + 9 * g2) / 24;
        // With SY 3, rm 40,000 becomes x 3,540,000.
        x = rm + SY * 1e6 + 500e3; //500.000 is added in to prevent negative RW (X) values
    }

    protected void calculateLatLong() {
        // The zone is taken from the millions digit of x rather than from SY: x 3,540,000 gives
        // mKen 3 and then rm 40,000.
        int mKen = (int) (x / 1e6);
        double rm = x - mKen * 1000000 - 500e3; // On this point (x) 500.000 should be
        double bI = y / 10000855.7646;
        double bII = bI * bI;
        // Same inverse series as in GK2Point; the / 3600 gives degrees before the division by RHO.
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
        // mKen * 3 restores the central meridian, e.g. 9 degrees when mKen is 3.
        double lon = dl * RHO / co + mKen * 3;
        lat += PHI_COR;
        lon += LAM_COR;

        latitude = lat;
        longitude = lon;
    }

    public static GeoPointFactory getFactory() {
        // Constructor reference used by GeoDatum to create points of this type.
        return GK3Point::new;
    }

    public GeoDatum getType() {
        return GeoDatum.GAUSS_KRUEGER_MERIDIAN3;
    }
}
