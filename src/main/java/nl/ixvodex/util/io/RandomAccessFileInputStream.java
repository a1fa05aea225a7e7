/*
 * Presents a window of length bytes, starting at pos in a shared RandomAccessFile, as a bounded
 * InputStream. Each bulk read takes the lock, seeks to this stream's own position and reads, so
 * several streams can share one file handle. Skip, mark and reset only move the private position
 * and remaining count. Single-byte reads are refused, so callers must wrap it in a buffering
 * stream.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;

import nl.ixvodex.util.ThreadUtils;

public class RandomAccessFileInputStream extends InputStream {
	private final RandomAccessFile randomAccessFile;

	private final Lock lock;

	/**
	 * -1 means no mark has been set, which reset checks for.
	 */
	private long markPos = -1;

	private long pos;

	private long available;

	public RandomAccessFileInputStream(final RandomAccessFile randomAccessFile, final long pos, final long length, final Lock lock) throws
			IOException {
		this.randomAccessFile = randomAccessFile;
		this.lock = lock;
		this.pos = pos;
		available = length;
	}

	@Override
	public int read() throws IOException {
		throw new IllegalStateException("RandomAccessFileInputStream should be wrapped by BufferedInputStream");
	}

	@Override
	public int read(final byte b[], final int off, final int len) throws IOException {
		if (available == 0) return -1;
		ThreadUtils.lockInterruptibly(lock);
		try {
			randomAccessFile.seek(pos);
			// Caps the request at the bytes left in the window, e.g. len 8192 with 100 left reads
			// at most 100.
			final int res = randomAccessFile.read(b, off, (int) Math.min(len, available));
			if (res == -1) return -1;
			available -= res;
			pos += res;
			return res;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long skip(final long n) throws IOException {
		// Moves the position without touching the file and never past the window end.
		final long res = Math.min(n, available);
		available -= res;
		pos += res;
		return res;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(Integer.MAX_VALUE, available);
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(final int readLimit) {
		markPos = pos;
	}

	@Override
	public void reset() throws IOException {
		if (markPos == -1) {
			throw new IOException("Mark has not been set.");
		}
		// Gives back the bytes consumed since the mark, e.g. mark at 10 and pos 40 adds 30 to
		// available.
		available += pos - markPos;
		pos = markPos;
	}

	@Override
	public void close() throws IOException {
	}
}
