/*
 * Reads a Geometry back from a binary input stream.
 */
package nl.ixvodex.util.coverage;

import java.io.DataInput;
import java.io.IOException;

public interface GeometryUnmarshaller {
    Geometry unmarshal(DataInput in) throws IOException;
}
