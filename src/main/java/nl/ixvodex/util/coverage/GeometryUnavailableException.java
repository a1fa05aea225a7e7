package nl.ixvodex.util.coverage;

/**
 * Not all geometry is available and creation of value array is therefore requires geometry description.
 */
public class GeometryUnavailableException extends IllegalArgumentException {
    /**
     * Thrown when values are given without the geometry needed to lay them out.
     */
    public GeometryUnavailableException() {
        super("Geometry should be specified");
    }
}
