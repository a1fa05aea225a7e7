/*
 * Reads one coverage from a file or stream, or writes one coverage to a file, by passing it
 * through the generic time-series parse and serialize calls. Reading sets up a
 * SimpleTimeSeriesContentHandler for coverage-type series with a default geodatum, lets the parser
 * fill it, then takes the first entry of the first array, or null if nothing was parsed. Writing
 * wraps the coverage in a one-entry COVERAGE array with no header and hands it to the serializer
 * together with the missing value.
 */
package nl.ixvodex.util.timeseries;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;

public final class CoverageUtils {
  private CoverageUtils() {
  }

  /**
   * Only the first coverage of the first array is returned. Any further arrays or times that the
   * parser produced are dropped.
   */
  public static Coverage read(final File file, final Parser<TimeSeriesContentHandler> parser, final GeoDatum defaultGeoDatum) throws IOException {
    if (file == null) throw new IllegalArgumentException("file == null");
    if (parser == null) throw new IllegalArgumentException("parser == null");
    if (defaultGeoDatum == null) throw new IllegalArgumentException("defaultGeoDatum == null");

    final SimpleTimeSeriesContentHandler contentHandler = new SimpleTimeSeriesContentHandler();
    // Set before parsing, so the handler collects whatever the parser reports as coverage series
    // and falls back to the given geodatum.
    contentHandler.setTimeSeriesType(TimeSeriesArray.Type.COVERAGE);
    contentHandler.setDefaultGeoDatum(defaultGeoDatum);
    FileUtils.parse(file, parser, contentHandler);
    final TimeSeriesArrays timeSeriesArrays = contentHandler.getTimeSeriesArrays();
    // Both empty checks give null rather than an exception, so callers must handle a file that
    // holds no coverage.
    if (timeSeriesArrays.isEmpty()) return null;
    final TimeSeriesArray timeSeriesArray = timeSeriesArrays.get(0);
    if (timeSeriesArray.isEmpty()) return null;
    return timeSeriesArray.getCoverage(0);
  }

  /**
   * Works the same as the file variant, except that virtualFileName stands in for a real path when
   * the stream is handed to the parser.
   */
  public static Coverage read(final InputStream inputStream, final String virtualFileName, final Parser<TimeSeriesContentHandler> parser, final GeoDatum defaultGeoDatum) throws IOException {
    if (inputStream == null) throw new IllegalArgumentException("inputStream == null");
    if (virtualFileName == null) throw new IllegalArgumentException("virtualFileName == null");
    if (parser == null) throw new IllegalArgumentException("parser == null");
    if (defaultGeoDatum == null) throw new IllegalArgumentException("defaultGeoDatum == null");

    final SimpleTimeSeriesContentHandler contentHandler = new SimpleTimeSeriesContentHandler();
    contentHandler.setTimeSeriesType(TimeSeriesArray.Type.COVERAGE);
    contentHandler.setDefaultGeoDatum(defaultGeoDatum);
    IOUtils.parse(inputStream, virtualFileName, parser, contentHandler);
    final TimeSeriesArrays timeSeriesArrays = contentHandler.getTimeSeriesArrays();
    if (timeSeriesArrays.isEmpty()) return null;
    final TimeSeriesArray timeSeriesArray = timeSeriesArrays.get(0);
    if (timeSeriesArray.isEmpty()) return null;
    return timeSeriesArray.getCoverage(0);
  }

  /**
   * defaultMissingValue is not validated; any float, including NaN, goes to the content unchanged.
   */
  public static void write(final File file, final Coverage coverage, final Serializer<TimeSeriesContent> serializer, final float defaultMissingValue) throws IOException {
    if (file == null) throw new IllegalArgumentException("file == null");
    if (coverage == null) throw new IllegalArgumentException("coverage == null");
    if (serializer == null) throw new IllegalArgumentException("serializer == null");

    final TimeSeriesArray array = new TimeSeriesArray(TimeSeriesArray.Type.COVERAGE, TimeSeriesHeader.NONE);
    // The coverage is the only entry, stored at time 0L, so reading the written file back returns
    // it as the entry at index 0.
    array.putOriginal(0L, coverage);
    final SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(new TimeSeriesArrays(array));
    content.setDefaultMissingValue(defaultMissingValue);
    FileUtils.write(file, content, serializer);
  }

}
