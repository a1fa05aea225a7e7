/*
 * Parses binary input from a buffered stream, given a file name and a header.
 */
package nl.ixvodex.util.io;

import java.io.BufferedInputStream;

public interface BinaryParser<H> extends Parser<H> {
    void parse(final BufferedInputStream bufferedInputStream, final String filename, final H header) throws Exception;
}
