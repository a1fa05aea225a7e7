/*
 * Converts between WGS 84 latitude and longitude in degrees and UTM easting and northing in
 * metres, for one zone and hemisphere fixed at construction. The static initializer turns the
 * ellipsoid constants into polynomial coefficients once. calculateXY uses the poly*b set and
 * calculateLatLong uses the polx*b set with conap. Both directions share the 500000 false easting,
 * the southern 10000000 false northing and the 0.9996 scale factor, so each one removes the
 * offsets the other adds.
 */
package nl.ixvodex.util.geodatum;

public final class UtmPoint extends EditableGeoPoint {
    private static final double RADIANS_PER_DEGREE = Math.PI / 180;
    private static final double DEGREES_PER_RADIAN = 180 / Math.PI;

    // PARAMETERS FOR WGS 84
    private static final double A = 6378137.0;
    private static final double F = 0.0033528106647474805;

    // "PRECALCULATED" VALUES
    // FOR ECCENTRICITY: WGS 84
    private static final double Eps2 = (F * (2.0 - F));
    private static final double Eps25 = 0.25 * Eps2;
    /**
     * EF is the third flattening f/(2 − f), used only by the inverse series.
     */
    private static final double EF = F / (2.0 - F);
    private static final double Con2 = 2.0 / (1.0 - Eps2);
    private static final double Con6 = 0.166666666666667;
    private static final double Con24 = 0.1666666666666668 / (1.0 - Eps2);
    private static final double Con120 = 0.00833333333333333;
    private static final double Con720 = 0.00555555555555552 / (1.0 - Eps2);

    // UTM scale factor on the central meridian
    private static final double CScale = 0.9996;

    // Precalculate polynomials
    static {
        // Runs at class load and gives each static final coefficient declared below its single
        // value; Java allows these assignments ahead of the declarations.
        double polx1a, polx2a, polx4a, polx6a, polx8a;
        double pol2b, pol3b, pol4b, pol5b;

        // The same series is used twice: times A it becomes conap, which turns a northing into the
        // angle u, and as poly1b it multiplies latitude in the forward meridian arc.
        polx1a = 1.0 - Eps2 / 4.0 - 3.0 * Math.pow(Eps2, 2) / 64.0 - 5.0 * Math.pow(Eps2, 3) / 256.0 -
                 175.0 * Math.pow(Eps2, 4) / 16384.0;
        conap = A * polx1a;

        polx2a = 3.0 * EF / 2.0 - 27.0 * Math.pow(EF, 3) / 32.0;
        polx4a = 21.0 * Math.pow(EF, 2) / 16.0 - 55.0 * Math.pow(EF, 4) / 32.0;
        polx6a = 1.5729166666666667 * Math.pow(EF, 3);
        polx8a = 1097.0 * Math.pow(EF, 4) / 512.0;

        // Rewrites the sin 2u … sin 8u terms as sin u·cos u times a polynomial in sin²u, using sin
        // 4u = sin u cos u(4 − 8 sin²u) and its like, so calculateLatLong needs a single sin and
        // cos.
        polx2b = 2.0 * polx2a + 4.0 * polx4a + 6.0 * polx6a + 8.0 * polx8a;
        polx3b = -8.0 * polx4a - 32.0 * polx6a - 80.0 * polx8a;
        polx4b = 32.0 * polx6a + 192.0 * polx8a;
        polx5b = -128.0 * polx8a;

        // Second eccentricity squared, e²/(1 − e²).
        Epps2 = (Eps2 / (1.0 - Eps2));

        pol2b = 1.0 * Eps2 + Math.pow(Eps2, 2) / 4.0 + 15.0 * Math.pow(Eps2, 3) / 128.0 -
                455.0 * Math.pow(Eps2, 4) / 4096.0;
        pol2b = 3.0 * pol2b / 8.0;

        pol3b = 1.0 * Math.pow(Eps2, 2) + 3.0 * Math.pow(Eps2, 3) / 4.0 - 77.0 * Math.pow(Eps2, 4) / 128.0;
        pol3b = 15.0 * pol3b / 256.0;

        pol4b = Math.pow(Eps2, 3) - 41.0 * Math.pow(Eps2, 4) / 32.0;
        pol4b = pol4b * 35.0 / 3072.0;

        pol5b = -315.0 * Math.pow(Eps2, 4) / 131072.0;

        poly1b = 1.0 - Eps2 / 4.0 - 3.0 * Math.pow(Eps2, 2) / 64.0 - 5.0 * Math.pow(Eps2, 3) / 256.0 -
                 175.0 * Math.pow(Eps2, 4) / 16384.0;
        // The same rewriting with alternating signs, for the forward arc A(poly1b·φ + sinφ
        // cosφ(poly2b + poly3b sin²φ + …)).
        poly2b = -2.0 * pol2b + 4.0 * pol3b - 6.0 * pol4b + 8.0 * pol5b;
        poly3b = -8.0 * pol3b + 32.0 * pol4b - 80.0 * pol5b;
        poly4b = -32.0 * pol4b + 192.0 * pol5b;
        poly5b = -128.0 * pol5b;
    }

