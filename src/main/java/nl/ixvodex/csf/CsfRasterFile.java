package nl.ixvodex.csf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A PCRaster raster file in the CSF (cross system format), read and written in pure Java. The file
 * starts with a 64-byte main header, then the raster header, and from byte 256 the cells row by
 * row from the north-west corner. Opened for reading, any cell representation is read as REAL8;
 * created, the cells are written as REAL4. A missing value has all bits 1 for REAL4 and REAL8,
 * the largest value for unsigned and the smallest value for signed integer cells.
 * Not thread-safe.
 */
public class CsfRasterFile {
	private static final String SIGNATURE = "RUU CROSS SYSTEM MAP FORMAT";
	private static final int RASTER_HEADER_ADDRESS = 64;
	private static final int DATA_ADDRESS = 256;
	private static final int MODE_READ = 1;
	private static final int VERSION = 2;
	private static final int MAP_TYPE_RASTER = 1;
	private static final int BYTE_ORDER_OK = 1;
	/**
	 * The value 1 as it reads when the file was written big-endian, with bytes 00 00 00 01.
	 */
	private static final int BYTE_ORDER_SWAPPED = 0x01000000;

	private static final int CR_UINT1 = 0x00;
	private static final int CR_INT1 = 0x04;
	private static final int CR_UINT2 = 0x11;
	private static final int CR_INT2 = 0x15;
	private static final int CR_UINT4 = 0x22;
	private static final int CR_INT4 = 0x26;
	private static final int CR_REAL4 = 0x5A;
	private static final int CR_REAL8 = 0xDB;

	/**
	 * All 64 bits set gives a NaN, so == never matches a missing value; test with Double.isNaN or
	 * on the raw bits.
	 */
	private static final double MV_REAL8 = Double.longBitsToDouble(-1L);

	private final RandomAccessFile file;
	private final boolean writing;
	private final ByteOrder byteOrder;
	private final int projection;
	private final int valueScale;
	private final int cellRepr;
	private final int nrRows;
	private final int nrCols;
	private final double xUL;
	private final double yUL;
	private final double cellSize;
	private final double angle;

	// cell representation the caller reads in, see useAs
	private int appCellRepr;
	private float minValue = Float.NaN;
	private float maxValue = Float.NaN;
	private boolean closed = false;

