package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Reads a USGS band interleaved file (.bil) with its ESRI header file (.hdr) beside it. Every band
 * is one grid: the bands run through the times set with setTimes, then through the ensemble
 * members, so a file with 6 bands and 3 times holds 2 members. Each member starts a new time
 * series header.
 * <p>
 * Header keys: NROWS, NCOLS (required), NBANDS (1), NBITS (8), BYTEORDER I or M (M), LAYOUT BIL,
 * BSQ or BIP (BIL), PIXELTYPE FLOAT, SIGNEDINT or UNSIGNEDINT (8 bits unsigned, more bits signed),
 * SKIPBYTES, BANDROWBYTES, TOTALROWBYTES, BANDGAPBYTES, ULXMAP and ULYMAP (centre of the
 * upper-left cell), XDIM, YDIM (1), NODATA, and DECIMALPLACES (0): integers are the values times
 * 10^DECIMALPLACES. Other keys are ignored.
 */
public class PiBilParser implements BinaryParser<TimeSeriesContentHandler>, VirtualInputDirConsumer {
	/**
	 * One header object serves every member; only its ensemble member index changes between
	 * members.
	 */
	private final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
	/**
	 * A single time means every band is its own member, all at time 0.
	 */
	private long[] times = {0L};
	private VirtualInputDir virtualInputDir = VirtualInputDir.NONE;
	private String overrulingHeaderFileName = null;
	/**
	 * The same array is refilled and passed for every grid, and reallocated only when the grid
	 * size changes.
	 */
	private float[] values = FloatArrayUtils.EMPTY_ARRAY;

