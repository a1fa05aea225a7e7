/*
 * Writes time series content as the rating curve XML that PiRatingCurveParser reads. Within each
 * series, every time entry with a value becomes one ratingCurve element. Its startDate is that
 * entry's time and its endDate is the time of the next entry with a value, so the last curve has
 * no endDate. serialize keeps the content, the writer and the current end time in fields that the
 * private write methods read, so those methods only work during a serialize call. Header elements
 * are written in the order the parser's header check expects.
 */
package nl.ixvodex.fews.pi;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

/**
 * Serializes rating curves in the PI rating curve format.
 */
public class PiRatingCurveSerializer implements XmlSerializer<TimeSeriesContent> {
    private TimeSeriesContent content = null;
    private XMLStreamWriter writer = null;
    private String virtualFileName = null;
    private boolean writeTimeZone = true;
    /**
     * Decimals for minStage, maxStage, stage and offset values; discharges always use 6.
     */
    private int stageNumberOfDecimals = 6;
    /**
     * Small caches of formatted strings: slot 0 for startDate, 1 for endDate and 3 for the
     * creation time, so a time formatted again in the same slot is not reformatted.
     */
    private long[] cachedTimes = new long[4];
    private String[] cachedDateStrings = new String[4];
    private String[] cachedTimeStrings = new String[4];
    /**
     * End of the curve being written; Long.MAX_VALUE means there is no endDate.
     */
    private long ratingCurveEndTime = Long.MAX_VALUE;
    private FastDateFormat dateFormat = null;
    private FastDateFormat timeFormat = null;
    /**
     * Scratch buffer reused by every TextUtils.format call.
     */
    private char[] charBuffer = new char[20];
    /**
     * Compared by getIntId: comment and flag output need VERSION_1_12 or later.
     */
    private PiVersion piVersion;

    public PiRatingCurveSerializer() {
        // With this default, comments and row flags are never written.
        piVersion =  PiVersion.VERSION_1_10;
    }

    public PiRatingCurveSerializer(PiVersion piVersion) {
        this.piVersion = piVersion;
    }

    @Override
    public void serialize(final TimeSeriesContent content, final XMLStreamWriter writer, final String virtualFileName) throws Exception {
        this.content = content;
        this.writer = writer;
        this.virtualFileName = virtualFileName;
        dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", content.getDefaultTimeZone(), Locale.US, dateFormat);
        timeFormat = FastDateFormat.getInstance("HH:mm:ss", content.getDefaultTimeZone(), Locale.US, timeFormat);
        // Clears cached strings from an earlier call, which may have used another zone; the cache
        // check needs a non-null date string to reuse an entry.
        cachedDateStrings = new String[4];
        writer.writeStartDocument();
        writer.writeStartElement("RatingCurves");
        writer.setDefaultNamespace("http://www.ixvodex.nl/fews/PI");
        writer.writeNamespace("", "http://www.ixvodex.nl/fews/PI");
        writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.writeAttribute("xsi:schemaLocation", PiSchemaLocations.get("pi_ratingcurves.xsd"));

        if (writeTimeZone)
            writeElement("timeZone", String.valueOf(content.getDefaultTimeZone().getRawOffset() / 3600000d));

        final int n = content.getTimeSeriesCount();
        for (int i = 0; i < n; ++i) {
            content.setTimeSeriesIndex(i);
            // Index of the previous entry with a value; that curve is written once the next such
            // entry is found, whose time becomes its end. With t0, t1 missing and t2, the curve at
            // t0 ends at t2 and the curve at t2 has no end.
            int timeIndex = -1;
            final int m = content.getContentTimeCount();
            for (int j = 0; j < m; ++j) {
                content.setContentTimeIndex(j);
                if (content.isValueMissing()) continue;

                if (timeIndex != -1) {
                    ratingCurveEndTime = content.getTime();
                    // The write methods read the current index, so it is moved back; the next pass
                    // sets j + 1 itself.
                    content.setContentTimeIndex(timeIndex);
                    writeRatingCurve();
                }
                timeIndex = j;
            }
            if (timeIndex != -1) {
                ratingCurveEndTime = Long.MAX_VALUE;
                content.setContentTimeIndex(timeIndex);
                if (!content.isValueMissing()) writeRatingCurve();
            }
        }

        writer.writeEndElement();
    }

    public void setStageNumberOfDecimals(final int numberOfDecimals) {
        this.stageNumberOfDecimals = numberOfDecimals;
    }

    public void setWriteTimeZone(final boolean writeTimeZone) {
        this.writeTimeZone = writeTimeZone;
    }

    private void writeRatingCurve() throws Exception {
        writer.writeStartElement("ratingCurve");
        writeHeader();
        writeTable();
        writer.writeEndElement();
    }

