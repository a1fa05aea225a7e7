/*
 * Presents another datum's grid rotated about a fixed point: this point's x/y equal the inner
 * point's x/y turned by the given angle around origin's x/y, with radius kept. Both directions
 * delegate the projection work to an inner point of the unrotated datum. calculateXY adds the
 * angle and calculateLatLong subtracts it, so the two directions are inverses. Latitude and
 * longitude pass through unchanged.
 */
package nl.ixvodex.util.geodatum;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

/**
 * RotatedCartesianPoint enables decoration of an existing {@link EditableGeoPoint} as a rotated one. The decorator rotates x y coordinates of the
 * {@link EditableGeoPoint}
 */
public class RotatedCartesianPoint extends EditableGeoPoint {
    private final GeoDatum type;
    private final double rotationX;
    private final double rotationY;
    private final double rotationRad;
    /**
     * Each instance owns its inner point and reuses it on every conversion.
     */
    private final EditableGeoPoint geoPoint;

    public RotatedCartesianPoint(final GeoDatum type, final GeoDatum unrotatedGeoDatum, final GeoPoint origin, final double rotation) {
        this.type = type;
        // Only origin's x and y are used; they are compared directly with the inner point's x and
        // y.
        this.rotationX = origin.getX();
        this.rotationY = origin.getY();
        this.rotationRad = toRadians(rotation);

        geoPoint = unrotatedGeoDatum.createEditablePoint();
    }

    @Override protected void calculateLatLong() {
        final double dx = this.x - rotationX;
        final double dy = this.y - rotationY;
        // Turns back by the rotation angle. Example: rotation 90, origin (0, 0), point (0, 10)
        // gives angle pi/2 - pi/2 = 0 and radius 10, so the unrotated point is (10, 0).
        final double angle = atan2(dy, dx) - rotationRad;
        final double modules = hypot(dx, dy);

        final double x = rotationX + modules * cos(angle);
        final double y = rotationY + modules * sin(angle);
        geoPoint.setXYZ(x, y, this.z);
        latitude = geoPoint.getLatitude();
        longitude = geoPoint.getLongitude();
    }

    @Override protected void calculateXY() {
        // Setting latitude/longitude on the inner point makes it produce its own unrotated x and
        // y, which are then rotated forward.
        geoPoint.setLatLongZ(latitude, longitude, z);
        final double dx = geoPoint.getX() - rotationX;
        final double dy = geoPoint.getY() - rotationY;
        final double angleRad = atan2(dy, dx) + rotationRad;
        final double modules = hypot(dx, dy);

        x = rotationX + modules * cos(angleRad);
        y = rotationY + modules * sin(angleRad);
    }

    @Override public GeoDatum getType() { return type; }
}