	@Override
	public void parse(final BufferedInputStream inputStream, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
		final String headerFileName = overrulingHeaderFileName != null ? overrulingHeaderFileName : getDefaultHeaderFileName(virtualFileName);
		final Map<String, String> keys = readHeaderFile(headerFileName);

		final int rows = getInt(keys, "NROWS", -1, headerFileName);
		final int cols = getInt(keys, "NCOLS", -1, headerFileName);
		final int bands = getInt(keys, "NBANDS", 1, headerFileName);
		final int bits = getInt(keys, "NBITS", 8, headerFileName);
		// The default pixel type depends on NBITS: 8 bits is unsigned, more bits signed.
		final String pixelType = keys.getOrDefault("PIXELTYPE", bits == 8 ? "UNSIGNEDINT" : "SIGNEDINT").toUpperCase(Locale.ROOT);
		final boolean floats = pixelType.equals("FLOAT");
		if (!floats && !pixelType.equals("SIGNEDINT") && !pixelType.equals("UNSIGNEDINT")) throw new IOException("Unknown PIXELTYPE " + pixelType + " in " + headerFileName);
		// Floats must be 32 or 64 bits, integers 8, 16 or 32; cellBytes below relies on this.
		if (floats ? bits != 32 && bits != 64 : bits != 8 && bits != 16 && bits != 32) throw new IOException("NBITS " + bits + " not supported for " + pixelType + " in " + headerFileName);
		final boolean signed = pixelType.equals("SIGNEDINT");
		final int cellBytes = bits / 8;
		final String byteOrder = keys.getOrDefault("BYTEORDER", "M").toUpperCase(Locale.ROOT);
		if (!byteOrder.equals("I") && !byteOrder.equals("M")) throw new IOException("Unknown BYTEORDER " + byteOrder + " in " + headerFileName);
		final String layout = keys.getOrDefault("LAYOUT", "BIL").toUpperCase(Locale.ROOT);
		final boolean bip = layout.equals("BIP");
		if (!bip && !layout.equals("BIL") && !layout.equals("BSQ")) throw new IOException("Unknown LAYOUT " + layout + " in " + headerFileName);
		// Widened to long so that offset arithmetic on large files does not overflow an int.
		final long skipBytes = getInt(keys, "SKIPBYTES", 0, headerFileName);
		// By default one row of one band: 100 columns of 16 bits give 200 bytes, so TOTALROWBYTES
		// for 3 bands is 600 in both BIL and BIP.
		final int bandRowBytes = getInt(keys, "BANDROWBYTES", cols * cellBytes, headerFileName);
		// a BIL row holds the row of every band, a BIP row every band of each cell
		final long totalRowBytes = getInt(keys, "TOTALROWBYTES", bip ? cols * bands * cellBytes : bandRowBytes * bands, headerFileName);
		final long bandGapBytes = getInt(keys, "BANDGAPBYTES", 0, headerFileName);
		final double xDim = getDouble(keys, "XDIM", 1, headerFileName);
		final double yDim = getDouble(keys, "YDIM", 1, headerFileName);
		final double ulx = getDouble(keys, "ULXMAP", 0, headerFileName);
		// With the default YDIM of 1, the centre of the lowest row then falls at y 0.
		final double uly = getDouble(keys, "ULYMAP", rows - 1, headerFileName);
		// NaN equals nothing, so without NODATA no cell counts as missing. NODATA -3.4028235E38
		// read as a double differs from -Float.MAX_VALUE, hence the float comparison below.
		final double noData = getDouble(keys, "NODATA", Double.NaN, headerFileName);
		final int decimalPlaces = getInt(keys, "DECIMALPLACES", 0, headerFileName);
		// DECIMALPLACES 2 gives scale 100, so a stored 1234 becomes 12.34.
		final double scale = Math.pow(10, decimalPlaces);

		// The header file is still read and checked, but with no times the data is never read.
		if (times.length == 0) return;
		// 6 bands with 3 times give 2 members; 5 bands with 2 times are rejected.
		if (bands % times.length != 0) throw new IOException(bands + " bands in " + headerFileName + " are no whole number of ensemble members of " + times.length + " times");

		final GeoDatum geoDatum = contentHandler.getDefaultGeoDatum();
		final RegularGridGeometry geometry = RegularGridGeometry.create(geoDatum, geoDatum.createXYZ(ulx, uly, 0), xDim, yDim, rows, cols);
		final byte[] bytes = inputStream.readAllBytes();
		final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(byteOrder.equals("I") ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		if (values.length != geometry.size()) values = new float[geometry.size()];

		for (int member = 0, members = bands / times.length; member < members; member++) {
			header.setEnsembleMemberIndex(member);
			contentHandler.setNewTimeSeriesHeader(header);
			for (int t = 0; t < times.length; t++) {
				// Bands run member by member: band = member * times + t.
				final int band = member * times.length + t;
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						final long pos;
						if (bip) {
							// BIP keeps all bands of one cell together. With 3 bands of 2 bytes,
							// cell 4 of band 1 lies at 4 * 3 * 2 + 1 * 2 = 26 bytes into the row.
							pos = skipBytes + row * totalRowBytes + ((long) col * bands + band) * cellBytes;
						} else if (layout.equals("BIL")) {
							pos = skipBytes + row * totalRowBytes + (long) band * bandRowBytes + (long) col * cellBytes;
						} else {
							// Each BSQ band is a block of rows * BANDROWBYTES plus BANDGAPBYTES;
							// TOTALROWBYTES plays no part.
							pos = skipBytes + band * ((long) rows * bandRowBytes + bandGapBytes) + (long) row * bandRowBytes + (long) col * cellBytes;
						}
						// Checked per cell, so grids completed earlier have already reached the
						// content handler when this throws.
						if (pos + cellBytes > bytes.length) throw new IOException(virtualFileName + " is too short for " + rows + 'x' + cols + 'x' + bands + " cells of " + bits + " bits");
						final double raw = floats ? (bits == 32 ? buffer.getFloat((int) pos) : buffer.getDouble((int) pos)) : getInteger(buffer, (int) pos, bits, signed);
						// a REAL4 no-data value is matched as float, its text gives another double
						final boolean missing = floats && bits == 32 ? (float) raw == (float) noData : raw == noData;
						// Only integers are divided by the scale; floats are taken as they are.
						values[geometry.indexOfColRow(col, row)] = missing ? Float.NaN : (float) (floats ? raw : raw / scale);
					}
				}
				contentHandler.setTime(times[t]);
				contentHandler.setGeometry(geometry);
				// For DECIMALPLACES 2 the resolution is 0.01. Floats have no fixed resolution and
				// get NaN.
				contentHandler.setValueResolution(floats ? Float.NaN : (float) (1 / scale));
				contentHandler.setCoverageValues(values);
				contentHandler.applyCurrentFields();
			}
		}
	}

	/**
	 * Unsigned values are masked into a long, so an unsigned 32-bit cell never turns negative.
	 */
	private static long getInteger(final ByteBuffer buffer, final int pos, final int bits, final boolean signed) {
		switch (bits) {
			case 8:
				return signed ? buffer.get(pos) : buffer.get(pos) & 0xFF;
			case 16:
				return signed ? buffer.getShort(pos) : buffer.getShort(pos) & 0xFFFF;
			default:
				return signed ? buffer.getInt(pos) : buffer.getInt(pos) & 0xFFFFFFFFL;
		}
	}

	/**
	 * "grids/L1.bil" gives "grids/L1.hdr".
	 */
	static String getDefaultHeaderFileName(final String bilFileName) {
		// The dot counts only after the last separator: "dir.v2/L1" gives "dir.v2/L1.hdr", not
		// "dir.hdr".
		final int dotPos = bilFileName.lastIndexOf('.');
		final int separatorPos = Math.max(bilFileName.lastIndexOf('/'), bilFileName.lastIndexOf('\\'));
		return (dotPos > separatorPos ? bilFileName.substring(0, dotPos) : bilFileName) + ".hdr";
	}

	/**
	 * Keys are upper case; the value is the rest of the line.
	 */
	private Map<String, String> readHeaderFile(final String headerFileName) throws IOException {
		final Map<String, String> res = new HashMap<>();
		try (LineReader reader = virtualInputDir.getReader(headerFileName)) {
			for (String line; (line = reader.readLine()) != null; ) {
				final String trimmed = line.trim();
				// Blank lines are skipped. A key with no value fails below.
				if (trimmed.isEmpty()) continue;
				final int pos = indexOfWhitespace(trimmed);
				if (pos == -1) throw new IOException("Key without value in " + reader);
				// For a repeated key, the last line wins.
				res.put(trimmed.substring(0, pos).toUpperCase(Locale.ROOT), trimmed.substring(pos).trim());
			}
		}
		return res;
	}

	private static int indexOfWhitespace(final String text) {
		for (int i = 0; i < text.length(); i++) {
			if (Character.isWhitespace(text.charAt(i))) return i;
		}
		return -1;
	}

	/**
	 * @param defaultValue -1 for a required key
	 */
	private static int getInt(final Map<String, String> keys, final String key, final int defaultValue, final String headerFileName) throws IOException {
		final String text = keys.get(key);
		if (text == null) {
			// Every value parsed below must be non-negative, so -1 can mark a required key without
			// clashing with a real default.
			if (defaultValue == -1) throw new IOException(key + " missing in " + headerFileName);
			return defaultValue;
		}
		try {
			final int res = TextUtils.parseInt(text);
			// A negative number falls through to the same error as text that is no number.
			if (res >= 0) return res;
		} catch (NumberFormatException ignore) {
		}
		throw new IOException("Expected a non-negative integer instead of " + text + " for " + key + " in " + headerFileName);
	}

	private static double getDouble(final Map<String, String> keys, final String key, final double defaultValue, final String headerFileName) throws IOException {
		final String text = keys.get(key);
		// A missing key gives the default; present values are not range-checked here.
		if (text == null) return defaultValue;
		try {
			return TextUtils.parseDouble(text);
		} catch (NumberFormatException e) {
			throw new IOException("Expected a number instead of " + text + " for " + key + " in " + headerFileName);
		}
	}

	/**
	 * Times of the bands of each ensemble member; without them every band is a member at time 0.
	 */
	public void setTimes(final long[] times) {
		// An empty array is accepted; parse then reads no grids.
		if (times == null) throw new IllegalArgumentException("times == null");
		this.times = times;
	}

	@Override
	public void setVirtualInputDir(final VirtualInputDir virtualInputDir) {
		this.virtualInputDir = virtualInputDir;
	}

	/**
	 * @param headerFileName null for the .hdr file beside the .bil file
	 */
	public void setOverrulingHeaderFileName(final String headerFileName) {
		this.overrulingHeaderFileName = headerFileName;
	}
}
