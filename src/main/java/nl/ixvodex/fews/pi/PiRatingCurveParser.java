/*
 * Reads an XML document of rating curves with a StAX pull reader and pushes each curve into a
 * TimeSeriesContentHandler. parse walks the root element and, before each ratingCurve, accepts an
 * optional timeZone that changes the zone used for all later dates. For each curve, the header
 * elements are checked against the order and flags of HeaderElement and handed to the handler. The
 * table rows are then validated, collected into parallel arrays and passed on, and
 * applyCurrentFields commits the curve. The header object, the qualifier list and the row buffers
 * are fields reused from curve to curve, so calls on one instance must not overlap.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamReader;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * Parser for PI rating curve files.
 */
public class PiRatingCurveParser implements XmlParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(PiRatingCurveParser.class);

    /**
     * Declaration order is the order in which header elements must appear, compared by ordinal in
     * detectHeaderElement; constant names must equal the XML local names because lookup uses
     * Enum.valueOf.
     */
    private enum HeaderElement {
        locationId(Flags.REQUIRED),
        qualifierId(Flags.MULTIPLE),
        startDate(Flags.ATTRIBUTES|Flags.REQUIRED),
        endDate(Flags.ATTRIBUTES),
        longName,
        stationName,
        stageUnit(Flags.REQUIRED),
        dischargeUnit(Flags.REQUIRED),
        sourceOrganisation,
        sourceSystem,
        fileDescription,
        comment,
        creationDate,
        creationTime,
        region;

        /**
         * Bitmask of Flags values; zero for the constructor without arguments.
         */
        private final int flags;

        HeaderElement() {
            flags = 0;
        }

        HeaderElement(int flags) {
            this.flags = flags;
        }

        public boolean isRequired() {
            return (flags & Flags.REQUIRED) != 0;
        }

        public boolean hasAttributes() {
            return (flags & Flags.ATTRIBUTES) != 0;
        }

        public boolean isMultipleAllowed() {
            return (flags & Flags.MULTIPLE) != 0;
        }

        /**
         * Distinct bits, so they combine with |, e.g. startDate has ATTRIBUTES|REQUIRED = 3.
         */
        interface Flags {
            int ATTRIBUTES = 1;
            int REQUIRED = 2;
            int MULTIPLE = 4;
        }

    }

    /**
     * Dates are read as GMT until a timeZone element replaces the zone; the field is not reset in
     * parse, so a zone set earlier stays in effect for later curves and later parse calls.
     */
    private FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd", "HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    /**
     * Last header element accepted in the current header, null before the first; drives the order
     * checks and the error texts.
     */
    private  HeaderElement currentHeaderElement = null;
    /**
     * Constants in declaration order, so HEADER_ELEMENTS[ordinal + 1] is the element that must
     * follow if it is required.
     */
    private static final HeaderElement[] HEADER_ELEMENTS = HeaderElement.class.getEnumConstants();
    /**
     * Cleared in initHeader and passed again to setNewTimeSeriesHeader for every curve.
     */
    private PiTimeSeriesHeader header = new PiTimeSeriesHeader();
    private List<String> qualifiers = new ArrayList<>();
    /**
     * Kept as text because date and time arrive as separate elements and are combined only after
     * the whole header has been read.
     */
    private String creationDateText = null;
    private String creationTimeText = null;
    private XMLStreamReader reader = null;
    private String virtualFileName = null;
    private TimeSeriesContentHandler contentHandler = null;
    /**
     * Parallel row buffers indexed by row number; only the first size entries of a table are valid
     * and copied out.
     */
    private float[] stages = new float[10];
    private int[] flags = new int[10];
    private float[] logScaleStageOffsets = new float[10];
    private float[] discharges = new float[10];

    @Override
    public void parse(final XMLStreamReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.virtualFileName = virtualFileName;
        this.contentHandler = contentHandler;
        // The reader must be positioned at the start of the document.
        reader.require(START_DOCUMENT, null, null);
        reader.nextTag();
        reader.require(START_ELEMENT, null, "RatingCurves");
        reader.nextTag();

        // Each pass consumes an optional timeZone and then exactly one ratingCurve; an empty
        // RatingCurves element skips the loop, while a trailing timeZone fails because a
        // ratingCurve must follow it.
        while (reader.getEventType() != END_ELEMENT) {
            parseTimeZone();
            parseRatingCurve();
        }

        reader.require(END_ELEMENT, null, "RatingCurves");
        reader.next();
        reader.require(END_DOCUMENT, null, null);
    }

    private void parseTimeZone() throws Exception {
        if (reader.getEventType() != START_ELEMENT) return;
        if (!TextUtils.equals(reader.getLocalName(), "timeZone")) return;
        try {
            // The text is read as decimal hours and converted by TimeZoneUtils; non-numeric text
            // is rethrown with a message.
            double offset = Double.parseDouble(reader.getElementText());
            TimeZone timeZoneFromDouble = TimeZoneUtils.createTimeZoneFromDouble(offset);
            fastDateFormat.setTimeZone(timeZoneFromDouble);
        } catch (NumberFormatException e) {
            throw new Exception("Not valid timeZone format", e);
        }
        // getElementText leaves the reader on the closing tag, which is checked before moving on.
        reader.require(END_ELEMENT, null, "timeZone");
        reader.nextTag();
    }

    private void parseRatingCurve() throws Exception {
        header.setLocationId(null);
        reader.require(START_ELEMENT, null, "ratingCurve");
        reader.nextTag();
        parseHeader();
        // After the header one choice element follows: correction and power are rejected, and any
        // name other than table also fails at the END_ELEMENT check below.
        reader.require(START_ELEMENT, null, null);
        final String choice = reader.getLocalName();
        if (TextUtils.equals(choice, "correction")) {
            throw new UnsupportedOperationException("Correction not supported by PiRatingCurveParser");
        }
        else if (TextUtils.equals(choice, "table")) {
            parseTable();
        }
        else if (TextUtils.equals(choice, "power")) {
            throw new UnsupportedOperationException("ratingCurveEquation not supported by PiRatingCurveParser");
        }

        reader.require(END_ELEMENT, null, "ratingCurve");
        reader.nextTag();
        // Called only after both the header and the table values have been set, so the handler
        // receives a complete curve.
        contentHandler.applyCurrentFields();
    }

    private void parseHeader() throws Exception {
        reader.require(START_ELEMENT, null, "header");
        if (reader.getAttributeCount() > 0)
            throw new Exception("Attributes are not allowed for header element ");
        reader.nextTag();
        initHeader();
        // Runs at least once, so an empty header fails in detectHeaderElement with "header element
        // expected".
        do {
            detectHeaderElement();
            parseHeaderElement();
        } while (reader.getEventType() != END_ELEMENT);

        if (!qualifiers.isEmpty()) header.setQualifierIds(qualifiers.toArray(new String[qualifiers.size()]));
        // Creation time is set only when creationDate is present; a creationTime alone is ignored,
        // and a date without a time is read as 00:00:00 in the current zone.
        if (creationDateText != null) {
            try {
                final long creationTime = fastDateFormat.parseToMillis(creationDateText, creationTimeText);
                header.setCreationTime(creationTime);
            } catch (ParseException e) {
                throw new Exception("Can not parse creation date/time " + creationDateText + ' ' + creationTimeText);
            }
        }
        // The header is passed only after all of its elements and the creation time have been
        // applied.
        contentHandler.setNewTimeSeriesHeader(header);
        reader.require(END_ELEMENT, null, "header");
        reader.nextTag();

    }

    private void parseHeaderElement() throws Exception {
        // Text elements are read with getElementText, which ends on the closing tag; startDate and
        // endDate are empty elements with attributes, and parseTime steps to their closing tag, so
        // the require below holds in every case.
        switch (currentHeaderElement) {
            case locationId:
                header.setLocationId(reader.getElementText());
                break;
            case qualifierId:
                qualifiers.add(reader.getElementText());
                break;
            case startDate:
                // The start date becomes the handler's time for this curve.
                contentHandler.setTime(parseTime());
                break;
            case endDate:
                // The end date is parsed, so a malformed value fails, but it is only written to
                // the debug log.
                long endTime = parseTime();
                if (log.isDebugEnabled()) log.debug("end time " + new Date(endTime));
                break;
            case longName:
                header.setLongName(reader.getElementText());
                break;
            case stationName:
                header.setLocationName(reader.getElementText());
                break;
            case stageUnit:
                header.setRatingCurveStageUnit(reader.getElementText());
                break;
            case dischargeUnit:
                header.setRatingCurveDischargeUnit(reader.getElementText());
                break;
            case sourceOrganisation:
                header.setSourceOrganisation(reader.getElementText());
                break;
            case sourceSystem:
                header.setSourceSystem(reader.getElementText());
                break;
            case fileDescription:
                header.setFileDescription(reader.getElementText());
                break;
            case comment:
                contentHandler.setComment(reader.getElementText());
                break;
            case creationDate:
                creationDateText = reader.getElementText();
                break;
            case creationTime:
                creationTimeText = reader.getElementText();
                break;
            case region:
                header.setRegion(reader.getElementText());
                break;
        }
        reader.require(END_ELEMENT, null, currentHeaderElement.name());
        reader.nextTag();
    }

    private void initHeader() {
        header.clear();
        // The file description defaults to the virtual file name, and a fileDescription element
        // overrides it.
        header.setFileDescription(virtualFileName);
        // Cleared so that the comment of a previous curve does not carry over to one without a
        // comment.
        contentHandler.setComment(null);
        currentHeaderElement = null;
        creationDateText = null;
        // Default used when the header has a creationDate but no creationTime.
        creationTimeText = "00:00:00";
        qualifiers.clear();
    }

    private void detectHeaderElement() throws Exception {
        if (reader.getEventType() != START_ELEMENT) throw new Exception("header element expected");
        final String localName = reader.getLocalName();
        HeaderElement element;
        try {
            // Enum.valueOf throws for an unknown name, which is rethrown with the element name.
            element = Enum.valueOf(HeaderElement.class, localName);
            assert element != null;
        } catch (Exception e) {
            throw new Exception("Unknown header element: " + localName);
        }

        // A repeat of an element that allows several (qualifierId) is accepted without the
        // attribute and order checks.
        if (currentHeaderElement == element && currentHeaderElement.isMultipleAllowed()) return;
        // Ordinals must not go down; e.g. stageUnit after dischargeUnit fails.
        if (currentHeaderElement != null && element.ordinal() < currentHeaderElement.ordinal())
            throw new Exception("Header elements in wrong order: " + localName);
        if (currentHeaderElement == element)
            throw new Exception("Duplicate header element: " + localName);
        if (reader.getAttributeCount() > 0 && !element.hasAttributes())
            throw new Exception("Attributes are not allowed for header element " + localName);

        // Only the element directly after the previous one is checked: after qualifierId,
        // startDate is next and required, so any other element fails. At this point element's
        // ordinal is above the current one, so current is never the last constant and the index
        // stays in range.
        int nextOrdinal = currentHeaderElement == null ? 0 : currentHeaderElement.ordinal() + 1;
        assert nextOrdinal < HEADER_ELEMENTS.length;
        HeaderElement nextHeaderElement = HEADER_ELEMENTS[nextOrdinal];
        if (nextHeaderElement.isRequired() && nextHeaderElement != element)
            throw new Exception("Required header item missing: " + nextHeaderElement);
        currentHeaderElement = element;
    }

    /**
     * The elements interpolationMethod, minStage and maxStage must appear in this order, followed
     * by the rows.
     */
    private void parseTable() throws Exception {
        reader.require(START_ELEMENT, null, "table");
        reader.nextTag();

        reader.require(START_ELEMENT, null, "interpolationMethod");
        final String interpolationMethodName = reader.getElementText();
        RatingCurveInterpolationMethod interpolationMethod = RatingCurveInterpolationMethod.get(interpolationMethodName);
        if (interpolationMethod == null) {
            throw new Exception("Unknown interpolation method " + interpolationMethodName);
        }
        contentHandler.setRatingCurveInterpolationMethod(interpolationMethod);
        reader.require(END_ELEMENT, null, "interpolationMethod");
        reader.nextTag();

        reader.require(START_ELEMENT, null, "minStage");
        final float minStage = TextUtils.parseFloat(reader.getElementText());
        contentHandler.setRatingCurveMinStageValue(minStage);
        reader.require(END_ELEMENT, null, "minStage");
        reader.nextTag();

        reader.require(START_ELEMENT, null, "maxStage");
        String text = reader.getElementText();
        // Only maxStage accepts the literal "INF", which becomes positive infinity.
        final float maxStage = text.equals("INF") ? Float.POSITIVE_INFINITY : TextUtils.parseFloat(text);
        contentHandler.setRatingCurveMaxStageValue(maxStage);
        reader.require(END_ELEMENT, null, "maxStage");
        reader.nextTag();

        // Computed from the first row when that row has no explicit offset, and reused by later
        // rows that have no offset and a stage of at most zero.
        float defaultStageOffset = Float.NaN;

        // Stored values of the previous row, including the upward nudges for ties.
        float correctedStage = Float.NEGATIVE_INFINITY;
        float correctedDischarge = Float.NEGATIVE_INFINITY;

        // Raw values of the previous row; starting at negative infinity lets the first row pass
        // the ascending checks.
        float stage = Float.NEGATIVE_INFINITY;
        float discharge = Float.NEGATIVE_INFINITY;
        // Not reset per row, so an offset given on one row also applies to every later row until
        // another row gives a new one.
        float logScaleStageOffset = Float.NaN;
        int size = 0;
        boolean hasFlag = false;

        while (reader.getEventType() != END_ELEMENT) {
            reader.require(START_ELEMENT, null, "row");
            float newStage = Float.NaN;
            float newDischarge = Float.NaN;
            int newFlag = 0;
            // An unknown attribute raises an IOException, which the NumberFormatException handler
            // does not catch; a malformed number is rethrown with the attribute name.
            final int n = reader.getAttributeCount();
            for (int i = 0; i < n; ++i) {
                final String attributeName = reader.getAttributeName(i).getLocalPart();
                final String attributeValue = reader.getAttributeValue(i);
                try {
                    if (TextUtils.equals(attributeName, "stage"))
                        newStage = TextUtils.parseFloat(attributeValue);
                    else if (TextUtils.equals(attributeName, "discharge"))
                        newDischarge = TextUtils.parseFloat(attributeValue);
                    else if (TextUtils.equals(attributeName, "flag"))
                        newFlag = TextUtils.parseInt(attributeValue);
                    else if (TextUtils.equals(attributeName, "logScaleStageOffset"))
                        logScaleStageOffset = TextUtils.parseFloat(attributeValue);
                    else
                        throw new IOException("Unknown attribute " + attributeName + " in ratingCurveTableRecord");
                } catch (NumberFormatException e) {
                    throw new Exception("Invalid value " + attributeValue + " for attribute " + attributeName + " for row");
                }

            }
            if (Float.isNaN(newStage)) throw new IOException("Required stage attribute missing in ratingCurveTableRecord");
            if (Float.isNaN(newDischarge)) throw new IOException("Required discharge attribute missing in ratingCurveTableRecord");
            // Equal values are allowed here and made strictly ascending below; comparisons use the
            // raw values of the previous row.
            if (newStage < stage) throw new IOException("Stages in rating curve table should be sorted ascending (" + newStage + " < " + stage + ')');
            if (newDischarge < discharge) throw new IOException("Discharges in rating curve table should be sorted ascending (" + newDischarge + " < " + discharge + ')');
            // With no offset given (NaN) both comparisons are false; an offset equal to the stage
            // is lowered, e.g. 2.0 at stage 2.0 becomes 1.99, and the lowered value then carries
            // to later rows.
            if(logScaleStageOffset > newStage) throw new IOException("LogScaleStageOffset ("+logScaleStageOffset+") should be lower than stage ("+newStage+')');
            if(logScaleStageOffset == newStage) {
                log.debug("Stage offset lowered with 0.01 "+header.getRatingCurveStageUnit() +", stage offset should be lower than stage and not equal to stage\n"+ header);
                logScaleStageOffset -= 0.01f;
            }
            // All four buffers are grown together so they stay parallel.
            if (size >= stages.length) {
                stages = FloatArrayUtils.ensureCapacity(stages, size + 1);
                discharges = FloatArrayUtils.ensureCapacity(discharges, size + 1);
                logScaleStageOffsets = FloatArrayUtils.ensureCapacity(logScaleStageOffsets, size + 1);
                flags = IntArrayUtils.ensureCapacity(flags, size + 1);
            }
            // equal values are nudged up so the stored stages and discharges stay strictly ascending
            correctedStage = newStage == stage ? Math.nextUp(correctedStage) : newStage;
            // Discharges 5, 5, 5 are stored as 5, nextUp(5), nextUp(nextUp(5)); the nudge builds
            // on the stored value, so each tie rises above the one before it.
            correctedDischarge = newDischarge == discharge ? Math.nextUp(correctedDischarge) : newDischarge;
            stages[size] = correctedStage;
            discharges[size] = correctedDischarge;
            flags[size] = newFlag;
            // Flags are passed to the handler only when at least one row has a nonzero flag.
            if (newFlag != 0) hasFlag = true;
            if (Float.isNaN(logScaleStageOffset)) {
                if (size==0) {
                    // When the first discharge is zero, the minimum stage is raised to that row's
                    // stage for the default offset.
                    float correctedMinStage = newDischarge == 0 ? Math.max(minStage, newStage) : minStage;
                    // E.g. minStage 0.5 and first stage 1.0 give 0; minStage -1.0 and first stage
                    // 0.2 give min(-1.0, 0.2) - 0.01 = -1.01; with discharge 0 at stage 0.3 and
                    // minStage -1.0, the corrected minimum is 0.3, which gives 0.
                    defaultStageOffset = newStage > 0 && correctedMinStage > 0 ? 0 : Math.min(correctedMinStage, newStage) -0.01f;
                    logScaleStageOffsets[size] = defaultStageOffset;
                } else {
                    // Reached only when the first row had no offset either, since an explicit
                    // offset carries over, so defaultStageOffset is always set here.
                    logScaleStageOffsets[size] = newStage > 0 ? 0 : defaultStageOffset;
                }
            } else 
                logScaleStageOffsets[size] = logScaleStageOffset;
            // The raw values are kept for the ordering checks and tie detection on the next row.
            stage = newStage;
            discharge = newDischarge;
            size++;
            // A row is an empty element: the first call moves to its closing tag, the second to
            // the next row or to the end of the table.
            reader.nextTag();
            reader.nextTag();
        }
        if (size < 2) throw new Exception("rating curve tables should at least contain two rows");
        reader.require(END_ELEMENT, null, "table");
        reader.nextTag();

        // Exact-length copies, so the handler never sees the unused tail of the buffers.
        contentHandler.setRatingCurveStageValues(FloatArrayUtils.copyOfRange(stages, 0, size));
        contentHandler.setRatingCurveDischargeValues(FloatArrayUtils.copyOfRange(discharges, 0, size));
        // logScaleStageOffset is non-NaN only if some row gave an offset; otherwise the computed
        // defaults are dropped and null is passed.
        contentHandler.setRatingCurveLogScaleStraightLineStageOffsets(Float.isNaN(logScaleStageOffset) ? null : FloatArrayUtils.copyOfRange(logScaleStageOffsets, 0, size));
        contentHandler.setRatingCurveFlags(hasFlag ? IntArrayUtils.copyOfRange(flags, 0, size) : null);
    }

    /**
     * Both date and time attributes are required and parsed in the current zone; nextTag moves to
     * the element's closing tag, which the caller then checks.
     */
    private long parseTime() throws Exception {
        final String dateText = reader.getAttributeValue(null, "date");
        if (dateText == null) throw new Exception("Attribute " + currentHeaderElement + "-date is missing");
        final String timeText = reader.getAttributeValue(null, "time");
        if (timeText == null) throw new Exception("Attribute " + currentHeaderElement + "-time is missing");
        final long time;
        try {
            time = fastDateFormat.parseToMillis(dateText, timeText);
        } catch (ParseException e) {
            throw new Exception("Not a valid data time for " + currentHeaderElement + ' ' + dateText + ' ' + timeText, e);
        }
        reader.nextTag();
        return time;
    }
}
