/*
 * Writes one coverage from a TimeSeriesContent as an ESRI ASCII grid: a header from
 * EsriAsciiGridUtils.writeHeader, then one line per row of space-separated values. The time series
 * and time index chosen through the setters are selected on the content before it is read. Grid
 * geometries keep their rows and columns, and other geometries become one column with a line per
 * point. The float buffer is kept between calls and is reallocated only when the geometry size
 * changes.
 */
package nl.ixvodex.fews.pi;

import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

public class EsriAsciiGridSerializer implements TextSerializer<TimeSeriesContent> {
    private EsriAsciiGridUtils.FirstCellCoordinate firstCellCoordinateType = EsriAsciiGridUtils.FirstCellCoordinate.CENTER;
    private float[] buffer = FloatArrayUtils.EMPTY_ARRAY;

    private int timeSeriesIndex = 0;
    private int contentTimeIndex = 0;

    @Override
    public void serialize(TimeSeriesContent content, LineWriter writer, String virtualFileName) throws Exception {
        String missingValue = content.getDefaultMissingValue('.');
        float missingValueFloat = content.getDefaultMissingValue();

        content.setTimeSeriesIndex(timeSeriesIndex);
        content.setContentTimeIndex(contentTimeIndex);

        Geometry geometry = content.getGeometry();
        // The header is written even without a geometry; only the value lines are skipped.
        EsriAsciiGridUtils.writeHeader(writer, geometry, firstCellCoordinateType, missingValue);

        if (geometry == null) {
            return;
        }

        int rows = geometry.getType().isGrid() ? geometry.getRows() : geometry.size(); // Non-grid geometries are written as a single column
        int cols = geometry.getType().isGrid() ? geometry.getCols() : 1;

        if (buffer.length != geometry.size()) {
            buffer = new float[geometry.size()];
        }

        content.readCoverageValues(buffer);

        // Derives one fixed number of decimals for all cells from the content's value resolution.
        int maxNumberOfDecimals = TextUtils.getMaxNumberOfDecimalsFromResolution(content.getValueResolution());

        // Reserves 15 bytes per column for each value and its separating space, and is refilled
        // from position 0 for every row.
        byte[] lineChars = new byte[15 * cols];
        int noDataTextLength = missingValue.length();

        for (int i = 0; i < rows; i++) {
            // Write cols
            int k = 0;
            for (int j = 0; j < cols; j++) {
                if (j > 0) {
                    lineChars[k++] = ' ';
                }
                // The geometry decides where a column and row sit in the buffer, so no fixed
                // row-major order is assumed.
                int cellIndex = geometry.indexOfColRow(j, i);
                float value = buffer[cellIndex];
                // Cells equal to the default missing value are written with the same missing-value
                // text the header uses.
                if (MathUtils.equals(value, missingValueFloat)) {
                    missingValue.getBytes(0, noDataTextLength, lineChars, k);
                    k += noDataTextLength;
                }
                else if (value == 0) {
                    lineChars[k++] = '0';
                }
                else {
                    // When the resolution calls for more than 8 decimals, each value gets its own
                    // decimal count. If that still exceeds 8, Float.toString is used instead of
                    // fixed-point formatting.
                    int numberOfDecimals = ((maxNumberOfDecimals > 8)) ? MathUtils.getMaxNumberOfDecimals(value) : maxNumberOfDecimals;

                    if (numberOfDecimals > 8) {
                        String valueText = Float.toString(value);
                        valueText.getBytes(0, valueText.length(), lineChars, k);
                        k += valueText.length();
                    }
                    else {
                        k = TextUtils.format(lineChars, k, value, 0, numberOfDecimals);
                    }
                }
            }
            writer.writeLine(lineChars, 0, k);
        }
    }

    public void setTimeSeriesIndex(int timeSeriesIndex) {
        this.timeSeriesIndex = timeSeriesIndex;
    }

    public void setContentTimeIndex(int contentTimeIndex) {
        this.contentTimeIndex = contentTimeIndex;
    }

    public void setFirstCellCoordinateType(EsriAsciiGridUtils.FirstCellCoordinate firstCellCoordinateType) {
        // A null type is refused at once, so serialize always has a type to pass to writeHeader.
        if (firstCellCoordinateType == null) {
            throw new IllegalArgumentException("firstCellCoordinateType == null");
        }
        this.firstCellCoordinateType = firstCellCoordinateType;
    }

}
