package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stax.StAXResult;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.PropertiesComplexType;
import nl.ixvodex.fews.castor.pi.StringPropertyComplexType;
import nl.ixvodex.fews.castor.pi.TimeStepComplexType;
import nl.ixvodex.fews.castor.pi.types.TimeStepUnitEnumStringType;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

import org.castor.xml.XMLProperties;
import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLContext;
import org.xml.sax.InputSource;

/**
 * Reads and writes the Castor classes generated from the PI schemas (nl.ixvodex.fews.castor.pi)
 * and converts between them and the plain types.
 */
public final class PiCastorUtils {
	private static final long SECOND_MILLIS = 1000L;
	private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
	private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	private static final long WEEK_MILLIS = 7 * DAY_MILLIS;

	private PiCastorUtils() {
	}

	/**
	 * Writes the whole document, with the object as the element rootElementName in the PI namespace,
	 * and flushes the writer. Castor's Writer based marshalling needs a serializer that is internal
	 * to the JDK since Java 9, and its own StAX output repeats the namespace declarations on every
	 * element, so Castor's SAX events reach the StAX writer through the JDK's identity transformer.
	 */
	public static void marshal(final XMLStreamWriter writer, final String virtualFileName, final Object castorObject, final String rootElementName, final String schemaFileName) throws IOException, XMLStreamException {
		if (writer == null) throw new IllegalArgumentException("writer == null");
		if (castorObject == null) throw new IllegalArgumentException("castorObject == null");
		final TransformerHandler handler;
		try {
			// A handler made without a template is the identity transformer and passes the SAX
			// events on unchanged.
			handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		} catch (TransformerConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
		handler.setResult(new StAXResult(writer));
		final Marshaller marshaller = new XMLContext().createMarshaller();
		marshaller.setContentHandler(handler);
		marshaller.setRootElement(rootElementName);
		// The empty prefix makes the PI namespace the default namespace, so elements are written
		// without a prefix.
		marshaller.setNamespaceMapping("", PiSchemaLocations.NAMESPACE);
		marshaller.setSchemaLocation(PiSchemaLocations.get(schemaFileName));
		try {
			marshaller.marshal(castorObject);
		} catch (MarshalException | ValidationException e) {
			throw new IOException("Can not write " + virtualFileName + ": " + e.getMessage(), e);
		}
		// Callers may close the stream under the writer before the writer itself.
		writer.flush();
	}

	public static void marshal(final File file, final Object castorObject, final String rootElementName, final String schemaFileName) throws IOException {
		if (file == null) throw new IllegalArgumentException("file == null");
		final String virtualFileName = file.getPath();
		// The try-with-resources closes the stream only after the finally below has closed the
		// writer.
		try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
			final XMLStreamWriter writer = XmlUtils.createStreamWriter(outputStream, virtualFileName);
			try {
				marshal(writer, virtualFileName, castorObject, rootElementName, schemaFileName);
			} finally {
				// Closed even when marshalling fails. Closing an XMLStreamWriter leaves the
				// underlying stream open; the outer try closes that.
				writer.close();
			}
		} catch (XMLStreamException e) {
			throw new IOException("Can not write " + virtualFileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The name of the document element is not checked. Elements of a repeated choice may come in
	 * any order.
	 */
	public static <T> T unmarshal(final File file, final Class<T> clazz) throws IOException {
		if (file == null) throw new IllegalArgumentException("file == null");
		try (InputStream inputStream = Files.newInputStream(file.toPath())) {
			final InputSource inputSource = new InputSource(inputStream);
			// The system id lets relative references in the document resolve against the file.
			inputSource.setSystemId(file.toURI().toString());
			return clazz.cast(unmarshal(inputSource, file.getPath(), clazz));
		}
	}

	public static Object createCastorFromXmlText(final String xmlText, final Class<?> clazz) throws IOException {
		if (xmlText == null) throw new IllegalArgumentException("xmlText == null");
		// "<xmlText>" stands in for a file name, and appears only in error messages.
		return unmarshal(new InputSource(new StringReader(xmlText)), "<xmlText>", clazz);
	}

	private static Object unmarshal(final InputSource inputSource, final String virtualFileName, final Class<?> clazz) throws IOException {
		if (clazz == null) throw new IllegalArgumentException("clazz == null");
		final XMLContext context = new XMLContext();
		// Without this Castor rejects the second element of a repeated nested choice as out of
		// order.
		context.setProperty(XMLProperties.LENIENT_SEQUENCE_ORDER, true);
		final Unmarshaller unmarshaller = context.createUnmarshaller();
		unmarshaller.setClass(clazz);
		try {
			return unmarshaller.unmarshal(inputSource);
		} catch (MarshalException | ValidationException e) {
			throw new IOException("Can not read " + virtualFileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The date and time are those of the instant as seen in timeZone.
	 */
	public static DateTimeComplexType createPiDateTime(final long time, final TimeZone timeZone) {
		final Calendar calendar = new GregorianCalendar(timeZone);
		calendar.setTimeInMillis(time);
		final DateTimeComplexType res = new DateTimeComplexType();
		res.setDate(getCastorDate(calendar));
		res.setTime(getCastorTime(calendar));
		return res;
	}

	/**
	 * The date of the calendar in the calendar's own time zone.
	 */
	public static Date getCastorDate(final Calendar calendar) {
		final int year = calendar.get(Calendar.YEAR);
		final Date res = new Date();
		// The year is split into century and year of century, e.g. 1987 into 19 and 87. Calendar
		// counts months from 0, so 1 is added.
		res.setValues(new short[]{(short) (year / 100), (short) (year % 100), (short) (calendar.get(Calendar.MONTH) + 1), (short) calendar.get(Calendar.DAY_OF_MONTH)});
		return res;
	}

	/**
	 * The time of day of the calendar in the calendar's own time zone.
	 */
	public static Time getCastorTime(final Calendar calendar) {
		final Time res = new Time();
		res.setValues(new short[]{(short) calendar.get(Calendar.HOUR_OF_DAY), (short) calendar.get(Calendar.MINUTE), (short) calendar.get(Calendar.SECOND), (short) calendar.get(Calendar.MILLISECOND)});
		return res;
	}

	public static long getDateTime(final DateTimeComplexType dateTime, final TimeZone timeZone) {
		if (dateTime == null) throw new IllegalArgumentException("dateTime == null");
		return getDateTime(dateTime.getDate(), dateTime.getTime(), timeZone);
	}

	/**
	 * A date and time without a zone are read in the given time zone; a zone in the time
	 * (e.g. 12:00:00+01:00) replaces it.
	 */
	public static long getDateTime(final Date date, final Time time, final TimeZone timeZone) {
		if (date == null) throw new IllegalArgumentException("date == null");
		if (time == null) throw new IllegalArgumentException("time == null");
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		// With a zone in the time, the fields are first read as GMT; the zone offset is then
		// applied below.
		final Calendar calendar = new GregorianCalendar(time.isUTC() ? TimeZoneUtils.GMT : timeZone);
		// Clears every field, so nothing of the current time, such as its millis, survives.
		calendar.clear();
		calendar.set(date.getCentury() * 100 + date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute(), time.getSeconds());
		calendar.set(Calendar.MILLISECOND, time.hasMilli() ? time.getMilli() : 0);
		final long res = calendar.getTimeInMillis();
		if (!time.isUTC()) return res;
		// 12:00:00+01:00 is read as 12:00 GMT, and the hour is subtracted to give 11:00 UTC. A
		// negative zone adds the offset instead.
		final long zoneOffset = (time.getZoneHour() * 60L + time.getZoneMinute()) * MINUTE_MILLIS;
		return time.isZoneNegative() ? res + zoneOffset : res - zoneOffset;
	}

	/**
	 * @return null for null
	 */
	public static PropertiesComplexType createCastorPropertiesFromMap(final Properties properties) {
		if (properties == null) return null;
		final PropertiesComplexType res = new PropertiesComplexType();
		for (int i = 0, n = properties.size(); i < n; i++) {
			final StringPropertyComplexType property = new StringPropertyComplexType();
			property.setKey(properties.getKey(i));
			property.setValue(properties.getString(i));
			res.addString(property);
		}
		return res;
	}

	/**
	 * @param keyPrefix put before every key
	 * @return null for null
	 */
	public static Properties createPropertiesFromCastor(final PropertiesComplexType castor, final String keyPrefix) {
		if (castor == null) return null;
		final Properties.Builder builder = new Properties.Builder();
		for (int i = 0, n = castor.getStringCount(); i < n; i++) {
			final StringPropertyComplexType property = castor.getString(i);
			builder.addString(keyPrefix + property.getKey(), property.getValue());
		}
		return builder.build();
	}

	/**
	 * A step without a time grid is written as nonequidistant, an equidistant step as a unit times
	 * a multiplier (divided by a divider below a second). Where the steps lie is not written: the
	 * reader takes it from the first time, see createTimeStepFromPiCastorAndStartTime. Every PI
	 * version has these units.
	 *
	 * @return null for null
	 * @throws IllegalArgumentException for a regular step that is not equidistant, e.g. times of day
	 */
	public static TimeStepComplexType getPiTimeStepCastorObject(final TimeStep timeStep, final TimeZone timeZone, final PiVersion piVersion) {
		if (timeStep == null) return null;
		final TimeStepComplexType res = new TimeStepComplexType();
		// An irregular step gets only the NONEQUIDISTANT unit, with no multiplier or divider.
		if (!timeStep.isRegular()) {
			res.setUnit(TimeStepUnitEnumStringType.NONEQUIDISTANT);
			return res;
		}
		if (!timeStep.isEquidistantMillis()) throw new IllegalArgumentException("Time step " + timeStep + " can not be written as PI time step");
		final long stepMillis = timeStep.getStepMillis();
		// 2 days gives DAY with multiplier 2, and 14 days gives WEEK with multiplier 2.
		final long unitMillis = getLargestUnitMillis(stepMillis);
		res.setUnit(getUnit(unitMillis));
		if (stepMillis % unitMillis == 0) {
			// A multiplier of 1 is left out.
			if (stepMillis != unitMillis) res.setMultiplier((int) (stepMillis / unitMillis));
			return res;
		}
		// Steps with millis: 1500 ms is 3 seconds divided by 2.
		final long gcd = gcd(stepMillis, SECOND_MILLIS);
		if (stepMillis != gcd) res.setMultiplier((int) (stepMillis / gcd));
		res.setDivider((int) (SECOND_MILLIS / gcd));
		return res;
	}

	/**
	 * Equidistant steps lie on the grid of the time zone (days at midnight), shifted where needed
	 * so that startTime is a valid time, e.g. hours at half past. Long.MIN_VALUE as start time
	 * leaves the grid of the time zone.
	 *
	 * @return null for null
	 * @throws ValidationException when the multiplier or divider do not give a positive step in
	 *                             millis, or when the shift to the start time is more than 12 hours
	 */
	public static TimeStep createTimeStepFromPiCastorAndStartTime(final TimeStepComplexType castor, final long startTime, final TimeZone timeZone) throws ValidationException {
		if (castor == null) return null;
		if (castor.getUnit() == null) throw new ValidationException("Time step unit missing");
		if (castor.getUnit().getType() == TimeStepUnitEnumStringType.NONEQUIDISTANT_TYPE) return IrregularTimeStep.INSTANCE;
		final long unitMillis = getUnitMillis(castor.getUnit());
		final long multiplier = castor.hasMultiplier() ? castor.getMultiplier() : 1;
		final long divider = castor.hasDivider() ? castor.getDivider() : 1;
		// Absent values default to 1, so only values given in the file can fail here.
		if (multiplier <= 0 || divider <= 0) throw new ValidationException("Time step multiplier and divider should be positive");
		// One second divided by 3 is rejected because 1000 is not divisible by 3.
		if (unitMillis * multiplier % divider != 0) throw new ValidationException("Time step is not a whole number of millis");
		final long stepMillis = unitMillis * multiplier / divider;

		// The raw offset leaves daylight saving out, so the grid stays the same all year.
		long offset = timeZone.getRawOffset();
		if (startTime != Long.MIN_VALUE) {
			// The smallest shift that puts the start time on the grid. An hour step starting at
			// 10:45 UTC in GMT gives 15 minutes; one starting at 10:15 gives 45 minutes, which the
			// next line turns into -15.
			long shift = Math.floorMod(-(startTime + offset), stepMillis);
			// The shift is kept within (-step/2, step/2], as close as possible to the time zone's
			// own grid.
			if (shift > stepMillis / 2) shift -= stepMillis;
			offset += shift;
		}
		// The offset must be whole minutes and at most 12 hours from UTC.
		if (offset % MINUTE_MILLIS != 0 || Math.abs(offset) > 12 * HOUR_MILLIS)
			throw new ValidationException("Start time does not lie on a " + castor.getUnit() + " time step within 12 hours of the time zone");
		// 1500 ms gives "ETS_0:00:01.500" and one day "ETS_24:00:00.000"; a non-zero offset adds a
		// TZ suffix.
		final StringBuilder id = new StringBuilder("ETS_");
		id.append(stepMillis / HOUR_MILLIS).append(':');
		id.append(String.format("%02d:%02d.%03d", stepMillis % HOUR_MILLIS / MINUTE_MILLIS, stepMillis % MINUTE_MILLIS / SECOND_MILLIS, stepMillis % SECOND_MILLIS));
		if (offset != 0) id.append("TZ").append(TimeZoneUtils.toRawTimeZoneOffSetString(offset));
		return SimpleEquidistantTimeStep.getInstance(id.toString());
	}

	/**
	 * The largest unit comes first: 14 days divide by a day as well, but must give WEEK.
	 */
	private static long getLargestUnitMillis(final long stepMillis) {
		if (stepMillis % WEEK_MILLIS == 0) return WEEK_MILLIS;
		if (stepMillis % DAY_MILLIS == 0) return DAY_MILLIS;
		if (stepMillis % HOUR_MILLIS == 0) return HOUR_MILLIS;
		if (stepMillis % MINUTE_MILLIS == 0) return MINUTE_MILLIS;
		return SECOND_MILLIS;
	}

	private static TimeStepUnitEnumStringType getUnit(final long unitMillis) {
		if (unitMillis == WEEK_MILLIS) return TimeStepUnitEnumStringType.WEEK;
		if (unitMillis == DAY_MILLIS) return TimeStepUnitEnumStringType.DAY;
		if (unitMillis == HOUR_MILLIS) return TimeStepUnitEnumStringType.HOUR;
		if (unitMillis == MINUTE_MILLIS) return TimeStepUnitEnumStringType.MINUTE;
		return TimeStepUnitEnumStringType.SECOND;
	}

	private static long getUnitMillis(final TimeStepUnitEnumStringType unit) throws ValidationException {
		switch (unit.getType()) {
			case TimeStepUnitEnumStringType.WEEK_TYPE:
				return WEEK_MILLIS;
			case TimeStepUnitEnumStringType.DAY_TYPE:
				return DAY_MILLIS;
			case TimeStepUnitEnumStringType.HOUR_TYPE:
				return HOUR_MILLIS;
			case TimeStepUnitEnumStringType.MINUTE_TYPE:
				return MINUTE_MILLIS;
			case TimeStepUnitEnumStringType.SECOND_TYPE:
				return SECOND_MILLIS;
			default:
				throw new ValidationException("Unknown time step unit " + unit);
		}
	}

	/**
	 * Euclid's algorithm: gcd(1500, 1000) is 500.
	 */
	private static long gcd(final long a, final long b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