    private static final double polx2b;
    private static final double polx3b;
    private static final double polx4b;
    private static final double polx5b;
    private static final double conap;
    private static final double Epps2;
    private static final double poly1b;
    private static final double poly2b;
    private static final double poly3b;
    private static final double poly4b;
    private static final double poly5b;

    /**
     * Only getType reads this; the formulas use the fixed WGS 84 constants.
     */
    private final GeoDatum type;
    /**
     * The central meridian is zone·6 − 183 degrees, so zone 31 gives 3° and zone 1 gives −177°.
     */
    private final int zone;
    private final boolean hemisphereNorth;

    public UtmPoint(GeoDatum type, int zone, boolean hemisphereNorth) {
        if (type == null) throw new IllegalArgumentException("type == null");
        this.type = type;
        this.zone = zone;
        this.hemisphereNorth = hemisphereNorth;
    }

    public UtmPoint(GeoDatum type, int zone, boolean hemisphereNorth, double x, double y, double height) {
        if (type == null) throw new IllegalArgumentException("type == null");
        this.type = type;
        this.zone = zone;
        this.hemisphereNorth = hemisphereNorth;
        setXYZ(x, y, height);
    }

    /**
     * Forward projection: reads the inherited latitude and longitude in degrees and writes x and y
     * in metres.
     */
    @Override
    protected void calculateXY() {
        double xlat = latitude * RADIANS_PER_DEGREE;
        double xlon = longitude * RADIANS_PER_DEGREE;
        double tx = Math.sin(xlat) / Math.cos(xlat);
        double s12 = Math.sin(xlat) * Math.sin(xlat);
        // radius of curvature, using an approximation of the square root
        double rn = A / (0.25 - Eps25 * s12 + 0.249998608869975
                         + (0.25 - Eps25 * s12) / (0.25 - Eps25 * s12 + 0.249998608869975));
        // al is the longitude offset from the central meridian, scaled by cos(lat); the series is
        // expanded in powers of it.
        double axlon0 = (zone * 6.0 - 183.0) * RADIANS_PER_DEGREE;
        double al = (xlon - axlon0) * Math.cos(xlat);

        // Meridian arc length from the equator to xlat, with the sin² polynomial evaluated in
        // nested form.
        double sm = Math.sin(xlat) * Math.cos(xlat) *
                    (poly2b + Math.sin(xlat) * Math.sin(xlat) * (poly3b + Math.sin(xlat) * Math.sin(xlat) *
                                                                          (poly4b + Math.sin(xlat) * Math.sin(xlat) *
                                                                                    poly5b)));
        sm = A * (poly1b * xlat + sm);
        double tn2 = (tx * tx);

        // cee = e'²cos²φ and tn2 = tan²φ are the usual terms of the transverse Mercator series.
        double cee = Epps2 * Math.cos(xlat) * Math.cos(xlat);
        double al2 = al * al;

        double poly1 = (1.0 - tn2 + cee);
        double poly2 = 5.0 + tn2 * (tn2 - 18.0) + cee * (14.0 - 58.0 * tn2);

        // The easting series runs to al⁵. A point on the central meridian has al = 0 and gets
        // exactly 500000.
        x = CScale * rn * al * (1.0 + al2 * (Con6 * poly1 + Con120 * al2 * poly2));
        x += 500000.0;

        poly1 = 5.0 - tn2 + cee * (9.0 + 4.0 * cee);
        poly2 = 61.0 + tn2 * (tn2 - 58.0) + cee * (270.0 - (330.0 * tn2));

        y = CScale * (sm + rn * tx * al2 * (0.5 + al2 * (0.0416666666666667 * poly1 + 0.00138888888888888 * al2 * poly2)));
        // A southern latitude gives a negative arc; adding 10000000 keeps the northing positive,
        // for example an arc of −1000 gives 9999000.
        if (!hemisphereNorth) y = y + 10000000.0;
    }

