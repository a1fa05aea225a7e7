/*
 * Writes contents to a buffered stream, given a file name.
 */
package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;

public interface BinarySerializer<C> extends Serializer<C> {
    void serialize(final C contents, final BufferedOutputStream bout, final String filename) throws Exception;
}
