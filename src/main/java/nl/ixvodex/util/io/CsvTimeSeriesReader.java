/*
 * Reads numeric time series from delimited text lines and stores them into one or more
 * TimeSeriesArray objects. Each row is split on the separator and quote characters, its fields are
 * trimmed, and one value per requested column is parsed and put into the matching array. The time
 * of a row comes either from a date-time column, parsed with a GMT format, or from startTime
 * advanced by timeStepMillis for every kept row. All setters are meant to be called before read,
 * and readLine or skipLines can consume header lines first, since every call shares the position
 * of the single line reader.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;

/**
 * Reader for time series in CSV file format.
 */
@Deprecated
public class CsvTimeSeriesReader {

    // =========================================================================

    protected LineReader reader;

    // -------------------------------------------------------------------------

    private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat timeFormat = null;
    private final Set<String> missingValueTextSet = new HashSet<String>();
    /**
     * A parsed number exactly equal to this value is stored as NaN, after any prefix and postfix
     * have been stripped.
     */
    private float missingValue = -999.0F;
    protected char columnSeparatorChar = ',';
    protected char quoteChar = '"';
    private String valuePreFix = null;
    private String valuePostFix = null;
    private boolean ignoreDateTimesOutsidePeriod = false;
    /**
     * The value -1 means the file has no date-time column, so row times are generated from
     * startTime and timeStepMillis instead of parsed.
     */
    private int dateTimeColumnIndex = -1;
    private int timeColumnIndex = -1;
    private int rowStep = 1;
    private long startTime = Long.MIN_VALUE;
    /**
     * One hour by default. Generated times run startTime, startTime + step, startTime + 2 * step,
     * and so on, one per kept row.
     */
    private long timeStepMillis = 3600000L;

    // =========================================================================

