package nl.ixvodex.util.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.IOUtils;

/**
 * Reads little-endian primitives. Nothing is buffered or read ahead: every value takes exactly its
 * own bytes from the wrapped stream, so a caller may read the wrapped stream directly in between.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

	public LittleEndianDataInputStream(final InputStream inputStream) {
		super(inputStream);
	}

	public void readFully(final byte[] b, final int off, final int len) throws IOException {
		IOUtils.readFully(in, b, off, len);
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		final int res = in.read();
		// A stream that ends inside a value throws instead of returning part of it.
		if (res < 0) throw new EOFException();
		return res;
	}

	public int readUnsignedShort() throws IOException {
		final int b0 = readUnsignedByte();
		final int b1 = readUnsignedByte();
		// The first byte is the low one: 0x34 then 0x12 give 0x1234.
		return b1 << 8 | b0;
	}

	public int readInt() throws IOException {
		final int b0 = readUnsignedByte();
		final int b1 = readUnsignedByte();
		final int b2 = readUnsignedByte();
		final int b3 = readUnsignedByte();
		// The last byte lands in the sign bit, so four 0xff bytes give -1.
		return b3 << 24 | b2 << 16 | b1 << 8 | b0;
	}

	private long readLong() throws IOException {
		// Masking keeps the sign of the low int out of the high 32 bits.
		final long low = readInt() & 0xffffffffL;
		final long high = readInt();
		return high << 32 | low;
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}
}