    /**
     * Inverse projection: removes the false easting and, in the south, the false northing, and
     * divides by the scale factor before the series.
     */
    @Override
    protected void calculateLatLong() {

        double x = (this.x - 500000.0) / CScale;
        double y;
        if (hemisphereNorth) y = this.y / CScale;
        else y = (this.y - 10000000) / CScale;
        double xlon0 = ((zone * 6.0 - 183.0) / DEGREES_PER_RADIAN);
        // u is the rectifying angle; the polx*b series turns it into phi1, the footpoint latitude
        // whose meridian arc equals the northing.
        double u = y / conap;
        double temp = polx2b + Math.sin(u) * Math.sin(u) * (polx3b + (Math.sin(u) * Math.sin(u)) * (polx4b + (Math.sin(u) * Math.sin(u)) * (polx5b)));
        double phi1 = u + (Math.sin(u) * Math.cos(u) * temp);
        double tp = Math.sin(phi1) / Math.cos(phi1);
        double tp2 = tp * tp;
        double sp2 = Math.sin(phi1) * Math.sin(phi1);
        double cp2 = Math.cos(phi1) * Math.cos(phi1);

        double eta2 = Epps2 * cp2;

        double top = 0.25 - sp2 * Eps2 / 4.0;

        // radius of curvature, using an approximation of the square root
        double rn = A / (0.25 - Eps25 * sp2 + 0.249998608869975
                         + (0.25 - Eps25 * sp2) / (0.25 - Eps25 * sp2 + 0.249998608869975));

        double b3 = 1.0 + tp2 + tp2 + eta2;

        double b4 = 5.0 + tp2 * (3.0 - 9.0 * eta2) + eta2 * (1.0 - 4.0 * eta2);

        double b5 = 5.0 + tp2 * (28.0 + 24.0 * tp2);
        b5 += eta2 * (6.0 + 8.0 * tp2);

        double b6 = 46.0 - 3.0 * eta2 + tp2 * (-252.0 - 90.0 * tp2);
        b6 = eta2 * (b6 + eta2 * tp2 * (225.0 * tp2 - 66.0));
        b6 += 61.0 + tp2 * (45.0 * tp2 + 90.0);

        // d1 is the easting as a fraction of the curvature radius at phi1. Series in d1 correct
        // phi1 and xlon0, and both results are then converted back to degrees.
        double d1 = x / rn;
        double d2 = d1 * d1;

        latitude = phi1 - tp * top * d2 * (Con2 + d2 * (-Con24 * b4 + d2 * Con720 * b6));
        longitude = xlon0 + d1 * (1.0 + d2 * (-Con6 * b3 + d2 * Con120 * b5)) / Math.cos(phi1);
        latitude *= DEGREES_PER_RADIAN;
        longitude *= DEGREES_PER_RADIAN;
    }

    /**
     * Checks type here, so a null fails when the factory is made and not on its first use; each
     * call of the factory gives a new point with the same settings.
     */
    public static GeoPointFactory getFactory(GeoDatum type, int zone, boolean hemisphereNorth) {
        if (type == null) throw new IllegalArgumentException("type == null");
        return () -> new UtmPoint(type, zone, hemisphereNorth);
    }

    @Override
    public GeoDatum getType() {
        return type;
    }
}
