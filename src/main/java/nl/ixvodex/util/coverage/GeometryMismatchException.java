/*
 * Exception for a value array whose length does not match its geometry. The message compares
 * against the mask size when the geometry has a mask, and against the full geometry size
 * otherwise.
 */
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.Floats;

public class GeometryMismatchException extends IllegalArgumentException {
    private final Geometry geometry;
    private final Floats values;

    public GeometryMismatchException(Geometry geometry, Floats values) {
        this.geometry = geometry;
        this.values = values;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Floats getValues() {
        return values;
    }

    @Override
    public String getMessage() {
        // A null mask means every cell is valid, so the expected count is the geometry size;
        // otherwise only masked cells carry values.
        return geometry.getMask() == null ?
                "values.size != geometry.size() (" + values.size() + "!=" + geometry.size() + ')' :
                "values.size() != mask.size() (" + values.size() + "!=" + geometry.getMask().size() + ')';
    }
}
