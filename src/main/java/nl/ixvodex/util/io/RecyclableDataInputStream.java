/*
 * A DataInputStream whose underlying stream can be swapped through setInputStream, so one instance
 * can be reused across sources. The no-argument constructor starts on an empty array.
 */
package nl.ixvodex.util.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import nl.ixvodex.util.ByteArrayUtils;

public class RecyclableDataInputStream extends DataInputStream {
	public RecyclableDataInputStream() {
		super(new ByteArrayInputStream(ByteArrayUtils.EMPTY_ARRAY));
	}

	public RecyclableDataInputStream(final InputStream in) {
		super(in);
	}

	public void setInputStream(final InputStream inputStream) {
		this.in = inputStream;
	}
}
