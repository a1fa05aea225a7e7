/*
 * Marks point factories that can write their parameters to a DataOutput.
 */
package nl.ixvodex.util.geodatum;

import java.io.DataOutput;
import java.io.IOException;

public interface ParameterizedGeoPointFactory extends GeoPointFactory {

    void marshall(final DataOutput output) throws IOException;
}