	/**
	 * Opens an existing file; only mode 1 (read) is supported.
	 */
	public CsfRasterFile(final File file, final int mode) throws IOException {
		// The mode check comes before the file is opened, so a wrong mode leaves no open handle.
		if (mode != MODE_READ) throw new IllegalArgumentException("Only mode 1 (read) is supported, not " + mode);
		this.file = new RandomAccessFile(file, "r");
		writing = false;
		try {
			// Both headers are read in one go into a buffer of the full 256 bytes.
			final byte[] bytes = new byte[DATA_ADDRESS];
			// Checked before readFully so that a short file fails with this message, not with a
			// bare EOFException.
			if (this.file.length() < DATA_ADDRESS) throw new IOException("Not a CSF file, shorter than its headers: " + file);
			this.file.readFully(bytes);
			if (!new String(bytes, 0, SIGNATURE.length(), StandardCharsets.US_ASCII).equals(SIGNATURE)) throw new IOException("Not a CSF file, signature missing: " + file);

			// The byte order field reads 1 in the order the file was written in.
			final int order = ByteBuffer.wrap(bytes, 46, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			// The field is always decoded little-endian. The value that comes out tells the order
			// of every later field: 1 means little-endian, 0x01000000 big-endian.
			if (order == BYTE_ORDER_OK) {
				byteOrder = ByteOrder.LITTLE_ENDIAN;
			} else if (order == BYTE_ORDER_SWAPPED) {
				byteOrder = ByteOrder.BIG_ENDIAN;
			} else {
				throw new IOException("Invalid CSF byte order " + order + ": " + file);
			}
			final ByteBuffer header = ByteBuffer.wrap(bytes).order(byteOrder);
			// The map type can only be checked once the byte order is known.
			if ((header.getShort(44) & 0xFFFF) != MAP_TYPE_RASTER) throw new IOException("CSF file is no raster: " + file);
			projection = header.getShort(38) & 0xFFFF;
			valueScale = header.getShort(RASTER_HEADER_ADDRESS) & 0xFFFF;
			cellRepr = header.getShort(RASTER_HEADER_ADDRESS + 2) & 0xFFFF;
			// Called only for its IOException on an unknown cell representation. The size check
			// below depends on it.
			getCellBytes(cellRepr);
			xUL = header.getDouble(84);
			yUL = header.getDouble(92);
			nrRows = header.getInt(100);
			nrCols = header.getInt(104);
			cellSize = header.getDouble(108);
			angle = header.getDouble(124);
			// Negative sizes are rejected before they take part in the size product.
			if (nrRows < 0 || nrCols < 0) throw new IOException("Invalid CSF raster size " + nrRows + 'x' + nrCols + ": " + file);
			// The long product avoids int overflow: 50000 x 50000 REAL8 cells is 2e10 bytes.
			if (this.file.length() < DATA_ADDRESS + (long) nrRows * nrCols * getCellBytes(cellRepr)) throw new IOException("CSF file is truncated: " + file);
			appCellRepr = cellRepr;
		} catch (IOException | RuntimeException e) {
			this.file.close();
			throw e;
		}
	}

	/**
	 * Creates a new file; only cell representation 90 (REAL4) can be written. All cells are
	 * missing until set.
	 */
	public CsfRasterFile(final File file, final int nrRows, final int nrCols, final int cellRepr, final int valueScale,
						 final int projection, final double xUL, final double yUL, final double angle, final double cellSize) throws IOException {
		// The arguments are checked before the file is opened, so a rejected call leaves an
		// existing file untouched.
		if (cellRepr != CR_REAL4) throw new IllegalArgumentException("Only cell representation 90 (REAL4) can be written, not " + cellRepr);
		if (nrRows <= 0 || nrCols <= 0) throw new IllegalArgumentException("Invalid raster size " + nrRows + 'x' + nrCols);
		if (!(cellSize > 0)) throw new IllegalArgumentException("Invalid cell size " + cellSize);
		this.nrRows = nrRows;
		this.nrCols = nrCols;
		this.cellRepr = cellRepr;
		this.valueScale = valueScale;
		this.projection = projection;
		this.xUL = xUL;
		this.yUL = yUL;
		this.angle = angle;
		this.cellSize = cellSize;
		appCellRepr = cellRepr;
		byteOrder = ByteOrder.LITTLE_ENDIAN;
		writing = true;
		this.file = new RandomAccessFile(file, "rw");
		try {
			// An existing longer file is cut back to nothing before the cells are written.
			this.file.setLength(0);
			// The headers are written only by close; until then the first 256 bytes hold nothing
			// valid.
			this.file.seek(DATA_ADDRESS);
			// The buffer holds at most 64 KiB. A 100 x 100 raster needs only 40000 bytes.
			final byte[] missing = new byte[(int) Math.min((long) nrRows * nrCols * 4, 1 << 16)];
			Arrays.fill(missing, (byte) 0xFF);
			// remaining is a long because rows x cols x 4 can exceed an int. The last write takes
			// only what is left.
			for (long remaining = (long) nrRows * nrCols * 4; remaining > 0; remaining -= missing.length) {
				this.file.write(missing, 0, (int) Math.min(remaining, missing.length));
			}
		} catch (IOException | RuntimeException e) {
			this.file.close();
			throw e;
		}
	}

	/**
	 * The size in bytes of one cell. An unknown representation throws.
	 */
	private static int getCellBytes(final int cellRepr) throws IOException {
		switch (cellRepr) {
			case CR_UINT1:
			case CR_INT1:
				return 1;
			case CR_UINT2:
			case CR_INT2:
				return 2;
			case CR_UINT4:
			case CR_INT4:
			case CR_REAL4:
				return 4;
			case CR_REAL8:
				return 8;
			default:
				throw new IOException("Unknown CSF cell representation " + cellRepr);
		}
	}

	public double getCellSize() {
		return cellSize;
	}

	public int getNrRows() {
		return nrRows;
	}

	public int getNrCols() {
		return nrCols;
	}

	/**
	 * @return x of the upper-left corner of the raster (not of the first cell centre)
	 */
	public double getXUL() {
		return xUL;
	}

	/**
	 * @return y of the upper-left corner of the raster (not of the first cell centre)
	 */
	public double getYUL() {
		return yUL;
	}

	/**
	 * e.g. 224 boolean, 226 nominal, 242 ordinal, 235 scalar, 251 directional, 240 ldd
	 */
	public int getValueScale() {
		return valueScale;
	}

	/**
	 * Sets the cell representation in which getSomeCells delivers the cells; only 219 (REAL8).
	 */
	public void useAs(final int cellRepr) {
		if (cellRepr != CR_REAL8) throw new IllegalArgumentException("Cells can only be used as 219 (REAL8), not " + cellRepr);
		appCellRepr = cellRepr;
	}

	/**
	 * Reads nrCells cells from cell index offset as REAL8; missing cells get the REAL8 missing
	 * value (all bits 1, a NaN).
	 */
	public void getSomeCells(final int offset, final int nrCells, final double[] buf) throws IOException {
		if (closed) throw new IllegalStateException("closed");
		// The constructor sets appCellRepr to the file's own representation, so a REAL8 file needs
		// no useAs call but every other type does.
		if (appCellRepr != CR_REAL8) throw new IllegalStateException("useAs(219) not called for a file with cell representation " + cellRepr);
		checkRange(offset, nrCells);
		final int cellBytes = getCellBytes(cellRepr);
		// At most 8192 cells are decoded per read; the buffer is reused for every chunk. With
		// nrCells 0 the buffer is empty and the loop does not run.
		final byte[] bytes = new byte[Math.min(nrCells, 8192) * cellBytes];
		final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(byteOrder);
		// Offsets count cells, not bytes. The long arithmetic keeps large offsets from
		// overflowing.
		file.seek(DATA_ADDRESS + (long) offset * cellBytes);
		for (int pos = 0; pos < nrCells; ) {
			final int n = Math.min(nrCells - pos, bytes.length / cellBytes);
			file.readFully(bytes, 0, n * cellBytes);
			for (int i = 0; i < n; i++) {
				buf[pos + i] = toReal8(buffer, i * cellBytes);
			}
			pos += n;
		}
	}

	/**
	 * Maps the cell's own missing value to MV_REAL8. Every other value converts exactly to double,
	 * UINT4 included, through a long.
	 */
	private double toReal8(final ByteBuffer buffer, final int pos) {
		switch (cellRepr) {
			case CR_UINT1: {
				final int v = buffer.get(pos) & 0xFF;
				return v == 0xFF ? MV_REAL8 : v;
			}
			case CR_INT1: {
				final byte v = buffer.get(pos);
				return v == Byte.MIN_VALUE ? MV_REAL8 : v;
			}
			case CR_UINT2: {
				final int v = buffer.getShort(pos) & 0xFFFF;
				return v == 0xFFFF ? MV_REAL8 : v;
			}
			case CR_INT2: {
				final short v = buffer.getShort(pos);
				return v == Short.MIN_VALUE ? MV_REAL8 : v;
			}
			case CR_UINT4: {
				final long v = buffer.getInt(pos) & 0xFFFFFFFFL;
				return v == 0xFFFFFFFFL ? MV_REAL8 : v;
			}
			case CR_INT4: {
				final int v = buffer.getInt(pos);
				return v == Integer.MIN_VALUE ? MV_REAL8 : v;
			}
			case CR_REAL4: {
				final int bits = buffer.getInt(pos);
				// Only the all-ones pattern counts as missing. Any other NaN pattern is passed
				// through as a plain NaN.
				return bits == -1 ? MV_REAL8 : Float.intBitsToFloat(bits);
			}
			// Only CR_REAL8 gets here, because the constructor rejects unknown representations.
			default: {
				final long bits = buffer.getLong(pos);
				return bits == -1L ? MV_REAL8 : Double.longBitsToDouble(bits);
			}
		}
	}

	/**
	 * Writes nrCells REAL4 cells from cell index offset; NaN cells are written as the missing value
	 * (all bits 1).
	 */
	public void setSomeCells(final int offset, final int nrCells, final float[] buf) throws IOException {
		if (closed) throw new IllegalStateException("closed");
		if (!writing) throw new IllegalStateException("File is opened for reading");
		checkRange(offset, nrCells);
		final byte[] bytes = new byte[Math.min(nrCells, 8192) * 4];
		final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(byteOrder);
		file.seek(DATA_ADDRESS + (long) offset * 4);
		for (int pos = 0; pos < nrCells; ) {
			final int n = Math.min(nrCells - pos, bytes.length / 4);
			for (int i = 0; i < n; i++) {
				final float v = buf[pos + i];
				// Every NaN, whatever its bits, is written as all bits 1 and is left out of the
				// minimum and maximum.
				if (Float.isNaN(v)) {
					buffer.putInt(i * 4, -1);
					continue;
				}
				buffer.putFloat(i * 4, v);
				// Written as negations so that they are true while minValue and maxValue are still
				// NaN; the first value sets both.
				if (!(v >= minValue)) minValue = v;
				if (!(v <= maxValue)) maxValue = v;
			}
			file.write(bytes, 0, n * 4);
			pos += n;
		}
	}

	private void checkRange(final int offset, final int nrCells) {
		// The long sum keeps offset + nrCells from overflowing past the raster end.
		if (offset < 0 || nrCells < 0 || (long) offset + nrCells > (long) nrRows * nrCols)
			throw new IndexOutOfBoundsException("Cells " + offset + ".." + (offset + nrCells) + " outside raster of " + nrRows + 'x' + nrCols);
	}

	/**
	 * A created file gets its headers, with the minimum and maximum of the written cells, when
	 * closed.
	 */
	public void close() throws IOException {
		// A second close does nothing.
		if (closed) return;
		// Set before the headers are written, so a failed header write is not retried. The finally
		// block still closes the file.
		closed = true;
		try {
			if (writing) writeHeaders();
		} finally {
			file.close();
		}
	}

	private void writeHeaders() throws IOException {
		// allocate zero-fills, so every header field not put below is written as 0.
		final ByteBuffer header = ByteBuffer.allocate(DATA_ADDRESS).order(byteOrder);
		header.put(SIGNATURE.getBytes(StandardCharsets.US_ASCII));
		header.putShort(32, (short) VERSION);
		header.putInt(34, 0); // gis file id
		header.putShort(38, (short) projection);
		header.putInt(40, 0); // no attribute table
		header.putShort(44, (short) MAP_TYPE_RASTER);
		// Written as 1 in this file's little-endian order; that is the value the reader tests for.
		header.putInt(46, BYTE_ORDER_OK);
		header.putShort(RASTER_HEADER_ADDRESS, (short) valueScale);
		header.putShort(RASTER_HEADER_ADDRESS + 2, (short) cellRepr);
		// With no value written the minimum and maximum are missing values too.
		if (Float.isNaN(minValue)) {
			// Storing the int -1 as a REAL4 gives all bits 1, the REAL4 missing value.
			header.putInt(68, -1);
			header.putInt(76, -1);
		} else {
			header.putFloat(68, minValue);
			header.putFloat(76, maxValue);
		}
		header.putDouble(84, xUL);
		header.putDouble(92, yUL);
		header.putInt(100, nrRows);
		header.putInt(104, nrCols);
		header.putDouble(108, cellSize);
		// The cell size goes to both 108 and 116. The reader takes it from 108.
		header.putDouble(116, cellSize);
		header.putDouble(124, angle);
		// The headers go over the 256 bytes the constructor skipped.
		file.seek(0);
		file.write(header.array());
	}
}
