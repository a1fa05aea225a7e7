/*
 * Reads one ESRI ASCII grid from a LineReader and hands it to a TimeSeriesContentHandler as a
 * single coverage at the configured time. EsriAsciiGridUtils.parseHeader turns the header into a
 * Geometry and the missing-value text, and the loop below fills one float per cell. Afterwards the
 * handler receives the geometry, missing value, time, values and their finest resolution, then
 * applyCurrentFields. The value and line buffers are kept between calls, and the setters for time,
 * separator and footer must run before parse.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;

import nl.ixvodex.util.CharArrayUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.CharsetProvider;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class EsriAsciiGridParser implements TextParser<TimeSeriesContentHandler>, FileFilter, CharsetProvider {
	private static final Logger log = Logger.getLogger(EsriAsciiGridParser.class);

	/**
	 * Reused by later parse calls when the cell count matches; replaced only when cols * rows
	 * differs.
	 */
	private float[] values = FloatArrayUtils.EMPTY_ARRAY;
	private char[] line = new char[10];
	private long time = 0;
	private char separatorChar = 0;
	private boolean footerLineAllowed = false;

	@Override
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
		reader.setCommentLinePrefix('/');

		Geometry geometry = null;

		StringBuilder missingValueBuffer = new StringBuilder(16);

		// Marks the start so the emptiness check can consume the first line and reset lets
		// parseHeader read from the top.
		reader.mark(200);
		if (reader.readLine() == null) {
			log.warn("Import file " + virtualFileName + " is empty, value will be set to missing");
		} else {
			reader.reset();
			boolean validateGeometry = contentHandler.getOverrulingGeometry() == null; // Skip geometry validation when an overruling geometry is specified
			geometry = EsriAsciiGridUtils.parseHeader(reader, contentHandler.getDefaultGeoDatum(), missingValueBuffer, validateGeometry);
		}

		// An empty file or a null geometry from parseHeader still reports one record, with null
		// coverage values at the configured time.
		if (geometry == null) {
			contentHandler.setTime(time);
			contentHandler.setCoverageValues(null);
			contentHandler.applyCurrentFields();
			return;
		}

		contentHandler.setGeometry(geometry);

		// if a float can be parsed use it as missing value
		String missingValueText = missingValueBuffer.toString();
		// The missing-value text need not be numeric; if parsing fails, only the textual match
		// further down turns cells into NaN.
		try {
			contentHandler.addMissingValue(TextUtils.parseFloat(missingValueText));
		}
		catch (Exception ignore) {
		}

		char[] missingValue = missingValueText.toCharArray();

		contentHandler.setTime(time);
		contentHandler.setTimeSeriesHeader(new DefaultTimeSeriesHeader()); // Reset time series header

		if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
			return;
		}

		int cols = geometry.getCols();
		int rows = geometry.getRows();
		int cellCount = cols * rows;

		if (cellCount == 0) {
			contentHandler.setCoverageValues(null);
			contentHandler.applyCurrentFields();
			return;
		}

		float[] values = this.values;
		if (values.length != cellCount) {
			values = new float[cellCount];
			this.values = values;
		}

		float minValueResolution = Float.POSITIVE_INFINITY;

		int cellIndex = 0;
		int lineLength;
		char[] line = this.line;
		char separatorChar = this.separatorChar;

		while ((lineLength = reader.readLine(line)) != -1) {
			// A result of -2 means the line did not fit, so the buffer grows by half, e.g. 10 to
			// 15 to 22 chars, and the loop reads again.
			if (lineLength == -2) { // Buffer overflow, increase buffer size by factor 1.5
				line = new char[line.length * 3 / 2];
				this.line = line;
				continue;
			}

			// Detected only from the first data line when no separator was set: tab if it contains
			// one, otherwise space. It is kept local, so the next parse detects it again.
			if (separatorChar == 0) {
				separatorChar = CharArrayUtils.indexOf(line, 0, lineLength, '\t') != -1 ? '\t' : ' ';
			}

			int prevSeparatorPos = -1;

			// With a footer allowed, the first line after all cells are filled is not parsed and
			// reading stops.
			if (footerLineAllowed && cellIndex == cellCount) {
				break;
			}

			// Runs one position past the last char so the line end acts as a final separator for
			// the last field.
			for (int sepPos = 0, argsPosBeyondLine = lineLength + 1; sepPos < argsPosBeyondLine; sepPos++) {
				final char c = line[sepPos];
				if (c != separatorChar && sepPos != lineLength)
					continue;

				int argStart = prevSeparatorPos + 1; // Start directly on the next char
				// Exclude the separator itself
				int argEnd = sepPos - 1;
				// With tabs, spaces around a field are trimmed and an empty field between two tabs
				// gives len 0, which becomes NaN. With spaces, runs of spaces yield empty fields
				// that are skipped.
				if (separatorChar != ' ') {
					while (argStart < argEnd && line[argStart] == ' ') {
						argStart++; // Remove leading space
					}
					while (argEnd > argStart && line[argEnd] == ' ') {
						argEnd--; // Remove trailing space
					}
				}
				else if (argEnd < argStart) { // argText.length == 0, Ignore empty strings
					prevSeparatorPos = sepPos;
					continue;
				}

				// A field starting at the line end, as after a trailing tab, adds no cell.
				if (argStart == lineLength) {
					break;
				}

				if (cellIndex >= cellCount) {
					throw new IOException("More values in ascii grid file than specified in header (cols * rows) " + cellIndex + " > " + cols + " * " + rows);
				}
				int len = argEnd - argStart + 1;

				float value;
				// Matched as text, so with a missing value of -9999 the field -9999 becomes NaN
				// but -9999.0 is parsed as a number.
				if (len == 0 || len == missingValue.length && line[argStart] == missingValue[0] && CharArrayUtils.equals(line, argStart, len, missingValue, 0, missingValue.length)) {
					value = Float.NaN;
				}
				else {
					value = (float)TextUtils.parseDouble(line, argStart, len, '.');

					// Keeps the finest resolution over all numeric cells; it stays positive
					// infinity when every cell is missing.
					float valueResolution = TextUtils.getValueResolution(line, argStart, len, '.');
					if (valueResolution < minValueResolution) {
						minValueResolution = valueResolution;
					}
				}
				values[cellIndex++] = value;
				prevSeparatorPos = sepPos;
			}
		}

		// Too few values fail here, and too many fail inside the loop, so the cell count must
		// equal cols * rows exactly.
		if (cellIndex < cellCount) {
			throw new IOException("Less values in ascii grid file than specified in header (cols * rows) " + cellIndex + " < " + cols + " * " + rows);
		}

		contentHandler.setValueResolution(minValueResolution);
		contentHandler.setCoverageValues(values);
		contentHandler.applyCurrentFields();
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setSeparatorChar(char separatorChar) {
		this.separatorChar = separatorChar;
	}

	public void setFooterLineAllowed(boolean footerLineAllowed) {
		this.footerLineAllowed = footerLineAllowed;
	}

	@Override
	public boolean accept(File pathname) {
		// Header files with the hdr extension, in any case, are rejected.
		return !"hdr".equalsIgnoreCase(FileUtils.getFileExt(pathname));
	}

	public Charset getCharset() {
		return IOUtils.ASCII_CHARSET;
	}
}
