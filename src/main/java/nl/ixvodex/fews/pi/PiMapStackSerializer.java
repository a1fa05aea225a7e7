/*
 * Writes a time series content as a PI map stack XML document plus grid files for each time
 * series, in the ESRI ASCII, PCRaster or USGS BIL format chosen at construction. serialize first
 * runs validate, which rejects missing location ids, duplicate series and mixed geo datums.
 * validate also works out whether parameter and time step must appear in generated grid names.
 * serialize then visits each time series, adds its map entry through PiMapStackWriter and writes
 * its grids, skipping all but the first member of each ensemble in BIL output. The content's time
 * series and time indexes act as a shared cursor that every step moves.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.log4j.Logger;

/**
 * Writes rasters to PI map stack format.
 */
public class PiMapStackSerializer implements XmlSerializer<TimeSeriesContent>, VirtualOutputDirConsumer {
	private static final Logger log = Logger.getLogger(PiMapStackSerializer.class);

	/**
	 * Optional table from location id to grid file name; when set, it replaces generated names and
	 * makes location alone the uniqueness key.
	 */
	private Map<String, String> locationGridFileNames = null;

	/**
	 * Set by validate: each stays true while all series share the first parameter or time step,
	 * which keeps that id out of generated grid names.
	 */
	private boolean singleParameter = true;
	private boolean singleTimeStep = true;

	private VirtualOutputDir virtualOutputDir = null;
	private PiGridFileType gridFormatType = null;
	private TimeSeriesContent content = null;
	private int nrOfDecimals = 0;
	/**
	 * Decimals and bit count are used only for BIL output.
	 */
	private int nrOfBits = 0;
	private PiMapStackWriter mapStackWriter = null;
	/**
	 * Geo datum shared by all coverages, found by validate; stays null when no content time has a
	 * geometry.
	 */
	private GeoDatum geoDatum = null;
	/**
	 * Index of the series being written, passed to the ASCII and PCRaster serializers so they pick
	 * that series from the content.
	 */
	private int timeSeriesIndex = -1;
	private boolean useCornerCoordinate = false;
	/**
	 * When true, only map entries are written, each with the series period and no times, and no
	 * grid files are created.
	 */
	private boolean writeHeadersOnly = false;

	public PiMapStackSerializer(PiGridFileType gridFormatType) {
		this.gridFormatType = gridFormatType;
	}

	public void serialize(TimeSeriesContent content, XMLStreamWriter writer, final String virtualFileName) throws Exception {
		this.content = content;

		// An empty content is accepted only in headers-only mode.
		if (content.getContentTimeCount() == 0 && !writeHeadersOnly) {
			throw new Exception("At least one grid is required to write a map stack");
		}

		// Must run before any naming, since getGridName relies on the flags it sets and the writer
		// needs the datum it finds.
		validate();

		mapStackWriter = new PiMapStackWriter(writer, virtualFileName);
		mapStackWriter.setGeoDatum(geoDatum);
		mapStackWriter.setTimeZone(content.getDefaultTimeZone());
		try {
			Set<TimeSeriesHeader> ensembleHeaders;
			int n = content.getTimeSeriesCount();
			ensembleHeaders = null;
			for (int i = 0; i < n; i++) {
				timeSeriesIndex = i;
				content.setTimeSeriesIndex(i);
				TimeSeriesHeader header = content.getTimeSeriesHeader();
				// For BIL, ensemble members are keyed by a copy of their header with member index
				// 0, so only the first member of each ensemble reaches writeGridFiles and later
				// members are skipped.
				if (header.getEnsembleId() != null && gridFormatType == PiGridFileType.USGS) {
					if (ensembleHeaders == null) {
						ensembleHeaders = new HashSet<TimeSeriesHeader>();
					}
					DefaultTimeSeriesHeader ensembleHeader = new DefaultTimeSeriesHeader(header);
					ensembleHeader.setEnsembleMemberIndex(0);
					boolean successful = ensembleHeaders.add(ensembleHeader);
					if (!successful) {
						continue;
					}
				}
				writeGridFiles();
			}
		} finally {
			mapStackWriter.close();
		}
	}

	private void writeGridFiles() throws Exception {
		String gridName = getGridName();
		// A null name only comes from a location missing from locationGridFileNames; that series
		// is skipped after a warning.
		if (gridName == null) {
			return;
		}

		TimeSeriesHeader header = content.getTimeSeriesHeader();

		mapStackWriter.setTimeZone(content.getDefaultTimeZone());

		if (writeHeadersOnly) {
			Period period = content.getTimeSeriesPeriod();
			mapStackWriter.addMap(gridName, gridFormatType, header, period, new long[0]);
			return;
		}

		long[] times = getTimes();
		// The period spans the first to the last available time; a series with no available time
		// gets Period.NEVER and an empty time list.
		Period period = times.length == 0 ? Period.NEVER : new Period(times[0], times[times.length - 1]);

		mapStackWriter.addMap(gridName, gridFormatType, header, period, times);
		switch (gridFormatType) {
			case USGS:
				writeBilFile(gridName);
				break;
			case ASCII:
				writeAsciiFile(gridName);
				break;
			case PCRGRID:
				writePcRasterFile(gridName);
				break;
		}
	}

