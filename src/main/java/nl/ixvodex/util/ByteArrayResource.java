package nl.ixvodex.util;

import java.io.IOException;

/**
 * Source of a small byte array.
 */
public interface ByteArrayResource {

    /**
     * Returns the bytes of the resource, obtaining them first if needed.
     *
     * @return the byte array
     * @throws IOException when the bytes can't be obtained
     */
    byte[] getBytes() throws IOException;

    /**
     * Returns the bytes of the resource without blocking.
     *
     * @return the byte array
     */
    byte[] getBytesNonBlocking();
}
