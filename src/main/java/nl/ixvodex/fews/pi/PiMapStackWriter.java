package nl.ixvodex.fews.pi;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Writes a PI map stacks document, one mapStack element per addMap:
 * <pre>
 * &lt;MapStacks version="1.2"&gt;
 *   &lt;geoDatum&gt;WGS 1984&lt;/geoDatum&gt;
 *   &lt;timeZone&gt;0.0&lt;/timeZone&gt;
 *   &lt;mapStack&gt;
 *     &lt;locationId&gt;L1&lt;/locationId&gt; &lt;parameterId&gt;P&lt;/parameterId&gt; &lt;timeStep unit="hour"/&gt;
 *     &lt;startDate date="2020-01-01" time="00:00:00"/&gt; &lt;endDate date="2020-01-01" time="06:00:00"/&gt;
 *     &lt;time date=".." time=".."/&gt;*
 *     &lt;file&gt;&lt;asc file="L1????.???"/&gt;&lt;/file&gt;
 *   &lt;/mapStack&gt;
 * &lt;/MapStacks&gt;
 * </pre>
 * The times of a map stack are listed with time elements only when they are not every time step
 * from the start to the end date. The file element holds asc, pcrgrid or usgs. The document is
 * started by the first addMap or by close, in the time zone set until then; dates are written at
 * its raw offset.
 */
public class PiMapStackWriter {
	private final XMLStreamWriter writer;
	private final String virtualFileName;
	/**
	 * dateFormat and timeFormat stay null until start(); writeTime needs start() to have run
	 * first.
	 */
	private GeoDatum geoDatum = null;
	private TimeZone timeZone = TimeZoneUtils.GMT;
	private FastDateFormat dateFormat = null;
	private FastDateFormat timeFormat = null;
	/**
	 * Once true, the geoDatum and timeZone elements are written and can no longer change.
	 */
	private boolean started = false;

	public PiMapStackWriter(final XMLStreamWriter writer, final String virtualFileName) {
		if (writer == null) throw new IllegalArgumentException("writer == null");
		this.writer = writer;
		this.virtualFileName = virtualFileName;
	}

	/**
	 * @param geoDatum null writes no geoDatum element
	 */
	public void setGeoDatum(final GeoDatum geoDatum) {
		// The geoDatum element is written by start(), so a later change would not reach the
		// document.
		if (started) throw new IllegalStateException("Geo datum can not change after the first map stack of " + virtualFileName);
		this.geoDatum = geoDatum;
	}

	public void setTimeZone(final TimeZone timeZone) {
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		// Only the raw offset is written, so a zone with the same raw offset but other daylight
		// saving rules is still accepted.
		if (started && timeZone.getRawOffset() != this.timeZone.getRawOffset())
			throw new IllegalStateException("Time zone can not change after the first map stack of " + virtualFileName);
		this.timeZone = timeZone;
	}

	private void start() throws XMLStreamException {
		// addMap and close both call this, so the header is written exactly once, before the first
		// mapStack or the end.
		if (started) return;
		started = true;
		// Dates are written at the raw offset that the timeZone element declares, so daylight
		// saving time does not shift them.
		final TimeZone fixedTimeZone = TimeZoneUtils.createTimeZoneFromDouble(timeZone.getRawOffset() / 3600000d);
		dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", fixedTimeZone, Locale.US, dateFormat);
		timeFormat = FastDateFormat.getInstance("HH:mm:ss", fixedTimeZone, Locale.US, timeFormat);
		writer.writeStartDocument();
		writer.writeStartElement("MapStacks");
		// Binding the default namespace makes the child elements come out without a prefix;
		// writeNamespace then writes the xmlns declaration itself.
		writer.setDefaultNamespace(PiSchemaLocations.NAMESPACE);
		writer.writeNamespace("", PiSchemaLocations.NAMESPACE);
		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:schemaLocation", PiSchemaLocations.get("pi_mapstacks.xsd"));
		writer.writeAttribute("version", PiVersion.VERSION_1_2.toString());
		if (geoDatum != null) writeElement("geoDatum", geoDatum.getName());
		// Hours as a double, e.g. a raw offset of 3600000 gives "1.0" and -12600000 gives "-3.5".
		// PiMapStacksReader parses it back with Double.parseDouble.
		writeElement("timeZone", String.valueOf(timeZone.getRawOffset() / 3600000d));
	}

