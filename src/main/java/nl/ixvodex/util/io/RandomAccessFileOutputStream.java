/*
 * Writes to a shared RandomAccessFile at a position this stream tracks itself, holding the lock
 * around each seek-and-write so other users of the file handle cannot interleave. Single-byte
 * writes are refused, so it must be wrapped by a buffering stream. Move shifts the position used
 * by later writes.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.Lock;

import nl.ixvodex.util.ThreadUtils;

public class RandomAccessFileOutputStream extends OutputStream implements FilePointer {
	private final RandomAccessFile randomAccessFile;

	private final Lock lock;

	private long pos;

	public RandomAccessFileOutputStream(final RandomAccessFile randomAccessFile, final long pos, final Lock lock) throws IOException {
		this.randomAccessFile = randomAccessFile;
		this.lock = lock;
		this.pos = pos;
	}

	@Override
	public void write(final int b) throws IOException {
		throw new IllegalStateException("RandomAccessFileOutputStream should be wrapped by BufferOutputStream");
	}

	@Override
	public void write(final byte b[], final int off, final int len) throws IOException {
		ThreadUtils.lockInterruptibly(lock);
		try {
			randomAccessFile.seek(pos);
			randomAccessFile.write(b, off, len);
			pos += len;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long getFilePointer() throws IOException {
		return pos;
	}

	@Override
	public long move(final int n) throws IOException {
		if (pos + n < 0) throw new IllegalStateException("pos + n < 0");
		pos += n;
		// Returns the position before the move, e.g. pos 100 and n -8 set pos to 92 and return
		// 100.
		return pos - n;
	}

	@Override
	public void close() throws IOException {
	}
}
