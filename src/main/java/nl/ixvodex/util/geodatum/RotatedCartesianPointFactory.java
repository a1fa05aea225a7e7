/*
 * Holds the rotation parameters and returns a new RotatedCartesianPoint on each create. Each point
 * builds its own inner point from unrotatedGeoDatum.
 */
package nl.ixvodex.util.geodatum;

/**
 * RotatedCartesianPointFactory creates instances of {@link RotatedCartesianPoint}
 */
public class RotatedCartesianPointFactory implements GeoPointFactory {
    final GeoDatum type;
    final GeoDatum unrotatedGeoDatum;
    final GeoPoint rotationPoint;
    /**
     * Degrees; the point converts this to radians and adds it to the polar angle when going from
     * latitude/longitude to x/y.
     */
    final double counterClockwiseAngle;

    public RotatedCartesianPointFactory(final GeoDatum type, final GeoDatum unrotatedGeoDatum, final GeoPoint rotationPoint, final double counterClockwiseAngle) {
        this.type = type;
        this.unrotatedGeoDatum = unrotatedGeoDatum;
        this.rotationPoint = rotationPoint;
        this.counterClockwiseAngle = counterClockwiseAngle;
    }

    public GeoDatum getUnrotatedGeoDatum() { return unrotatedGeoDatum;}

    @Override public EditableGeoPoint create() { return new RotatedCartesianPoint(type, unrotatedGeoDatum, rotationPoint, counterClockwiseAngle); }
}
