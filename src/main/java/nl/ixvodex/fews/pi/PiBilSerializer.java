package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.BinarySerializer;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Writes the time series with the set location, parameter and time step (null matches a series
 * without one) as a USGS band interleaved by line file (.bil), big-endian, and its ESRI header
 * file (.hdr) beside it in the virtual output dir, as PiBilParser reads them. Several such series
 * are the members of an ensemble: one band per available time of the first series, then the
 * bands of the next member at the same times, in the order of the content. All grids must share
 * one regular grid geometry.
 * <p>
 * Number of bits 0 writes 32-bit floats with NODATA -3.4028235E38; 8, 16 or 32 bits write signed
 * integers of the values times 10^decimal places, with the smallest integer as NODATA and a
 * DECIMALPLACES key in the header.
 */
public class PiBilSerializer implements BinarySerializer<TimeSeriesContent>, VirtualOutputDirConsumer {
	/**
	 * Written to the header through String.valueOf, as "-3.4028235E38". PiBilParser compares that
	 * value as a float and so finds it.
	 */
	private static final float FLOAT_NO_DATA = -Float.MAX_VALUE;

	private int decimalPlaces = 0;
	private int nrOfBits = 0;
	private String parameterId = null;
	private String locationId = null;
	private TimeStep timeStep = null;
	private VirtualOutputDir virtualOutputDir = null;

	@Override
	public void serialize(final TimeSeriesContent content, final BufferedOutputStream outputStream, final String virtualFileName) throws Exception {
		if (virtualOutputDir == null) throw new IllegalStateException("setVirtualOutputDir not called");
		if (nrOfBits != 0 && nrOfBits != 8 && nrOfBits != 16 && nrOfBits != 32) throw new IllegalArgumentException("Number of bits should be 0 (float), 8, 16 or 32, not " + nrOfBits);

		// Indices of the matching series, in content order; that order sets the member order in
		// the file.
		int[] members = new int[content.getTimeSeriesCount()];
		int memberCount = 0;
		for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
			content.setTimeSeriesIndex(i);
			final TimeSeriesHeader header = content.getTimeSeriesHeader();
			// A null id or time step on this serializer matches only a series whose field is null
			// as well.
			if (TextUtils.equals(header.getLocationId(), locationId) && TextUtils.equals(header.getParameterId(), parameterId) && ObjectUtils.equals(header.getTimeStep(), timeStep)) {
				members[memberCount++] = i;
			}
		}
		if (memberCount == 0) throw new IOException("No time series for location " + locationId + ", parameter " + parameterId + " and time step " + timeStep + " to write to " + virtualFileName);
		members = IntArrayUtils.resize(members, memberCount);

