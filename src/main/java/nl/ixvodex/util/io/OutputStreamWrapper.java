/*
 * Base class for output stream decorators: subclasses override only the calls they change and
 * reach the wrapped stream through outputStream, while every other call passes straight through.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that hands every call on to the stream it wraps, bulk writes included.
 */
public class OutputStreamWrapper extends OutputStream {
	protected final OutputStream outputStream;

	public OutputStreamWrapper(final OutputStream outputStream) {
		if (outputStream == null) throw new IllegalArgumentException("outputStream == null");
		this.outputStream = outputStream;
	}

	@Override
	public void write(final int b) throws IOException {
		outputStream.write(b);
	}

	@Override
	public void write(final byte[] b) throws IOException {
		outputStream.write(b);
	}

	/**
	 * Forwarded as one call, not split into single-byte writes, so the wrapped stream sees the
	 * same array, offset and length the caller gave.
	 */
	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		outputStream.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		outputStream.flush();
	}

	@Override
	public void close() throws IOException {
		outputStream.close();
	}
}