    public CsvTimeSeriesReader(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("argument file");
        }
        // Keeps the default format lenient, which matches the rule setDateTimeFormat enforces on
        // any replacement format.
        dateTimeFormat.setLenient(true);
        // Bytes are decoded with the platform default charset. The same holds for the path and
        // stream constructors.
        open(new LineReader(file, Charset.defaultCharset()));
    }

    public CsvTimeSeriesReader(String path) throws IOException {
        if (path == null) {
            throw new NullPointerException("argument path");
        }
        dateTimeFormat.setLenient(true);
        open(new LineReader(path, Charset.defaultCharset()));
    }

    public CsvTimeSeriesReader(InputStream in) throws IOException {
        if (in == null) {
            throw new NullPointerException("argument in");
        }
        dateTimeFormat.setLenient(true);
        open(new LineReader(in, Charset.defaultCharset(), "reader"));
    }

    // =========================================================================

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTimeStepMillis() {
        return timeStepMillis;
    }

    public void setTimeStepMillis(long timeStepMillis) {
        // A zero step is rejected because it would give every generated row the same time. A
        // negative step is accepted and makes the generated times decrease.
        if (timeStepMillis == 0) {
            throw new IllegalArgumentException("timeStepMillis == 0");
        }
        this.timeStepMillis = timeStepMillis;
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(char quoteChar) {
        this.quoteChar = quoteChar;
    }

    public int getRowStep() {
        return rowStep;
    }

    public void setRowStep(int rowStep) {
        // Values of 1 or less keep every row. A value of n keeps one row and then discards the
        // next n - 1 lines.
        this.rowStep = rowStep;
    }

    private void open(LineReader reader) {
        // Only the default format gets GMT here. A format passed later to setDateTimeFormat keeps
        // whatever time zone it already has.
        dateTimeFormat.setTimeZone(TimeZoneUtils.GMT);
        this.reader = reader;
        this.reader.setCommentLinePrefix('#');
    }

    // -------------------------------------------------------------------------

    /**
     * Read time series from a file.
     * One time series is expected to be datetime column, the value column is given by the caller.
     *
     * @param timeSeriesArray time array to fill
     * @param valueColumn     index of col to be read
     * @throws IOException    most likely a read error
     * @throws ParseException if it fails to parse a datetime value
     */
    public void read(TimeSeriesArray timeSeriesArray, int valueColumn) throws IOException, ParseException {
        if (timeSeriesArray == null) {
            throw new NullPointerException("argument timeSeriesArray");
        }
        // Wraps the single array so the column-array overload does the work, reading only
        // valueColumn.
        TimeSeriesArray[] arrays = {timeSeriesArray};
        read(arrays, valueColumn);
    }

    /**
     * Read several time serie form a csv file
     * One time series is expected to be datetime column, the value column is given by the caller. value colum are expected to be consequent columns
     *
     * @param timeSeriesArrays time series to be read
     * @param firstValueColumn index of first value column, the next value will be read from consequent columns.
     * @throws IOException    most likely a read error
     * @throws ParseException if it fails to parse a datetime value
     */
    public void read(TimeSeriesArray[] timeSeriesArrays, int firstValueColumn) throws IOException, ParseException {
        if (timeSeriesArrays == null) {
            throw new NullPointerException("argument timeSeriesArrays");
        }
        int[] columnIndices = new int[timeSeriesArrays.length];
        for (int i = 0; i < columnIndices.length; i++) {
            // Value columns are consecutive. For example, three arrays with firstValueColumn 2
            // read columns 2, 3 and 4.
            columnIndices[i] = i + firstValueColumn;
        }
        read(timeSeriesArrays, columnIndices);
    }

    /**
     * Read several time series form a csv file
     *
     * @param timeSeriesArrays time series to be read
     * @param columnIndices    indices of the value cols to be read
     * @throws IOException    most likely a read error
     * @throws ParseException if it fails to parse a datetime value
     */
    public void read(TimeSeriesArray[] timeSeriesArrays, int[] columnIndices) throws IOException, ParseException {
        if (timeSeriesArrays == null) {
            throw new NullPointerException("argument timeSeriesArrays");
        }
        if (columnIndices == null) {
            throw new NullPointerException("argument columnIndices");
        }
        // Each row must have at least maxCol + 1 fields. For example, columnIndices {1, 3} needs 4
        // fields, and a shorter row ends the read with an IOException naming the file and line.
        final int maxCol = IntArrayUtils.max(columnIndices);
        // Starts one step before startTime, so the first increment below yields exactly startTime.
        // For example, startTime 0 with a one-hour step gives 0, 3600000, 7200000 for the first
        // three rows.
        long time = startTime - timeStepMillis;
        try {
            String[] rowItems;
            // A null result marks the end of input and ends the loop normally.
            while ((rowItems = reader.readLine(columnSeparatorChar, quoteChar)) != null) {
                TextUtils.trimElements(rowItems);
                if (maxCol >= rowItems.length) {
                    throw new IOException((maxCol + 1) + " columns required\n" + rowItems.length + " columns found\n" + reader.getFileAndLineNumber());
                }
                if (dateTimeColumnIndex != -1) {
                    String dateTimeText = rowItems[dateTimeColumnIndex];
                    // A text the format cannot parse throws ParseException, which the catch below
                    // rethrows with the file and line appended.
                    time = dateTimeFormat.parse(dateTimeText).getTime();
                } else {
                    time = time + timeStepMillis;
                }
                for (int i = 0; i < timeSeriesArrays.length; i++) {
                    TimeSeriesArray array = timeSeriesArrays[i];
                    String valueText = rowItems[columnIndices[i]];
                    // Values are stored immediately. If a later row fails, the earlier rows stay
                    // in the arrays.
                    array.putOriginal(time, parseValue(valueText));
                }
                if (rowStep > 1) {
                    // Skipped lines are read raw, without splitting or parsing. A generated time
                    // still advances only once per kept row, so rowStep 3 with a one-hour step
                    // places kept rows one hour apart.
                    for (int i = 2; i <= rowStep; i++) {
                        reader.readLine();
                    }
                }
            }
        } catch (ParseException e) {
            // Rebuilds the exception to add the reader's file and line to the message while
            // keeping the original error offset.
            throw new ParseException(ExceptionUtils.getMessage(e) + '\n' + reader.getFileAndLineNumber(), e.getErrorOffset());
        } catch (NumberFormatException e) {
            // A NumberFormatException from value parsing is likewise rethrown with the file and
            // line added.
            throw new NumberFormatException(ExceptionUtils.getMessage(e) + '\n' + reader.getFileAndLineNumber());
        }
    }

    // -------------------------------------------------------------------------

    protected float parseValue(String valueText) {
        int endIndex = valueText.length();
        // The missing-value texts are matched against the whole trimmed field, before any prefix
        // or postfix is removed.
        if (missingValueTextSet.contains(valueText)) {
            return Float.NaN;
        }
        int beginIndex = 0;
        if (valuePreFix != null) {
            // Only the length of the prefix is cut off; its characters are not compared. For
            // example, with prefix "$" the text "$12.5" becomes "12.5", and so would "x12.5".
            beginIndex = valuePreFix.length();
        }
        if (valuePostFix != null) {
            // With postfix "mm", the text "12.5mm" becomes "12.5". A text shorter than the prefix
            // and postfix together makes substring throw.
            endIndex = valueText.length() - valuePostFix.length();
        }
        valueText = valueText.substring(beginIndex, endIndex);
        float value = TextUtils.parseFloat(valueText);
        // An exact float comparison, so with the default -999 a field "-999.0" becomes NaN but
        // "-999.01" does not.
        if (value == missingValue) {
            return Float.NaN;
        }
        return value;
    }

    // -------------------------------------------------------------------------

    public String readLine() throws IOException {
        // Reads a raw line from the same reader that read uses, so calling it before read skips a
        // header line.
        return reader.readLine();
    }

    public int skipLines(int count) throws IOException {
        return reader.skipLines(count);
    }

    // -------------------------------------------------------------------------

    public void setMissingValueText(String missingValueText) {
        if (missingValueText == null) {
            throw new NullPointerException("argument missingValueText");
        }
        // Each call adds one more text to the set. Earlier texts are never replaced, and every one
        // of them maps to NaN.
        this.missingValueTextSet.add(missingValueText);
    }

    public String getValuePostFix() {
        return valuePostFix;
    }

    public void setValuePostFix(String valuePostFix) {
        // Unlike the prefix, null is accepted here and turns postfix stripping off.
        this.valuePostFix = valuePostFix;
    }

    // -------------------------------------------------------------------------

    public DateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(DateFormat dateTimeFormat) {
        if (dateTimeFormat == null) {
            throw new NullPointerException("argument dateTimeFormat");
        }
        // Rejects a non-lenient format. Callers must call setLenient(true) on it before passing it
        // in.
        if (!dateTimeFormat.isLenient()) {
            throw new IllegalArgumentException("It is not allowed to pass a none lenient format\ncall dateFormat.setLenient(true)");
        }
        this.dateTimeFormat = dateTimeFormat;
    }

    // -------------------------------------------------------------------------

    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    // -------------------------------------------------------------------------

    public void setTimeFormat(DateFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    // -------------------------------------------------------------------------

    public void setMissingValue(float missingValue) {
        this.missingValue = missingValue;
    }

    // -------------------------------------------------------------------------

    public char getColumnSeparatorChar() {
        return columnSeparatorChar;
    }

    public void setColumnSeparatorChar(char columnSeparatorChar) {
        this.columnSeparatorChar = columnSeparatorChar;
    }

    // -------------------------------------------------------------------------

    public boolean isIgnoreDateTimesOutsidePeriod() {
        return ignoreDateTimesOutsidePeriod;
    }

    public void setIgnoreDateTimesOutsidePeriod(boolean ignoreDateTimesOutsidePeriod) {
        this.ignoreDateTimesOutsidePeriod = ignoreDateTimesOutsidePeriod;
    }

    // -------------------------------------------------------------------------

    public int getDateTimeColumnIndex() {
        return dateTimeColumnIndex;
    }

    public void setDateTimeColumnIndex(int dateTimeColumnIndex) {
        // Indexes the trimmed fields of each row. It is not checked against the row length before
        // parsing.
        this.dateTimeColumnIndex = dateTimeColumnIndex;
    }

    // -------------------------------------------------------------------------

    public int getTimeColumnIndex() {
        return timeColumnIndex;
    }

    public void setTimeColumnIndex(int timeColumnIndex) {
        this.timeColumnIndex = timeColumnIndex;
    }

    // -------------------------------------------------------------------------

    public String getValuePreFix() {
        return valuePreFix;
    }

    public void setValuePreFix(String valuePreFix) {
        if (valuePreFix == null) {
            throw new NullPointerException("argument valuePreFix");
        }
        this.valuePreFix = valuePreFix;
    }

    // -------------------------------------------------------------------------

    public void close() throws IOException {
        // Closes the line reader. No read or readLine call should follow this.
        reader.close();
    }

}