    private void writeHeader() throws Exception {
        final TimeSeriesHeader header = content.getTimeSeriesHeader();
        // For a header that is not a PiTimeSeriesHeader, the Pi-only fields are taken from an
        // empty header.
        final PiTimeSeriesHeader piHeader = header instanceof PiTimeSeriesHeader ? (PiTimeSeriesHeader) header : new PiTimeSeriesHeader();
        writer.writeStartElement("header");
        // Falls back to "unknown" because the parser requires a locationId.
        writeElement("locationId", header.getLocationId() == null ? "unknown" : header.getLocationId());
        final int n = header.getQualifierCount();
        for (int i = 0; i < n; ++i) writeElement("qualifierId", header.getQualifierId(i));

        writePeriod();

        writeOptionalElement("longName", piHeader.getLongName());
        writeOptionalElement("stationName", header.getLocationName());
        writeElement("stageUnit", header.getRatingCurveStageUnit());
        writeElement("dischargeUnit", header.getRatingCurveDischargeUnit());
        writeOptionalElement("sourceOrganisation", piHeader.getSourceOrganisation());
        writeOptionalElement("sourceSystem", piHeader.getSourceSystem());
        writeOptionalElement("fileDescription", piHeader.getFileDescription());
        if (piVersion.getIntId() >= PiVersion.VERSION_1_12.getIntId()) {
            writeOptionalElement("comment", content.getComment());
        }
        // Long.MIN_VALUE means no creation time, so both elements are left out.
        if (header.getCreationTime() != Long.MIN_VALUE) {
            updateDateTimeStringCache(header.getCreationTime(), 3);
            writeElement("creationDate", cachedDateStrings[3]);
            writeElement("creationTime", cachedTimeStrings[3]);
        }

        writeOptionalElement("region", piHeader.getRegion());

        writer.writeEndElement();
    }

    private void writeTable() throws Exception {
        writer.writeStartElement("table");

        writeElement("interpolationMethod", content.getRatingCurveTableInterpolationMethod().getName());
        writeElement("minStage", format(content.getRatingCurveTableMinStage(), stageNumberOfDecimals));
        writeElement("maxStage", format(content.getRatingCurveTableMaxStage(), stageNumberOfDecimals));

        final int rowCount = content.getRatingCurveTableRowCount();
        float[] stages = new float[rowCount];
        float[] discharges = new float[rowCount];
        float[] stageOffsets = new float[rowCount];
        int[] flags = new int[rowCount];
        content.readRatingCurveTableStageValues(stages);
        content.readRatingCurveTableDischargeValues(discharges);
        content.readRatingCurveTableLogScaleStageOffsetValues(stageOffsets);
        content.readRatingCurveTableFlags(flags);
        // An offset is written only when it differs from the previous row, starting from 0; the
        // parser carries an offset over to later rows. Offsets 0, 0, -1, -1 are written on the
        // third row only. A row without an offset (NaN) writes none.
        float stageOffset = 0;
        for (int i = 0; i < rowCount; ++i) {
            writer.writeEmptyElement("row");
            float value = stages[i];
            writer.writeAttribute("stage", format(value, stageNumberOfDecimals));
            // Discharges always use 6 decimals, whatever stageNumberOfDecimals is set to.
            writer.writeAttribute("discharge", format(discharges[i], 6));
            float newStageOffset = stageOffsets[i];
            if (newStageOffset != stageOffset && !Float.isNaN(newStageOffset)) {
                writer.writeAttribute("logScaleStageOffset", format(stageOffsets[i], stageNumberOfDecimals));
                stageOffset = newStageOffset;
            }
            int flag = flags[i];
            // Zero flags are left out, and flags are written only from VERSION_1_12 on.
            if (flag != 0 && piVersion.getIntId() >= PiVersion.VERSION_1_12.getIntId())
                writer.writeAttribute("flag", Integer.toString(flag));
        }

        writer.writeEndElement();
    }

    private void writePeriod() throws XMLStreamException {
        final long time = content.getTime();
        writeTime("startDate", time, 0);
        // An endDate exists only when serialize found a later entry with a value.
        if (ratingCurveEndTime != Long.MAX_VALUE)
            writeTime("endDate", ratingCurveEndTime, 1);
    }

    private void writeTime(final String name, final long time, final int cacheIndex) throws XMLStreamException {
        // A time of Long.MIN_VALUE writes no element at all.
        if (time == Long.MIN_VALUE) return;
        writer.writeEmptyElement(name);
        updateDateTimeStringCache(time, cacheIndex);
        writer.writeAttribute("date", cachedDateStrings[cacheIndex]);
        writer.writeAttribute("time", cachedTimeStrings[cacheIndex]);
    }

    private void updateDateTimeStringCache(final long time, final int cacheIndex) {
        // Initial cache times are 0, so the null check makes a time of 0 in an empty slot still
        // get formatted.
        if (cachedTimes[cacheIndex] == time && cachedDateStrings[cacheIndex] != null) return;
        cachedTimes[cacheIndex] = time;
        cachedDateStrings[cacheIndex] = dateFormat.format(time);
        cachedTimeStrings[cacheIndex] = timeFormat.format(time);
    }

    private void writeOptionalElement(String elementName, String s) throws XMLStreamException {
        if (s == null) return;
        // Blank strings are skipped as well as nulls.
        if (s.trim().isEmpty()) return;
        writeElement(elementName, s);
    }

    private void writeElement(final String name, final String value) throws XMLStreamException {
        writer.writeStartElement(name);
        writer.writeCharacters(value);
        writer.writeEndElement();
    }

    private String format(final float x, final int numberOfDecimals) {
        // Infinities are written as "-INF" and "INF"; the parser reads "INF" back only for
        // maxStage.
        if (x == Float.NEGATIVE_INFINITY) return "-INF";
        if (x == Float.POSITIVE_INFINITY) return "INF";
        return TextUtils.format(x, '.', 0, numberOfDecimals, charBuffer);
    }
}
