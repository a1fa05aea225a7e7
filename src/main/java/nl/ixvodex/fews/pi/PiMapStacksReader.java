package nl.ixvodex.fews.pi;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Reads a PI map stacks document as PiMapStackWriter describes it, one mapStack per next().
 * Without time elements the times of a map stack are every time step from its start to its end
 * date.
 */
public class PiMapStacksReader {
	private final XMLStreamReader reader;
	private final String virtualFileName;
	private GeoDatum geoDatum;
	private TimeZone timeZone;
	private FastDateFormat dateFormat = null;

	private String locationId = null;
	private String parameterId = null;
	private TimeStep timeStep = null;
	private String comment = null;
	private long[] times = null;
	private PiGridFileType formatType = null;
	private String fileName = null;
	private String headerFileName = null;

	/**
	 * Reads the document up to the first map stack.
	 *
	 * @param timeZone zone of the dates when the document declares none
	 * @param geoDatum geo datum when the document declares none
	 */
	public PiMapStacksReader(final XMLStreamReader reader, final String virtualFileName, final TimeZone timeZone, final GeoDatum geoDatum) throws Exception {
		this.reader = reader;
		this.virtualFileName = virtualFileName;
		this.timeZone = timeZone;
		this.geoDatum = geoDatum;
		// Accepts a reader still at the document start or already on the root element.
		if (reader.getEventType() == START_DOCUMENT) reader.nextTag();
		reader.require(START_ELEMENT, null, "MapStacks");
		reader.nextTag();
		// Header elements come before the first mapStack in any order. A repeated one overrides
		// the earlier value, and anything else fails.
		while (reader.getEventType() == START_ELEMENT && !reader.getLocalName().equals("mapStack")) {
			final String name = reader.getLocalName();
			final String text = reader.getElementText();
			if (name.equals("geoDatum")) {
				this.geoDatum = GeoDatum.get(text.trim());
				if (this.geoDatum == null) throw new Exception("Unknown geo datum " + text + " in " + virtualFileName);
			} else if (name.equals("timeZone")) {
				try {
					// The document states the offset as hours, e.g. "1.0"; it overrides the zone
					// given to the constructor.
					this.timeZone = TimeZoneUtils.createTimeZoneFromDouble(Double.parseDouble(text.trim()));
				} catch (NumberFormatException e) {
					throw new Exception("Not valid timeZone " + text + " in " + virtualFileName, e);
				}
			} else {
				throw new Exception("Unexpected element " + name + " in " + virtualFileName);
			}
			reader.nextTag();
		}
		// Created after the header so that dates are parsed in the document's own time zone.
		dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", this.timeZone, Locale.US, null);
	}

	/**
	 * @return the geo datum of the document, else the one given to the constructor
	 */
	public GeoDatum getGeoDatum() {
		return geoDatum;
	}

	/**
	 * Reads the next map stack.
	 *
	 * @return false at the end of the document
	 */
	public boolean next() throws Exception {
		// After the previous next() the reader sits on the next mapStack start tag or on the
		// MapStacks end tag.
		if (reader.getEventType() == END_ELEMENT) {
			reader.require(END_ELEMENT, null, "MapStacks");
			return false;
		}
		reader.require(START_ELEMENT, null, "mapStack");
		reader.nextTag();
		// Reset so that an element missing here does not keep the value of the previous map stack.
		locationId = null;
		parameterId = null;
		comment = null;
		formatType = null;
		fileName = null;
		headerFileName = null;
		TimeStepComplexType timeStepCastor = null;
		// Long.MIN_VALUE marks a date that is absent.
		long startTime = Long.MIN_VALUE;
		long endTime = Long.MIN_VALUE;
		long[] times = LongArrayUtils.EMPTY_ARRAY;
		int timeCount = 0;
		while (reader.getEventType() == START_ELEMENT) {
			final String name = reader.getLocalName();
			switch (name) {
				case "locationId":
					locationId = reader.getElementText();
					break;
				case "parameterId":
					parameterId = reader.getElementText();
					break;
				case "comment":
					comment = reader.getElementText();
					break;
				case "timeStep":
					timeStepCastor = parseTimeStep();
					break;
				case "startDate":
					startTime = parseTime();
					break;
				case "endDate":
					endTime = parseTime();
					break;
				case "time":
					// Capacity grows 0, 10, 30, 70, ...; the array is trimmed to timeCount
					// afterwards.
					if (timeCount == times.length) times = LongArrayUtils.resize(times, timeCount * 2 + 10);
					times[timeCount++] = parseTime();
					break;
				case "file":
					parseFile();
					break;
				default:
					throw new Exception("Unexpected element " + name + " in mapStack of " + virtualFileName);
			}
			// Each case leaves the reader on the end tag of its own element. getElementText does
			// this itself; the parse methods do it by calling nextTag.
			reader.require(END_ELEMENT, null, name);
			reader.nextTag();
		}
		reader.require(END_ELEMENT, null, "mapStack");
		reader.nextTag();

		if (locationId == null) throw new Exception("locationId missing in mapStack of " + virtualFileName);
		if (fileName == null) throw new Exception("file missing in mapStack of " + virtualFileName);
		// The time step grid is aligned to the first time.
		timeStep = PiCastorUtils.createTimeStepFromPiCastorAndStartTime(timeStepCastor, timeCount > 0 ? times[0] : startTime, timeZone);
		// Explicit time elements take priority over startDate and endDate.
		if (timeCount > 0) {
			this.times = LongArrayUtils.resize(times, timeCount);
		} else if (timeStep != null && timeStep.isRegular() && startTime != Long.MIN_VALUE && endTime != Long.MIN_VALUE) {
			this.times = timeStep.createTimesArray(new Period(startTime, endTime));
		} else {
			this.times = LongArrayUtils.EMPTY_ARRAY;
		}
		return true;
	}

