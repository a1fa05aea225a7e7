package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * BufferedInputStream without synchronization. The buffer is filled only with
 * {@link InputStream#read(byte[], int, int)} of the wrapped stream, so streams that refuse
 * single-byte reads (AsynchronousInputStream, RandomAccessFileInputStream) can be wrapped.
 * A null stream is accepted; reading from it throws an IOException.
 */
public class UnsyncBufferedInputStream extends InputStream {
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Set to null by close; getInIfOpen then throws.
	 */
	private InputStream in;
	private byte[] buffer;
	private int pos = 0;
	private int count = 0;
	/**
	 * -1 means no mark; markLimit is only used while a mark is set.
	 */
	private int markPos = -1;
	private int markLimit = 0;

	public UnsyncBufferedInputStream(final InputStream in) {
		this.in = in;
		buffer = new byte[DEFAULT_BUFFER_SIZE];
	}

	private InputStream getInIfOpen() throws IOException {
		if (in == null) throw new IOException("Stream closed");
		return in;
	}

	/**
	 * Reads more bytes after the buffered ones; bytes from the mark on are kept as long as the
	 * mark limit allows.
	 * @return false at end of stream
	 */
	private boolean fill() throws IOException {
		final InputStream in = getInIfOpen();
		// Without a mark the buffered bytes can go. With one they are kept until the buffer is
		// full, then shifted to the front, dropped or grown.
		if (markPos == -1) {
			pos = 0;
			count = 0;
		} else if (pos >= buffer.length) {
			if (markPos > 0) {
				final int keep = pos - markPos;
				System.arraycopy(buffer, markPos, buffer, 0, keep);
				pos = keep;
				count = keep;
				markPos = 0;
			} else if (buffer.length >= markLimit) {
				// mark limit passed, drop the mark
				markPos = -1;
				pos = 0;
				count = 0;
			} else {
				// Doubles up to markLimit, e.g. 8192 with markLimit 20000 grows to 16384, then to
				// 20000.
				final byte[] newBuffer = new byte[Math.min(Math.max(buffer.length * 2, 1), markLimit)];
				System.arraycopy(buffer, 0, newBuffer, 0, pos);
				buffer = newBuffer;
			}
		}
		for (;;) {
			// Reads at pos, after any kept bytes, up to the end of the buffer.
			final int n = in.read(buffer, pos, buffer.length - pos);
			if (n == -1) return false;
			if (n == 0) continue;
			count = pos + n;
			return true;
		}
	}

	@Override
	public int read() throws IOException {
		if (pos >= count && !fill()) return -1;
		return buffer[pos++] & 0xff;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) throw new IndexOutOfBoundsException();
		if (len == 0) return 0;
		int available = count - pos;
		if (available <= 0) {
			// large reads bypass the buffer when no mark has to be kept
			if (len >= buffer.length && markPos == -1) return getInIfOpen().read(b, off, len);
			if (!fill()) return -1;
			available = count - pos;
		}
		// Only buffered bytes are copied, so fewer than len is normal.
		final int n = Math.min(available, len);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public long skip(final long n) throws IOException {
		if (n <= 0) return 0;
		long available = count - pos;
		if (available <= 0) {
			if (markPos == -1) {
				// some streams return -1 at their end
				return Math.max(0, getInIfOpen().skip(n));
			}
			if (!fill()) return 0;
			available = count - pos;
		}
		final long res = Math.min(available, n);
		// The cast holds because res is at most available, an int difference.
		pos += (int) res;
		return res;
	}

	@Override
	public int available() throws IOException {
		final int buffered = count - pos;
		final int res = getInIfOpen().available();
		// The sum is capped at Integer.MAX_VALUE instead of overflowing.
		return buffered > Integer.MAX_VALUE - res ? Integer.MAX_VALUE : buffered + res;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(final int readLimit) {
		// No check for a closed stream here; reset does that.
		markLimit = readLimit;
		markPos = pos;
	}

	@Override
	public void reset() throws IOException {
		getInIfOpen();
		if (markPos < 0) throw new IOException("Resetting to invalid mark");
		pos = markPos;
	}

	@Override
	public void close() throws IOException {
		final InputStream in = this.in;
		if (in == null) return;
		this.in = null;
		// in is cleared first, so a second close returns at once.
		buffer = null;
		pos = 0;
		count = 0;
		markPos = -1;
		in.close();
	}
}