	private String getGridName() {
		String res;
		TimeSeriesHeader header = content.getTimeSeriesHeader();
		// Without a table, the name is the location id followed by the parameter id and time step
		// id only where series differ in them, joined by underscores with invalid file name
		// characters replaced by underscores; for example, location L1 among several parameters,
		// with parameter P, gives L1_P.
		if (locationGridFileNames == null) {
			List<String> list = new ArrayList<String>();
			list.add(header.getLocationId());
			if (!singleParameter) {
				list.add(header.getParameterId());
			}
			if (!singleTimeStep) {
				list.add(header.getTimeStep().getId());
			}
			res = FileUtils.replaceInvalidFileNameChars(TextUtils.join(list, '_'), '_');
		} else {
			res = locationGridFileNames.get(header.getLocationId());
			if (res == null) {
				log.warn("Could not find grid name for location: " + header.getLocationId());
				return null;
			}
		}
		// Question marks mark where the time index goes, and a name without any gets a default
		// pattern: L1_P becomes L1_P????.??? for ASCII and L1_P.??? for PCRaster, while a BIL name
		// only gets .bil when it has no extension.
		if (gridFormatType == PiGridFileType.ASCII && res.indexOf('?') == -1) {
			res = res + "????.???";
		}
		if (gridFormatType == PiGridFileType.PCRGRID && res.indexOf('?') == -1) {
			res = res + ".???";
		}
		if (gridFormatType == PiGridFileType.USGS && FileUtils.getFileExt(res).isEmpty()) {
			res = res + ".bil";
		}
		return res;
	}

	private void writeAsciiFile(String gridName) throws Exception {
		EsriAsciiGridSerializer asciiSerializer = new EsriAsciiGridSerializer();
		if (useCornerCoordinate) {
			asciiSerializer.setFirstCellCoordinateType(EsriAsciiGridUtils.FirstCellCoordinate.CORNER);
		}
		asciiSerializer.setTimeSeriesIndex(timeSeriesIndex);

		int n = content.getContentTimeCount();
		// count is the number of available times, matching the times written to the map entry;
		// getTimes moves the content time index, which the loop sets again for each step.
		int count = getTimes().length;
		for (int i = 0, j = 0; i < n; i++) {
			content.setContentTimeIndex(i);
			if (!content.isTimeAvailable()) {
				continue;
			}

			// The pattern index counts only the available times, as the map stack lists them.
			String fileName = PiMapStackUtils.replacePattern(gridName, j++, count);
			LineWriter asciiWriter = virtualOutputDir.getWriter(fileName);
			try {
				asciiSerializer.setContentTimeIndex(i);
				asciiSerializer.serialize(content, asciiWriter, fileName);
			} finally {
				asciiWriter.close();
			}
		}
	}

	private void writePcRasterFile(String gridName) throws Exception {
		PcRasterSerializer pcrSerializer = new PcRasterSerializer();
		pcrSerializer.setTimeSeriesIndex(timeSeriesIndex);

		int n = content.getContentTimeCount();
		int count = getTimes().length;
		for (int i = 0, j = 0; i < n; i++) {
			content.setContentTimeIndex(i);
			if (!content.isTimeAvailable()) {
                continue;
            }

			String fileName = PiMapStackUtils.replacePattern(gridName, j++, count);
			// PCRaster grids are written as real files under the output dir's name rather than
			// through a virtual writer.
			File file = new File(virtualOutputDir.getName(), fileName);
			pcrSerializer.setContentTimeIndex(i);
			pcrSerializer.serialize(content, file);
		}
	}

	private void writeBilFile(String gridName) throws Exception {
		PiBilSerializer bilSerializer = new PiBilSerializer();
		bilSerializer.setDecimalPlaces(nrOfDecimals);
		bilSerializer.setNrOfBits(nrOfBits);
		TimeSeriesHeader header = content.getTimeSeriesHeader();
        bilSerializer.setParameterId(header.getParameterId());
        bilSerializer.setLocationId(header.getLocationId());
		bilSerializer.setTimeStep(header.getTimeStep());
		bilSerializer.setVirtualOutputDir(virtualOutputDir);

		// The whole series goes into one BIL stream named gridName.
		BufferedOutputStream outputStream = virtualOutputDir.getOutputStream(gridName);
		try {
			bilSerializer.serialize(content, outputStream, gridName);
		} finally {
			outputStream.close();
		}
	}

