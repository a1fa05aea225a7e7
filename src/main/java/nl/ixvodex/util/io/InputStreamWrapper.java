package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that hands every call on to the stream it wraps. Subclasses override what they
 * change and reach the wrapped stream through {@link #inputStream}.
 */
public class InputStreamWrapper extends InputStream {
	protected final InputStream inputStream;

	public InputStreamWrapper(final InputStream inputStream) {
		// Checked here so a null stream fails at construction, not at the first read.
		if (inputStream == null) throw new IllegalArgumentException("inputStream == null");
		this.inputStream = inputStream;
	}

	@Override
	public int read() throws IOException {
		return inputStream.read();
	}

	@Override
	public int read(final byte[] b) throws IOException {
		return inputStream.read(b);
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return inputStream.read(b, off, len);
	}

	/**
	 * Handing skip on lets the wrapped stream use its own skip instead of reading and discarding
	 * bytes.
	 */
	@Override
	public long skip(final long n) throws IOException {
		return inputStream.skip(n);
	}

	@Override
	public int available() throws IOException {
		return inputStream.available();
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	@Override
	public void mark(final int readLimit) {
		inputStream.mark(readLimit);
	}

	@Override
	public void reset() throws IOException {
		inputStream.reset();
	}

	/**
	 * Without this override InputStream would report false even when the wrapped stream supports
	 * marks.
	 */
	@Override
	public boolean markSupported() {
		return inputStream.markSupported();
	}
}
