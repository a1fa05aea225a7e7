package nl.ixvodex.util.geodatum;

/**
 * Supplies editable points for callers that set coordinates themselves.
 */
public interface GeoPointFactory {

    /**
     * @return a new editable point
     */
    EditableGeoPoint create();
}
