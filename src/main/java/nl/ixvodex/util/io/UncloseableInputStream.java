package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Wrapper around {@link InputStream} that ignores {@link InputStream#close()}
 */
public class UncloseableInputStream extends InputStreamWrapper {

    /**
     * Use this when the wrapped stream must stay open, for example when passing it to code that
     * closes what it receives.
     */
    public UncloseableInputStream(final InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public void close() throws IOException {
        // do nothing
    }
}
