/*
 * Gzip output stream that takes a buffer size and sets the deflater's compression level just after
 * construction, through the inherited def field.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ExtendedGZIPOutputStream extends GZIPOutputStream {

    public ExtendedGZIPOutputStream(final OutputStream out, final int size, final int compressionLevel) throws IOException {
        super(out, size);
        def.setLevel(compressionLevel);
    }
}
