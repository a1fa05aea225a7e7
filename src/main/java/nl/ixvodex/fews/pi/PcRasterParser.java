/*
 * Reads a CSF raster file into a regular grid and hands its geometry and values, as floats, to a
 * TimeSeriesContentHandler under the time given by setTime, 0 by default. The double read buffer
 * and float value array are instance fields, reallocated only when the grid size changes, so one
 * parser reuses the same value array across parse calls. All work on the raster file happens while
 * holding the lock on CsfRasterFile.class, which serializes it with other code locking that class.
 */
package nl.ixvodex.fews.pi;

import java.io.File;

import nl.ixvodex.csf.CsfRasterFile;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class PcRasterParser implements FileParser<TimeSeriesContentHandler> {
	private double[] buffer = DoubleArrayUtils.EMPTY_ARRAY;
	private float[] coverageValues = FloatArrayUtils.EMPTY_ARRAY;
	private long time = 0L;

	@Override
	public void parse(final File file,
					  final TimeSeriesContentHandler contentHandler) throws Exception {
		contentHandler.setTime(time);
		contentHandler.setTimeSeriesHeader(new DefaultTimeSeriesHeader());

		// The file is closed in the finally block even when reading fails.
		synchronized(CsfRasterFile.class) {
			// IMPORTANT: do not forget to close the file again
			final CsfRasterFile csfRasterFile = new CsfRasterFile(file, 1);
			try {
				final double cellSize = csfRasterFile.getCellSize();
				final int cols = csfRasterFile.getNrCols();
				final int rows = csfRasterFile.getNrRows();
				final double xul = csfRasterFile.getXUL();
				final double yul = csfRasterFile.getYUL();

				// The file gives the upper-left corner; the first cell center is half a cell right
				// and down, e.g. corner (0, 100) with cell size 10 gives (5, 95).
				final GeoPoint firstCellCenter = contentHandler.getDefaultGeoDatum().createXYZ(xul + cellSize/2, yul - cellSize/2, 0);
				final RegularGridGeometry geometry = RegularGridGeometry.create(contentHandler.getDefaultGeoDatum(),
						firstCellCenter, cellSize, cellSize, rows, cols);
				contentHandler.setGeometry(geometry);

				// The array passed to setCoverageValues is this same field, so its content is
				// replaced by the next parse of an equal-sized grid.
				if(buffer.length != geometry.size()) buffer = new double[geometry.size()];
				if(coverageValues.length != geometry.size()) coverageValues = new float[geometry.size()];

				csfRasterFile.useAs(219);
				csfRasterFile.getSomeCells(0, rows * cols, buffer);

				final double mv = Double.longBitsToDouble(-1);
				for(int i = 0; i < buffer.length; i++) {
					final double v = buffer[i];
					coverageValues[i] = v == mv ? Float.NaN : (float)v;
				}
				contentHandler.setValueResolution(csfScaleToValueResolution(csfRasterFile.getValueScale()));
				contentHandler.setCoverageValues(coverageValues);
				contentHandler.applyCurrentFields();
			}
			finally {
				csfRasterFile.close();
			}
		}
	}

	/**
	 * Returns 1 for the five scale codes listed and NaN for any other.
	 */
	public static float csfScaleToValueResolution(final int scale) {
		if(scale == 224) return 1;
		if(scale == 1)   return 1;
		if(scale == 242) return 1;
		if(scale == 226) return 1;
		if(scale == 240) return 1;
		return Float.NaN;
	}

	public void setTime(final long time) {
		this.time = time;
	}
}