		// content time indices of the available times of the first member
		content.setTimeSeriesIndex(members[0]);
		// The times come only from the first member; the other members are read at the same
		// content time indices.
		int[] timeIndices = new int[content.getContentTimeCount()];
		int timeCount = 0;
		for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
			content.setContentTimeIndex(i);
			if (content.isTimeAvailable()) timeIndices[timeCount++] = i;
		}
		timeIndices = IntArrayUtils.resize(timeIndices, timeCount);

		// Unavailable or missing grids stay null and are written as no data.
		Geometry geometry = null;
		// Band index member * timeCount + t is the order PiBilParser expects when given these
		// times through setTimes.
		final float[][] bands = new float[memberCount * timeCount][];
		for (int m = 0; m < memberCount; m++) {
			content.setTimeSeriesIndex(members[m]);
			for (int t = 0; t < timeCount; t++) {
				content.setContentTimeIndex(timeIndices[t]);
				// A time available for the first member may be missing for another; its band stays
				// null.
				if (!content.isTimeAvailable()) continue;
				final Geometry bandGeometry = content.getGeometry();
				if (bandGeometry == null) continue;
				if (geometry == null) {
					// Only the first grid's type is checked; every later grid must equal it.
					if (!bandGeometry.getType().isRegularGrid()) throw new IOException("A bil file needs a regular grid, not " + bandGeometry.getType());
					geometry = bandGeometry;
				} else if (!geometry.equals(bandGeometry)) {
					throw new IOException("All grids of a bil file should have the same geometry");
				}
				final float[] values = new float[geometry.size()];
				// Missing cells come back as NaN, which the writing loop below turns into NODATA.
				content.setMissingValue(Float.NaN);
				content.readCoverageValues(values);
				bands[m * timeCount + t] = values;
			}
		}
		// With no times at all there are no bands. A header with 0 rows and columns is then
		// written, and no data.
		if (geometry == null && bands.length > 0) throw new IOException("Grid geometry unknown, all grids of " + virtualFileName + " are missing");

		final int bits = nrOfBits == 0 ? 32 : nrOfBits;
		final double scale = Math.pow(10, decimalPlaces);
		// The smallest signed integer: -128 for 8 bits, -32768 for 16, -2147483648 for 32. Unused
		// for floats.
		final long noData = nrOfBits == 0 ? 0 : -(1L << (bits - 1));
		// The header goes to the virtual output dir, the cells to outputStream.
		writeHeaderFile(PiBilParser.getDefaultHeaderFileName(virtualFileName), geometry, bands.length, bits, noData);
		if (geometry == null) return;

		final DataOutputStream out = new DataOutputStream(outputStream);
		// BIL order: for each row, that row of every band in turn.
		for (int row = 0, rows = geometry.getRows(); row < rows; row++) {
			for (final float[] values : bands) {
				for (int col = 0, cols = geometry.getCols(); col < cols; col++) {
					final float value = values == null ? Float.NaN : values[geometry.indexOfColRow(col, row)];
					if (nrOfBits == 0) {
						out.writeFloat(Float.isNaN(value) ? FLOAT_NO_DATA : value);
						continue;
					}
					long scaled = noData;
					if (!Float.isNaN(value)) {
						scaled = Math.round(value * scale);
						// The accepted range leaves out NODATA itself. With 8 bits and 2 decimals,
						// 1.27 gives 127, but 1.28 gives 128 and is rejected.
						if (scaled <= noData || scaled > -noData - 1) throw new IOException("Value " + value + " does not fit in " + bits + " bits with " + decimalPlaces + " decimals");
					}
					if (bits == 8) {
						// writeByte and writeShort keep only the low 8 or 16 bits, which hold the
						// value after the range check.
						out.writeByte((int) scaled);
					} else if (bits == 16) {
						out.writeShort((int) scaled);
					} else {
						out.writeInt((int) scaled);
					}
				}
			}
		}
		// Flushed, not closed: the stream belongs to the caller.
		out.flush();
	}

	private void writeHeaderFile(final String headerFileName, final Geometry geometry, final int bandCount, final int bits, final long noData) throws IOException {
		final int rows = geometry == null ? 0 : geometry.getRows();
		final int cols = geometry == null ? 0 : geometry.getCols();
		try (LineWriter writer = virtualOutputDir.getWriter(headerFileName)) {
			writer.writeLine("BYTEORDER M");
			writer.writeLine("LAYOUT BIL");
			writer.writeLine("NROWS " + rows);
			writer.writeLine("NCOLS " + cols);
			writer.writeLine("NBANDS " + bandCount);
			writer.writeLine("NBITS " + bits);
			// For 100 columns of 16 bits and 3 bands, BANDROWBYTES is 200 and TOTALROWBYTES 600.
			writer.writeLine("BANDROWBYTES " + cols * bits / 8);
			writer.writeLine("TOTALROWBYTES " + cols * bits / 8 * bandCount);
			writer.writeLine("PIXELTYPE " + (nrOfBits == 0 ? "FLOAT" : "SIGNEDINT"));
			if (geometry != null) {
				final int first = geometry.indexOfColRow(0, 0);
				// Taken from cell (0, 0); PiBilParser reads ULXMAP and ULYMAP as the centre of the
				// upper-left cell.
				writer.writeLine("ULXMAP " + geometry.getX(first));
				writer.writeLine("ULYMAP " + geometry.getY(first));
				writer.writeLine("XDIM " + geometry.getCellWidth());
				writer.writeLine("YDIM " + geometry.getCellHeight());
			}
			writer.writeLine("NODATA " + (nrOfBits == 0 ? String.valueOf(FLOAT_NO_DATA) : String.valueOf(noData)));
			// Left out for 0, which is PiBilParser's default.
			if (nrOfBits != 0 && decimalPlaces != 0) writer.writeLine("DECIMALPLACES " + decimalPlaces);
		}
	}

	public void setDecimalPlaces(final int decimalPlaces) {
		if (decimalPlaces < 0) throw new IllegalArgumentException("decimalPlaces < 0");
		this.decimalPlaces = decimalPlaces;
	}

	/**
	 * @param nrOfBits 0 for 32-bit floats, 8, 16 or 32 for integers
	 */
	public void setNrOfBits(final int nrOfBits) {
		// Not checked here; serialize rejects any value other than 0, 8, 16 or 32.
		this.nrOfBits = nrOfBits;
	}

	public void setParameterId(final String parameterId) {
		this.parameterId = parameterId;
	}

	public void setLocationId(final String locationId) {
		this.locationId = locationId;
	}

	public void setTimeStep(final TimeStep timeStep) {
		this.timeStep = timeStep;
	}

	@Override
	public void setVirtualOutputDir(final VirtualOutputDir virtualOutputDir) {
		this.virtualOutputDir = virtualOutputDir;
	}
}
