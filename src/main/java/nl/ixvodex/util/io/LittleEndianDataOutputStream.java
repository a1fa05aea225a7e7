package nl.ixvodex.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes little-endian primitives straight through to the wrapped stream, without a buffer, so a
 * caller may write the wrapped stream directly in between.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {

	public LittleEndianDataOutputStream(final OutputStream outputStream) {
		super(outputStream);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		// FilterOutputStream would write byte by byte
		out.write(b, off, len);
	}

	public void writeByte(final int v) throws IOException {
		out.write(v);
	}

	public void writeShort(final int v) throws IOException {
		// write(int) keeps only the low 8 bits, so 0x1234 is written as 0x34, 0x12.
		out.write(v);
		out.write(v >>> 8);
	}

	public void writeInt(final int v) throws IOException {
		// One array, so the wrapped stream gets a single write call for the four bytes.
		out.write(new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)});
	}

	public void writeDouble(final double v) throws IOException {
		// doubleToLongBits writes every NaN with the same bits.
		final long bits = Double.doubleToLongBits(v);
		final byte[] bytes = new byte[8];
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (bits >>> (i * 8));
		}
		out.write(bytes);
	}
}