	private long[] getTimes() {
		// Sized for all content times, then trimmed to the available ones; for example, four times
		// with only indexes 0, 2 and 3 available give a three-element array. Leaves the content
		// time index on the last time.
		long[] res = new long[content.getContentTimeCount()];
		int j = 0;
		int n = content.getContentTimeCount();
		for (int i = 0; i < n; i++) {
			content.setContentTimeIndex(i);
			if (content.isTimeAvailable()) {
                res[j++] = content.getTime();
            }
		}

		return LongArrayUtils.resize(res, j);
	}

	private void validate() throws Exception {
		// Flags and datum are reset so a reused serializer does not carry state over from an
		// earlier content.
		singleParameter = true;
		singleTimeStep = true;
		geoDatum = null;
		Set<Object> keys = new HashSet<Object>();

		String firstParameter = null;
		TimeStep firstTimeStep = null;
		Set<TimeSeriesHeader> ensembleHeaders = null;

		int n = content.getTimeSeriesCount();
		for (int i = 0; i < n; i++) {
			content.setTimeSeriesIndex(i);

			TimeSeriesHeader header = content.getTimeSeriesHeader();
			String locationId = header.getLocationId();

			if (locationId == null) {
				throw new IllegalArgumentException("Location id is required for map stack");
			}

			if(header.getEnsembleId() != null && gridFormatType == PiGridFileType.USGS){
				if(ensembleHeaders==null){
					ensembleHeaders = new HashSet<TimeSeriesHeader>();
				}
				DefaultTimeSeriesHeader ensembleHeader = new DefaultTimeSeriesHeader(header);
				ensembleHeader.setEnsembleMemberIndex(0);
				boolean successful = ensembleHeaders.add(ensembleHeader);
				// Skipped ensemble members take no part in the duplicate, parameter, time step or
				// geo datum checks below, matching the members serialize skips.
				if (!successful) {
				    continue;
                }
			}

			String parameterId = header.getParameterId();
			TimeStep timeStep = header.getTimeStep();

			// Generated names are built from parameter, location and time step, so that triple
			// must be unique; with a table, each location maps to one name, so location alone must
			// be unique.
			if (locationGridFileNames == null) {
				boolean successful = keys.add(new TripleKey(parameterId, locationId, timeStep));
				if (!successful) {
					throw new Exception("Multiple time series with same parameter, location, time step combination detected");
				}
			} else {
				boolean successful = keys.add(locationId);
				if (!successful) {
					throw new Exception("Multiple time series with same location detected");
				}
			}
			// Index 0 is never skipped by the ensemble check, because the set is still empty then,
			// so the first parameter and time step always come from the first series.
			if (i == 0) {
				firstParameter = parameterId;
				firstTimeStep = timeStep;
			} else {
				if (singleParameter && !TextUtils.equals(firstParameter, parameterId)) {
					singleParameter = false;
				}
				if (singleTimeStep && !ObjectUtils.equals(firstTimeStep, timeStep)) {
					singleTimeStep = false;
				}
			}

			int m = content.getContentTimeCount();
			for (int j = 0; j < m; j++) {
				content.setContentTimeIndex(j);
				Geometry geometry = content.getGeometry();
				// Coverages without geometry are ignored; the first datum found sets the one all
				// others must equal.
				if (geometry != null) {
					if (geoDatum == null) {
						geoDatum = geometry.getGeoDatum();
					} else if (!geoDatum.equals(geometry.getGeoDatum())) {
						throw new Exception("All coverages should have the same geo datum");
					}
				}
			}
		}
	}

	public void setVirtualOutputDir(VirtualOutputDir virtualOutputDir) {
		this.virtualOutputDir = virtualOutputDir;
	}

	/**
	 * Must be set before serialize, as both validate and getGridName read it.
	 */
	public void setLocationGridFileNames(Map<String, String> locationGridFileNames) {
		this.locationGridFileNames = locationGridFileNames;
	}

	public void setNrOfDecimals(int nrOfDecimals) {
		this.nrOfDecimals = nrOfDecimals;
	}

	public void setNrOfBits(int nrOfBits) {
		this.nrOfBits = nrOfBits;
	}

	public void setUseCornerCoordinate(final boolean useCornerCoordinate) {
		this.useCornerCoordinate = useCornerCoordinate;
	}

	public void setWriteHeadersOnly(boolean writeHeadersOnly) {
		this.writeHeadersOnly = writeHeadersOnly;
	}
}
