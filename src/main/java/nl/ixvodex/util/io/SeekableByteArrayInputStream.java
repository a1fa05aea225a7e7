/*
 * A ByteArrayInputStream that exposes and moves its read position, which stays within 0 to count,
 * the end of the valid data.
 */
package nl.ixvodex.util.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public class SeekableByteArrayInputStream extends ByteArrayInputStream implements FilePointer {
	public SeekableByteArrayInputStream(final byte[] buf) {
		super(buf);
	}

	public SeekableByteArrayInputStream(final byte[] buf, final int offset, final int length) {
		super(buf, offset, length);
	}

	@Override
	public long getFilePointer() {
		return pos;
	}

	@Override
	public long move(final int n) throws IOException {
		// Returns the old position. Moving before 0 or past count throws EOFException and leaves
		// pos unchanged.
		final int oldPos = this.pos;
		final int pos = oldPos + n;
		if (pos < 0) throw new EOFException();
		if (pos > count) throw new EOFException();
		this.pos = pos;
		return oldPos;
	}

	/**
	 * Seeks to filePointer
	 * @param filePointer file pointer within range 0..count
	 */
	public void seek(final long filePointer) {
		if (filePointer < 0) throw new IllegalArgumentException("filePointer < 0");
		if (filePointer > count) throw new IllegalArgumentException("filePointer > count");
		// The range checks above keep this cast to int exact.
		pos = (int) filePointer;
	}
}
