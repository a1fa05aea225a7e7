/*
 * Writes the grid of a TimeSeriesContent to a CSF raster file. The time series and time indices
 * set through the setters are applied to the content first, so they must be set before serialize
 * is called. Geometry, missing value and values are then taken from the content and written, while
 * holding the lock on CsfRasterFile.class, with the north-west corner as origin. The float buffer
 * is reused between calls and reallocated only when the grid size changes.
 */
package nl.ixvodex.fews.pi;

import java.io.File;

import nl.ixvodex.csf.CsfRasterFile;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

import org.apache.log4j.Logger;

public class PcRasterSerializer implements FileSerializer<TimeSeriesContent> {
	private static final Logger log = Logger.getLogger(PcRasterSerializer.class);

	private int timeSeriesIndex = 0;

	private int contentTimeIndex = 0;
    private float[] buffer = FloatArrayUtils.EMPTY_ARRAY;

    @Override
	public void serialize(final TimeSeriesContent content,
						  final File file) throws Exception {
		content.setTimeSeriesIndex(timeSeriesIndex);
		content.setContentTimeIndex(contentTimeIndex);

		final Geometry geometry = content.getGeometry();
		// There is no grid size or origin to write without a geometry, so this fails early.
		if (geometry == null) throw new Exception("Grid geometry unknown, all grids are missing and there is no geometry is grids.xml defined");
		final double cellSize;
		// Unlike EsriAsciiGridUtils.writeHeader, width and height must be exactly equal here; any
		// other geometry gets the dummy cell size 0.999.
		if (!geometry.getType().isRegularGrid() || geometry.getCellWidth() != geometry.getCellHeight()) {
			log.debug("Not a grid with square cells, 0.999 used as dummy cell size");
			cellSize = 0.999;
		}
		else cellSize = geometry.getCellWidth();

		if (buffer.length != geometry.size()) buffer = new float[geometry.size()];

        final double x = geometry.getNorthWest().getX();
        final double y = geometry.getNorthWest().getY();

        // The missing value is set before reading so that missing cells arrive in the buffer with
        // this float bit pattern.
        content.setMissingValue(Float.intBitsToFloat(-1));
		content.readCoverageValues(buffer);

		synchronized(CsfRasterFile.class) {
			// IMPORTANT: do not forget to close the file again
			final CsfRasterFile csfRasterFile = new CsfRasterFile(file, geometry.getRows(), geometry.getCols(), 90,
					235, 1, x, y, 0, cellSize);
			try {
				csfRasterFile.setSomeCells(0, geometry.size(), buffer);
			}
			finally {
				csfRasterFile.close();
			}
		}
	}

    public void setTimeSeriesIndex(final int index) {
        timeSeriesIndex = index;
    }

	public void setContentTimeIndex(final int index) {
		contentTimeIndex = index;
	}
}
