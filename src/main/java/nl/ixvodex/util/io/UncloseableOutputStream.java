package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Wrapper around {@link OutputStream} that ignores {@link OutputStream#close()}
 */
public class UncloseableOutputStream extends OutputStreamWrapper {

    /**
     * Lets code close its writer while the underlying output stream stays open for the owner.
     */
    public UncloseableOutputStream(final OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public void close() throws IOException {
        // do nothing
    }
}
