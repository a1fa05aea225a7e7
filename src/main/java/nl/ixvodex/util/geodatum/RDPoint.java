/*
 * Converts between latitude/longitude in degrees and RD grid x/y in metres by a double projection.
 * Isometric latitude on the ellipsoid is mapped conformally onto a sphere, and a stereographic
 * projection about the sphere's centre point follows. The forward direction first applies an
 * empirical correction in degrees and then projects. The inverse projects back, runs a fixed
 * four-step latitude iteration and adds the same correction back.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

/**
 * Classes and methods for predefined Datum types of the Committee for Geodetic Operations (= Rijksdriehoekstelsel).
 * This class provides the conversion routines between the RDNAP system and the
 * rectangular grid as described by the "Hulpbeschrijving voor de overgang rijksdriehoekstelsel - Lambertkegel".
 */
public class RDPoint extends EditableGeoPoint {
    /**
     * The grid coordinates of the projection centre: calculateXY adds them and calculateLatLong
     * subtracts them, so the centre itself has r = 0.
     */
    private static final double X0 = 155000;
    private static final double Y0 = 463000;
    private static final double K = 0.9999079;
    private static final double BIG_R = 6382644.571;
    private static final double M = 0.003773953832;
    private static final double N = 1.00047585668;
    /**
     * LAMBDA_0 and B0 are in radians and act as the centre longitude and centre sphere latitude in
     * both directions.
     */
    private static final double LAMBDA_0 = 0.09403203752153931;
    private static final double B0 = 0.9096847567472087;
    private static final double E = 0.08169683122;

    public RDPoint() {
    }

    public RDPoint(final double x, final double y, final double height) {
        setXYZ(x, y, height);
    }

    @Override protected void calculateXY() {
        // Local copies are corrected so the point's own latitude and longitude fields stay as the
        // caller set them.
        double latitude = this.latitude;
        double longitude = this.longitude;
        // "optelling ontbrekende terme achtereenvolgens additief en multiplicatief"
        final double dphi = latitude - 52d;
        final double dlam = longitude - 5d;

        // The correction is a linear polynomial in degree offsets from 52N 5E. At exactly (52, 5)
        // both offsets are zero, so phicor = -0.00096862 and lamcor = -0.00037902, and the
        // subtraction raises latitude by 0.00096862 and longitude by 0.00037902 degrees.
        final double phicor = (-96.862 - 11.714 * dphi - 0.125 * dlam) * 1e-5;
        final double lamcor = (0.329 * dphi - 37.902 - 14.667 * dlam) * 1e-5;
        latitude -= phicor;
        longitude -= lamcor;

        final double phi = latitude / 180 * Math.PI;
        final double lambda = longitude / 180 * Math.PI;

        // q is the isometric latitude on the ellipsoid: the spherical term qprime minus the
        // eccentricity term dq.
        final double qprime = log(tan(phi / 2 + Math.PI / 4));
        final double dq = E / 2 * log((1 + E * sin(phi)) / (1 - E * sin(phi)));
        final double q = qprime - dq;
        final double w = M + N * q;
        // w = M + N*q converted back through 2*atan(exp(w)) - pi/2 gives the latitude b on the
        // sphere, and dl is the sphere longitude relative to the centre.
        final double b = (2 * atan(exp(w))) - 0.5 * Math.PI;
        final double dl = N * (lambda - LAMBDA_0);
        final double d1 = sin((b - B0) / 2);
        final double d2 = sin(dl / 2);
        // Haversine form of the spherical distance psi from the centre; the half-angle sine and
        // cosine then give tan(psi/2), sin(psi) and cos(psi) without calling an inverse trig
        // function.
        final double s2psihalf = d1 * d1 + d2 * d2 * cos(b) * cos(B0);
        final double cpsihalf = sqrt(1 - s2psihalf);
        final double spsihalf = sqrt(s2psihalf);
        final double tpsihalf = spsihalf / cpsihalf;
        final double spsi = 2 * spsihalf * cpsihalf;
        final double cpsi = 1 - 2 * s2psihalf;
        final double sa = sin(dl) * cos(b) / spsi;
        final double ca = (sin(b) - sin(B0) * cpsi) / (cos(B0) * spsi);
        // Stereographic radius 2*K*R*tan(psi/2); sa and ca are the sine and cosine of the azimuth,
        // so x grows eastward and y northward from the centre.
        final double r = 2 * K * BIG_R * tpsihalf;

        x = r * sa + X0;
        y = r * ca + Y0;
    }

    @Override protected void calculateLatLong() {
        final double x = this.x;
        // Local copies shadow the x and y fields so the subtraction below reads clearly.
        final double y = this.y;
        double sa, ca;
        double d1 = x - X0;
        final double d2 = y - Y0;
        final double r = sqrt(d1 * d1 + d2 * d2);
        // At the centre the azimuth is undefined, so both components are set to zero. Then psi =
        // 0, b = B0, sdl = 0, and the longitude comes out as LAMBDA_0.
        if (r != 0) {
            sa = (x - X0) / r;
            ca = (y - Y0) / r;
        } else {
            sa = 0;
            ca = 0;
        }

        // Inverts r = 2*K*R*tan(psi/2): psi = 2*atan(r / (2*K*R)).
        final double psi = 2 * atan2(r, 2 * K * BIG_R);
        final double cpsi = cos(psi), spsi = sin(psi), cb, b, sdl, dl, w, q;
        d1 = ca * cos(B0) * spsi + sin(B0) * cpsi;
        cb = sqrt(1 - d1 * d1);
        b = acos(cb);
        sdl = sa * spsi / cb;
        dl = asin(sdl);
        // Undoes dl = N*(lambda - LAMBDA_0); the result is still in radians.
        longitude = dl / N + LAMBDA_0;
        w = log(tan(b / 2 + Math.PI / 4));
        // Inverts w = M + N*q to recover the isometric latitude.
        q = (w - M) / N;
        double dq;
        // Iterative method as described by "handleiding RDNAP"
        double phi = 2 * atan(exp(q)) - 0.5 * Math.PI;
        for (int i = 1; i <= 4; i++) {
            dq = E / 2 * log((1 + E * sin(phi)) / (1 - E * sin(phi)));
            // nb: first entry in loop 'phi' is already approximated
            phi = 2 * atan(exp(q + dq)) - 0.5 * Math.PI;
            latitude = phi;
        }
        // Converted to degrees here because the correction polynomial below is expressed in
        // degrees.
        longitude = longitude / (Math.PI) * 180;
        latitude = latitude / Math.PI * 180;

        // "optelling ontbrekende terme achtereenvolgens additief en multiplicatief"
        final double dphi = latitude - 52d;
        final double dlam = longitude - 5d;

        // The same terms as in calculateXY, now evaluated at the inverse-projected position and
        // added, which reverses the forward subtraction to within the terms' small variation.
        final double phicor = (-96.862 - 11.714 * dphi - 0.125 * dlam) * 1e-5;
        final double lamcor = (0.329 * dphi - 37.902 - 14.667 * dlam) * 1e-5;
        latitude += phicor;
        longitude += lamcor;
    }

    public static GeoPointFactory getFactory() {
        // Each create call yields a fresh RDPoint from the no-argument constructor.
        return RDPoint::new;
    }

    @Override public GeoDatum getType() { return GeoDatum.RIJKS_DRIEHOEKSTELSEL; }

}
