/*
 * Builds one stereographic projection when constructed and hands that same projection, together
 * with the datum, to every PolarStereographicPoint that create returns. The radii choose the
 * projection: if either radius is NaN a spherical Stereographic is used, otherwise an ellipsoidal
 * one built from both radii. The getters return the constructor arguments unchanged.
 */
package nl.ixvodex.util.geodatum;

import ucar.unidata.geoloc.Earth;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.projection.Stereographic;
import ucar.unidata.geoloc.projection.proj4.StereographicAzimuthalProjection;

/**
 * @see StereographicAzimuthalProjection
 */
public final class PolarStereographicPointFactory implements GeoPointFactory {
    private final GeoDatum geoDatum;
    private final GeoPoint origin;
    private final double trueScalingLat;
    private final double scaleAtOrigin;
    private final double equatorRadius;
    private final double poleRadius;
    private final ProjectionImpl stereographic;

    public PolarStereographicPointFactory(final GeoDatum geoDatum, final GeoPoint origin, final double trueScalingLat, final double scaleAtOrigin, final double equatorRadius, final double poleRadius) {
        this.geoDatum = geoDatum;
        this.origin = origin;
        this.trueScalingLat = trueScalingLat;
        this.scaleAtOrigin = scaleAtOrigin;
        this.equatorRadius = equatorRadius;
        this.poleRadius = poleRadius;
        // With a NaN radius, only the origin and scaleAtOrigin reach the projection, so
        // trueScalingLat has no effect in that case.
        if (Double.isNaN(equatorRadius) || Double.isNaN(poleRadius)) stereographic = new Stereographic(origin.getLatitude(), origin.getLongitude(), scaleAtOrigin);
        else {
            // The third Earth argument is passed as zero, so the shape comes from the two radii
            // alone.
            final Earth earth = new Earth(equatorRadius, poleRadius, 0d);
            // The two zeros after trueScalingLat are passed as the false easting and false
            // northing, so grid coordinates are not offset.
            stereographic = new StereographicAzimuthalProjection(origin.getLatitude(), origin.getLongitude(), scaleAtOrigin, trueScalingLat, 0d, 0d, earth);
        }
    }

    /**
     * Points from one factory share the projection object built in the constructor instead of
     * building their own.
     */
    @Override public EditableGeoPoint create() { return new PolarStereographicPoint(geoDatum, stereographic); }


    public GeoDatum getGeoDatum() { return geoDatum;}

    public GeoPoint getOrigin() { return origin;}

    public double getTrueScalingLat() { return trueScalingLat;}

    public double getScaleAtOrigin() { return scaleAtOrigin;}

    public double getEquatorRadius() { return equatorRadius;}

    public double getPoleRadius() { return poleRadius;}
}