	/**
	 * @param gridName file name pattern with '?' wildcards (ASCII, PCRGRID) or the .bil file name
	 * @param period   start and end date; Period.NEVER writes none
	 * @param times    times of the grid files; empty when they follow from the period and time step
	 */
	public void addMap(final String gridName, final PiGridFileType type, final TimeSeriesHeader header, final Period period, final long[] times) throws XMLStreamException {
		if (gridName == null) throw new IllegalArgumentException("gridName == null");
		start();
		writer.writeStartElement("mapStack");
		writeElement("locationId", header.getLocationId());
		if (header.getParameterId() != null) writeElement("parameterId", header.getParameterId());
		final TimeStep timeStep = header.getTimeStep();
		if (timeStep != null) {
			// The unit, multiplier and divider are taken from the PI castor form of the time step
			// so they match the schema.
			final TimeStepComplexType castor = PiCastorUtils.getPiTimeStepCastorObject(timeStep, timeZone, PiVersion.VERSION_1_2);
			writer.writeEmptyElement("timeStep");
			writer.writeAttribute("unit", castor.getUnit().toString());
			if (castor.hasMultiplier()) writer.writeAttribute("multiplier", String.valueOf(castor.getMultiplier()));
			if (castor.hasDivider()) writer.writeAttribute("divider", String.valueOf(castor.getDivider()));
		}
		// Period.NEVER is compared by identity; any other period writes both dates.
		if (period != Period.NEVER) {
			writeTime("startDate", period.getStartTime());
			writeTime("endDate", period.getEndTime());
		}
		// The times are left out when they equal the regular series from startDate to endDate.
		// PiMapStacksReader rebuilds that series when no time elements are present.
		if (times.length > 0 && !isEveryTimeStep(timeStep, period, times)) {
			for (final long time : times) {
				writeTime("time", time);
			}
		}
		writer.writeStartElement("file");
		writer.writeEmptyElement(getFileElementName(type));
		writer.writeAttribute("file", gridName);
		// The first end closes file, the second closes mapStack.
		writer.writeEndElement();
		writer.writeEndElement();
	}

	private static boolean isEveryTimeStep(final TimeStep timeStep, final Period period, final long[] times) {
		// Without a regular time step or a period, nothing can be rebuilt, so the times must be
		// listed.
		if (timeStep == null || !timeStep.isRegular() || period == Period.NEVER) return false;
		return Arrays.equals(times, timeStep.createTimesArray(period));
	}

	/**
	 * PiMapStacksReader maps element names back to types through this method, so reading and
	 * writing always use the same names.
	 */
	static String getFileElementName(final PiGridFileType type) {
		switch (type) {
			case ASCII:
				return "asc";
			case PCRGRID:
				return "pcrgrid";
			case USGS:
				return "usgs";
			default:
				throw new IllegalArgumentException("type == " + type);
		}
	}

	private void writeTime(final String name, final long time) throws XMLStreamException {
		writer.writeEmptyElement(name);
		writer.writeAttribute("date", dateFormat.format(time));
		writer.writeAttribute("time", timeFormat.format(time));
	}

	private void writeElement(final String name, final String value) throws XMLStreamException {
		writer.writeStartElement(name);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}

	/**
	 * Ends the document; the XMLStreamWriter itself is left open.
	 */
	public void close() throws XMLStreamException {
		// Closing without any addMap still writes a complete document holding only the header
		// elements.
		start();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
	}
}
