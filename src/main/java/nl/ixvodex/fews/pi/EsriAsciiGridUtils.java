/*
 * Splits, reads and writes ESRI ASCII grid files whose header keys come in a fixed order (NCOLS,
 * NROWS, x and y of the lower-left cell as center or corner, CELLSIZE, optional NODATA_VALUE),
 * each followed by the values in rows from top to bottom. parseHeader turns a header into a
 * RegularGridGeometry whose first cell is the upper-left one, and writeHeader writes one back,
 * either of them using the zero-row header for a grid without values. split streams the value
 * lines, cuts them at row boundaries into parts of about a maximum size with optional repeated
 * rows, and writes each part through writeSubAsciiGrid with a geometry shifted down to the part's
 * first row.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.CharArrayUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.LineWriter;

import org.apache.log4j.Logger;

public class EsriAsciiGridUtils {
	private static final Logger log = Logger.getLogger(EsriAsciiGridUtils.class);

	private EsriAsciiGridUtils() {}

	public enum FirstCellCoordinate {CENTER, CORNER}

	/**
	 * Returns null for a header with zero columns or rows; lines starting with '/' are skipped as
	 * comments.
	 */
	public static Geometry readGeometry(final File inputFile, final GeoDatum geoDatum) throws Exception {
		try(LineReader in = new LineReader(inputFile, Charset.defaultCharset())) {
			in.setCommentLinePrefix('/');
			return parseHeader(in, geoDatum, new StringBuilder(16), true);
		}
	}

	//Returns an array of new files
	public static File[] split(final File inputFile,
							   final File outputDir,
							   final GeoDatum geoDatum,
							   final int rowOverlapCount, // rows at the end of a part that are repeated at the start of the next part
							   final long maxOutputFileSize) throws Exception {
		final List<File> res = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		final String name = FileUtils.getNameWithoutExt(inputFile);
		final Geometry geometry;
		final int cols;
		final StringBuilder missingValue = new StringBuilder(16);
		char separatorChar;
		int cellIndex;
		int fileIndex = 0;
		int firstCell = 0;
		boolean successful = false;
		try {
			try (final LineReader in = new LineReader(inputFile, Charset.defaultCharset())) {
				in.setCommentLinePrefix('/');

				geometry = parseHeader(in, geoDatum, missingValue, true);
				if (geometry == null) return new File[0]; // skip grid with no values
				cols = geometry.getCols();
				final int rows = geometry.getRows();
				final int cellCount = cols * rows;

				cellIndex = 0;
				long outputSize = 0;
				separatorChar = 0;
				char[] line = new char[100];
				for(;;) {
					final int length;
					// -2: line does not fit in the buffer, retry with a larger one
					if ((length = in.readLine(line)) == -2) {
						line = new char[line.length * 3 / 2];
						continue;
					}
					if (length == -1) break;

					// The separator is chosen once, from the first value line: a tab if that line
					// holds one, otherwise a space, and it is then used for all later lines.
					if (separatorChar == 0) {
						separatorChar = CharArrayUtils.indexOf(line, 0, length, '\t') != -1 ? '\t' : ' ';
					}

					final int elementCount = countElements(separatorChar, line, 0, length);
					if (cellIndex + elementCount > cellCount) {
						throw new IOException("More values in ascii grid file than specified in header (cols * rows) "
								+ (cellIndex + elementCount)
								+ " > "
								+ cols + " * " + rows);
					}
					outputSize += length + 2; // estimated output size: the line plus a line separator
					// A part is cut only when whole rows have been read and the estimate including
					// the current line passes the maximum; the current line is not in the written
					// part but starts the next one.
					if (cellIndex != 0 && cellIndex % cols == 0 && outputSize > maxOutputFileSize) {
						final File outputFile = new File(outputDir, name + '_' + (fileIndex++) + ".asc");
						res.add(outputFile);
						writeSubAsciiGrid(lines, geometry, missingValue.toString(), firstCell / cols, (cellIndex - firstCell) / cols, outputFile);

						// Example with cols 4, one row per line and rowOverlapCount 1: cutting at
						// cellIndex 8 writes rows 0..1, then firstCell becomes 4 and
						// lineOverlapCount 4 / 4 = 1, so row 1 is repeated at the start of the
						// next part.
						firstCell = cellIndex - rowOverlapCount * cols;
						// The number of lines to repeat assumes earlier lines hold as many values
						// as the current one.
						final int lineOverlapCount = (rowOverlapCount * cols) / elementCount;
						final List<String> newLines = new ArrayList<>();
						outputSize = copyOverlap(lines, newLines, lineOverlapCount);
						newLines.add(new String(line, 0, length));
						outputSize += length + 2;
						lines = newLines;
					}
					else {
						lines.add(new String(line, 0, length));
					}
					cellIndex += elementCount;
				}

				if (cellIndex < cellCount) {
					throw new IOException("Less values in ascii grid file than specified in header (cols * rows) "
							+ cellIndex+ " < "
							+ cols + " * " + rows);
				}
			}
			successful = true;
		}
		finally {
			if (!successful) FileUtils.ensureDeleted(res.toArray(new File[res.size()]));
		}

		// An empty line list means no value lines were read, so no final part is written.
		if (lines.isEmpty()) return res.toArray(new File[res.size()]);
		final File outputFile = new File(outputDir, name + '_' + fileIndex + ".asc");
		res.add(outputFile);
		writeSubAsciiGrid(lines, geometry, missingValue.toString(), firstCell / cols, (cellIndex - firstCell) / cols, outputFile);

		return res.toArray(new File[res.size()]);
	}

	/**
	 * Copies the last lineOverlapCount lines into the new list and returns their estimated size,
	 * two extra chars per line as in split.
	 */
	private static long copyOverlap(final List<String> oldLines, final List<String> newLines, final int lineOverlapCount) {
		long outputSize = 0;
		for(int i = oldLines.size() - lineOverlapCount, n=oldLines.size(); i<n; i++) {
			final String e = oldLines.get(i);
			newLines.add(e);
			outputSize += e.length() + 2;
		}
		return outputSize;
	}

	// counts the values in the line; with a space separator runs of spaces count as one separator
	private static int countElements(final char separatorChar, final char[] chars, final int pos, final int length) {
		int sepPos = -1;
		int res = 0;
		for (int i = pos, n = pos + length + 1; i < n; i++) {
			final char c = chars[i];
			if (c == separatorChar || i == length) {
				int start = sepPos + 1;
				int end = i - 1;
				if (separatorChar != ' ') {
					while (start < end && chars[start] == ' ') start++;
					while (end > start && chars[end] == ' ') end--;
				}
				else if (end < start) {
					sepPos = i;
					continue;
				}
				if (start != length) {
					res++;
					sepPos = i;
				}
			}
		}
		return res;
	}

	/**
	 * The header always uses cell centers; commit is reached only after the header and every line
	 * were written, and the writer is closed either way.
	 */
	private static void writeSubAsciiGrid(final List<String> lines,
										  final Geometry fullGeometry,
										  final String missingValue,
										  final int firstRow,
										  final int rows,
										  final File outputFile) throws Exception {
		final Transaction transaction = new Transaction();
		final LineWriter writer = new LineWriter(outputFile, Charset.defaultCharset(), transaction);

		try {
			writeHeader(writer, getSubGeometry(fullGeometry, firstRow, rows), FirstCellCoordinate.CENTER, missingValue);
			for (int i = 0, n = lines.size(); i < n; i++) writer.writeLine(lines.get(i));
			transaction.commit();
		}
		finally {
			writer.close();
		}
	}

	/**
	 * Keeps the columns, cell sizes and x of the full grid and moves the first cell center down by
	 * firstRow cells, e.g. y 1000, cell height 10 and firstRow 3 give y 970.
	 */
	private static Geometry getSubGeometry(final Geometry fullGeometry,
										   final int firstRow,
										   final int rows) {
		final GeoDatum geoDatum = fullGeometry.getGeoDatum();
		double x = fullGeometry.getX(0);
		double y = fullGeometry.getY(0) - firstRow * fullGeometry.getCellHeight();
		final double z = fullGeometry.getZ(0);
		final GeoPoint firstCellCenter = geoDatum.createXYZ(x, y, z);
		return RegularGridGeometry.create(geoDatum, firstCellCenter, fullGeometry.getCellWidth(), fullGeometry.getCellHeight(), rows, fullGeometry.getCols());
	}

	/**
	 * Every header line is consumed even for an empty grid, so the reader is left at the first
	 * value line; missingValue is filled as an out parameter, with "-9999" when NODATA_VALUE is
	 * absent.
	 */
	public static Geometry parseHeader(final LineReader reader,
									   final GeoDatum geoDatum,
									   final StringBuilder missingValue,
									   final boolean validateGeometry) throws Exception {
		int cols;
		int rows;
		double xllCenter;
		double xllCorner;
		double yllCenter;
		double yllCorner;
		// 0 columns and rows is the header that writeHeader writes for a missing grid
		cols = readNonNegativeInt(reader, "NCOLS");
		rows = readNonNegativeInt(reader, "NROWS");
		// Each of center and corner is optional because readString pushes a non-matching line
		// back, but at least one must be given per axis.
		xllCenter = readDouble(reader, "XLLCENTER", Double.NaN);
		xllCorner = readDouble(reader, "XLLCORNER", Double.NaN);
		if (Double.isNaN(xllCenter) && Double.isNaN(xllCorner)) throw new Exception("Expected XLLCENTER or XLLCORNER");
		yllCenter = readDouble(reader, "YLLCENTER", Double.NaN);
		yllCorner = readDouble(reader, "YLLCORNER", Double.NaN);
		if (Double.isNaN(yllCenter) && Double.isNaN(yllCorner)) throw new Exception("Expected YLLCENTER or YLLCORNER");
		final double cellSize = readDouble(reader, "CELLSIZE");
		missingValue.setLength(0);
		missingValue.append(readString(reader, "NODATA_VALUE", "-9999"));

		if (rows == 0 || cols == 0) return null;

		// Corner to center: xllcorner 100 with cellsize 10 gives xllcenter 105.
		if (Double.isNaN(xllCenter)) xllCenter = xllCorner + cellSize / 2;
		if (Double.isNaN(yllCenter)) yllCenter = yllCorner + cellSize / 2;

		// The first cell of the geometry is the upper-left one: yllcenter 5, cellsize 10 and 4
		// rows give 35.
		final double yulCenter = yllCenter + cellSize * (rows - 1);
		final GeoPoint firstCellCenter = geoDatum.createXYZ(xllCenter, yulCenter, 0);
		// The three validations run only when validateGeometry is set; each reports the reader in
		// its message.
		if (validateGeometry && geoDatum.isUsingMeters() && (firstCellCenter.getLatitude() <= -90 || firstCellCenter.getLatitude() >= 90)) {
			throw new Exception("Coordinates specified in ascii grid file are not valid for " + geoDatum + '\n'
					+ reader);
		}
		if (validateGeometry && (geoDatum == GeoDatum.WGS_1984 || geoDatum == GeoDatum.WGS_1984_RADIANS) && (firstCellCenter.getLongitude() < -181 || firstCellCenter.getLongitude() > 181)) {
			throw new Exception("Coordinates specified in ascii grid file are not valid for " + geoDatum + '\n'
					+ reader);
		}
		if (validateGeometry && !firstCellCenter.isXYAvailable()) {
			throw new Exception("Coordinates specified in ascii grid file are not valid for " + geoDatum + '\n'
					+ reader);
		}

		return RegularGridGeometry.create(geoDatum, firstCellCenter, cellSize, cellSize, rows, cols);
	}

	/**
	 * The reader is marked before the line is read so that a line whose key differs can be pushed
	 * back with reset and read again by the next key. Key and value are split at the first tab, or
	 * at the first space when there is no tab, and compared without case. At end of input the
	 * default is returned.
	 */
	public static String readString(final LineReader reader, final String name, final String defaultValue) throws Exception {
		reader.mark(200);
		final String nonTrimmedLine = reader.readLine();
		if (nonTrimmedLine == null) return defaultValue;

		final String line = nonTrimmedLine.trim();
		int pos = line.indexOf('\t'); // find key value separator
		if (pos == -1) pos = line.indexOf(' ');
		if (pos != -1 ) {
			final String key = line.substring(0, pos).trim();
			if (key.equalsIgnoreCase(name)) return line.substring(pos + 1).trim();
		}
		reader.reset();
		return defaultValue;
	}

	/**
	 * Throws when the key is absent or input has ended.
	 */
	public static String readString(final LineReader reader, final String name) throws Exception {
		final String res = readString(reader, name, null);
		if (res != null) return res;

		throw new Exception("Expected header element " + name);
	}

	/**
	 * Zero and negative values fall through to the second exception.
	 */
	public static int readPositiveInt(final LineReader reader, final String name) throws Exception {
		final String text = readString(reader, name);
		try {
			final int res = TextUtils.parseInt(text);
			if (res > 0) return res;
		}
		catch(final NumberFormatException ignore) {
			throw new Exception("Expected integer instead of " + text + "for header element " + name);
		}

		throw new Exception("Expected positive integer instead of " + text + "for header element " + name);
	}

	/**
	 * Zero is accepted because a header without values has ncols 0 and nrows 0.
	 */
	private static int readNonNegativeInt(final LineReader reader, final String name) throws Exception {
		final String text = readString(reader, name);
		try {
			final int res = TextUtils.parseInt(text);
			if (res >= 0) return res;
		}
		catch(final NumberFormatException ignore) {
			throw new Exception("Expected integer instead of " + text + " for header element " + name);
		}

		throw new Exception("Expected non-negative integer instead of " + text + " for header element " + name);
	}

	public static double readDouble(final LineReader reader, final String name) throws Exception {
		final String text = readString(reader, name);
		try {
			return TextUtils.parseDouble(text);
		}
		catch(final NumberFormatException ignore) {
			throw new Exception("Expected number instead of " + text + "for header element " + name);
		}
	}

	/**
	 * Absence gives the default, but a present value that does not parse still throws.
	 */
	public static double readDouble(final LineReader reader, final String name, final double defaultValue) throws Exception {
		final String text = readString(reader, name, null);
		if (text == null) return defaultValue;
		try {
			return TextUtils.parseDouble(text);
		}
		catch(final NumberFormatException ignore) {
			throw new Exception("Expected number instead of " + text + "for header element " + name);
		}
	}

	/**
	 * A null geometry writes the zero-column, zero-row header that parseHeader reads back as null.
	 */
	public static void writeHeader(final LineWriter writer,
								   final Geometry geometry,
								   final FirstCellCoordinate firstCellCoordinateType,
								   final String missingValue) throws Exception {
		final double cellSize;
		if (geometry == null) {
			writer.writeLine("ncols 0");
			writer.writeLine("nrows 0");
			if (firstCellCoordinateType == FirstCellCoordinate.CORNER) {
				writer.writeLine("xllcorner 0");
				writer.writeLine("yllcorner 0");
			} else {
				writer.writeLine("xllcenter 0");
				writer.writeLine("yllcenter 0");
			}
			writer.writeLine("cellsize 0.999");
			writer.writeLine("NODATA_value " + missingValue);
			return;
		}
		// Cells count as square when width and height differ by under 0.05 percent, e.g. 10 and
		// 10.004 (ratio 0.9996) give cellsize 10.002.
		if (geometry.getType().isRegularGrid() && Math.abs(1 - geometry.getCellWidth() / geometry.getCellHeight()) < 0.0005) {
			cellSize = (geometry.getCellWidth() + geometry.getCellHeight()) / 2;
		}
		else {
			// A corner cannot be derived without a square cell size, so CORNER fails here while
			// CENTER goes on with the dummy size.
			if (firstCellCoordinateType == FirstCellCoordinate.CORNER) throw new Exception("Not a grid with square cells,  type CORNER cannot be used as first cell coordinate");
			if (geometry.getType().isRegularGrid()) {
				if (log.isDebugEnabled()) log.debug("Not a grid with square cells, 0.999 used as dummy cell size. cell size=" + geometry.getCellWidth() + 'x' + geometry.getCellHeight());
			}
			else {
				log.debug("Not a grid with square cells, 0.999 used as dummy cell size");
			}
			cellSize = 0.999;
		}
		writer.writeLine("ncols " + geometry.getCols());
		writer.writeLine("nrows " + geometry.getRows());
		// The header names the lower-left cell, which is column 0 of the last row.
		final int lowerLeftCellIndex = geometry.indexOfColRow(0, geometry.getRows() - 1);
		final boolean geoReferenced = geometry.getType() != GeometryType.NON_GEO_REFERENCED_GRID_GEOMETRY;

		// A geometry without georeference gets NaN here, written as 0.
		final double x = geoReferenced ? geometry.getX(lowerLeftCellIndex) : Double.NaN;
		final double y = geoReferenced ? geometry.getY(lowerLeftCellIndex) : Double.NaN;
		if (firstCellCoordinateType == FirstCellCoordinate.CORNER) {
			// The corner lies half a cell left and below the center, e.g. center 105 with cellsize
			// 10 gives 100.
			writer.writeLine("xllcorner " + (Double.isNaN(x) ? 0 : x - cellSize * 0.5));
			writer.writeLine("yllcorner " + (Double.isNaN(y) ? 0 : y - cellSize * 0.5));
		} else {
			writer.writeLine("xllcenter " + (Double.isNaN(x) ? 0 : x));
			writer.writeLine("yllcenter " + (Double.isNaN(y) ? 0 : y));
		}
		writer.writeLine("cellsize " + cellSize);
		writer.writeLine("NODATA_value " + missingValue);
	}
}
