/*
 * Reads a PI map stack XML document and feeds every grid it references into a time series content
 * handler. The public parse opens a PiMapStacksReader. For each map stack, the private parse fills
 * one shared header with its location, parameter and time step, then hands the list of times to a
 * per-format reader. ESRI ASCII and PCRaster files are opened one per time, and a USGS BIL file is
 * opened once for all times. Grid files are looked up through the virtual input dir, so
 * setVirtualInputDir must be called before parse.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.File;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

/**
 * Reads map stacks from an xml file.
 */
public class PiMapStackParser implements XmlParser<TimeSeriesContentHandler>, VirtualInputDirConsumer {
	private static final Logger log = Logger.getLogger(PiMapStackParser.class);

	/**
	 * Single header reused for every map stack; its ensemble member index is reset to -1 for each
	 * stack and advanced by the wrapping handler.
	 */
	private DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();

	private VirtualInputDir virtualInputDir = null;
	private PiMapStacksReader mapStackReader = null;
	private LockableContentHandler contentHandler = null;
	private String virtualFileName = null;

	public void parse(final XMLStreamReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
		this.virtualFileName = virtualFileName;

		mapStackReader = new PiMapStacksReader(reader, virtualFileName, contentHandler.getDefaultTimeZone(), contentHandler.getDefaultGeoDatum());
		try {
			parse(contentHandler);
		} finally {
			// Closing in finally releases the map stack reader even when a grid file fails to
			// parse.
			mapStackReader.close();
		}
	}

	private void parse(final TimeSeriesContentHandler contentHandler) throws Exception {
		GeoDatum mapStackGeoDatum = mapStackReader.getGeoDatum();
		// A geo datum given in the map stack document wins; the caller's default is only the
		// fallback, and the wrapper below reports the result as its default.
		final GeoDatum geoDatum = mapStackGeoDatum != null ? mapStackGeoDatum : contentHandler.getDefaultGeoDatum();

		// every new header gets the next ensemble member index
		this.contentHandler = new LockableContentHandler(contentHandler) {
			@Override
			public void setNewTimeSeriesHeader(final TimeSeriesHeader header) {
				// The passed header is ignored and the shared header is forwarded instead, with
				// its member index raised by one, so the first header after a reset to -1 carries
				// index 0 and each later one the next index.
				timeSeriesHeader.setEnsembleMemberIndex(timeSeriesHeader.getEnsembleMemberIndex() + 1);
				contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
			}

			public GeoDatum getDefaultGeoDatum() {
				return geoDatum;
			}
		};
		this.contentHandler.setLockedHeader(timeSeriesHeader);
		this.contentHandler.setHeaderLocked(true);

		while (mapStackReader.next()) {

			timeSeriesHeader.setLocationId(mapStackReader.getLocationId());
			timeSeriesHeader.setParameterId(mapStackReader.getParameterId());
			timeSeriesHeader.setTimeStep(mapStackReader.getTimeStep());
			timeSeriesHeader.setEnsembleMemberIndex(-1);

			// The comment goes to the caller's handler directly, not through the wrapper.
			contentHandler.setComment(mapStackReader.getComment());

			long[] times = mapStackReader.getTimes();
			switch (mapStackReader.getFormatType()) {
			case PCRGRID:
				parsePcRaster(times);
                break;
			case ASCII:
				parseAscii(times);
				break;
			case USGS:
				parseUsgs(times);
				break;
			}
		}
	}

	private void parseAscii(long[] times) throws Exception {
		String fileNamePattern = mapStackReader.getFileName();

		// Announcing the header through the wrapper moves the member index from -1 to 0 before the
		// first grid is read.
		contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
		EsriAsciiGridParser ascParser = new EsriAsciiGridParser();
		for (int i = 0; i < times.length; i++) {

			ascParser.setTime(times[i]);

			// The pattern is filled from the time index i and the total count, giving one file per
			// listed time.
			String fileName = PiMapStackUtils.replacePattern(fileNamePattern, i, times.length);
			if (!virtualInputDir.exists(fileName)) {
				log.error(fileName + " referenced in " + virtualFileName + " is missing");
				// A missing file is logged as an error but still yields an entry at its time with
				// null coverage values, so the series keeps one step per listed time.
				contentHandler.setTime(times[i]);
				contentHandler.setCoverageValues(null);
				contentHandler.applyCurrentFields();
			} else {
				LineReader ascReader = virtualInputDir.getReader(fileName);
				try {
					ascParser.parse(ascReader, fileName, contentHandler);
				} finally {
					ascReader.close();
				}
			}
		}
	}

	private void parsePcRaster(long[] times) throws Exception {
		String fileNamePattern = mapStackReader.getFileName();

		contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
		PcRasterParser pcrParser = new PcRasterParser();

        for (int i = 0; i < times.length; i++) {

			pcrParser.setTime(times[i]);

			String fileName = PiMapStackUtils.replacePattern(fileNamePattern, i, times.length);
			if (!virtualInputDir.exists(fileName)) {
				if (log.isDebugEnabled()) {
					log.debug(fileName + " is missing, assume missing value grid");
				}
				// Unlike ASCII, a missing PCRaster file is only debug-logged and treated as a grid
				// of missing values.
				contentHandler.setTime(times[i]);
				contentHandler.setCoverageValues(null);
				contentHandler.applyCurrentFields();
			} else {
				File file = new File(fileName);
				if (!file.isAbsolute()) {
					// Relative names resolve against the directory of the map stack file; if that
					// name has no parent, getParentFile gives null and the name is used as is.
					File defaultDir = new File(virtualFileName).getParentFile();
					file = new File(defaultDir, fileName);
				}
				pcrParser.parse(file, contentHandler);
			}
		}
	}

	private void parseUsgs(long[] times) throws Exception {

		// All times go to one BIL parser, which reads the single file named in the map stack and
		// may use an overruling header file; no header is announced here, so the member index
		// stays -1 until the BIL parser calls setNewTimeSeriesHeader on the wrapper.
		PiBilParser bilParser = new PiBilParser();
		bilParser.setTimes(times);
		bilParser.setVirtualInputDir(virtualInputDir);
		bilParser.setOverrulingHeaderFileName(mapStackReader.getHeaderFileName());

		BufferedInputStream inputStream = virtualInputDir.getInputStream(mapStackReader.getFileName());
		try {
			bilParser.parse(inputStream, mapStackReader.getFileName(), contentHandler);
		} finally {
			inputStream.close();
		}
	}

	public void setVirtualInputDir(VirtualInputDir virtualInputDir) {
		this.virtualInputDir = virtualInputDir;
	}
}