	private TimeStepComplexType parseTimeStep() throws Exception {
		final TimeStepComplexType res = new TimeStepComplexType();
		final String unit = reader.getAttributeValue(null, "unit");
		if (unit == null) throw new Exception("timeStep without unit in " + virtualFileName);
		res.setUnit(TimeStepUnitEnumStringType.valueOf(unit));
		final String multiplier = reader.getAttributeValue(null, "multiplier");
		if (multiplier != null) res.setMultiplier(TextUtils.parseInt(multiplier));
		final String divider = reader.getAttributeValue(null, "divider");
		if (divider != null) res.setDivider(TextUtils.parseInt(divider));
		// Moves from the empty timeStep element to its end tag, which next() requires.
		reader.nextTag();
		return res;
	}

	private long parseTime() throws Exception {
		final String date = reader.getAttributeValue(null, "date");
		final String time = reader.getAttributeValue(null, "time");
		if (date == null || time == null) throw new Exception(reader.getLocalName() + " needs a date and a time in " + virtualFileName);
		final long res;
		try {
			// Date and time are parsed together in the document's time zone.
			res = dateFormat.parseToMillis(date, time);
		} catch (ParseException e) {
			throw new Exception("Can not parse date/time " + date + ' ' + time + " in " + virtualFileName, e);
		}
		reader.nextTag();
		return res;
	}

	private void parseFile() throws Exception {
		reader.nextTag();
		// The file element must hold one grid element, and its end tag is required right after it.
		reader.require(START_ELEMENT, null, null);
		final String name = reader.getLocalName();
		for (final PiGridFileType type : PiGridFileType.values()) {
			if (PiMapStackWriter.getFileElementName(type).equals(name)) formatType = type;
		}
		// formatType is reset in next(), so an unknown name fails here instead of keeping the
		// previous type.
		if (formatType == null) throw new Exception("Unknown grid file kind " + name + " in " + virtualFileName);
		fileName = reader.getAttributeValue(null, "file");
		if (fileName == null) throw new Exception(name + " without file in " + virtualFileName);
		// Optional; PiMapStackWriter never writes it.
		headerFileName = reader.getAttributeValue(null, "headerFile");
		reader.nextTag();
		reader.require(END_ELEMENT, null, name);
		// Leaves the reader on the end tag of file, which next() requires.
		reader.nextTag();
	}

	public String getLocationId() {
		return locationId;
	}

	/**
	 * @return null when the map stack names no parameter
	 */
	public String getParameterId() {
		return parameterId;
	}

	/**
	 * @return null when the map stack names no time step
	 */
	public TimeStep getTimeStep() {
		return timeStep;
	}

	/**
	 * @return null when the map stack has no comment
	 */
	public String getComment() {
		return comment;
	}

	public long[] getTimes() {
		return times;
	}

	public PiGridFileType getFormatType() {
		return formatType;
	}

	/**
	 * @return a file name pattern with '?' wildcards (ASCII, PCRGRID) or the .bil file name (USGS)
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the .hdr file of a USGS map stack; null when it is the default one beside the .bil
	 */
	public String getHeaderFileName() {
		return headerFileName;
	}

	/**
	 * Following StAX, closing the XMLStreamReader does not close the stream it reads from.
	 */
	public void close() throws XMLStreamException {
		reader.close();
	}
}
