package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import nl.ixvodex.util.io.InputStreamWrapper;

/**
 * GZIPInputStream that reads every member of a concatenated gzip stream, also from a source whose
 * available() says 0 between two members (a pipe, a socket, a stream wrapper). Its own available()
 * returns 0 only at the end of the last member.
 */
public class SafeGZipInputStream extends GZIPInputStream {
	/**
	 * Size of the input buffer passed to GZIPInputStream.
	 */
	private static final int BUFFER_SIZE = 8192;

	public SafeGZipInputStream(final InputStream inputStream) throws IOException {
		super(new InputStreamWrapper(inputStream) {
			@Override
			public int available() throws IOException {
				// GZIPInputStream looks for a next member only when the source says more bytes are
				// available; at the real end the header read fails and ends the stream
				return Math.max(1, inputStream.available());
			}
		}, BUFFER_SIZE);
	}

	/**
	 * eos is GZIPInputStream's end-of-stream flag, set only after the last member.
	 */
	@Override
	public int available() throws IOException {
		final int res = super.available();
		// the inflater is finished at the end of each member, the stream only after the last
		return res == 0 && !eos ? 1 : res;
	}
}
