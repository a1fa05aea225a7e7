/*
 * Writes one or more TimeSeriesArray objects as delimited text rows to a PrintStream. Each time of
 * the first array gives one row, written first to last by write or last to first by writeInverted.
 * A row starts with optional columns for the line number, date and time, followed per array by its
 * value wrapped in the optional prefix and postfix, plus optional flag columns. Absent, unreliable
 * or NaN values print as the missing-value text. Options must be set before writing, and because
 * PrintStream records errors instead of throwing, each write and close checks that error state and
 * raises IOException.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.Flag;
import nl.ixvodex.util.timeseries.TimeSeriesArray;

/**
 * Deprecated, like the matching reader class. Each instance owns one PrintStream for its whole
 * life.
 */
@Deprecated
public class CsvTimeSeriesWriter {

    // =========================================================================

    private PrintStream printStream;
    /**
     * The printed number is the 1-based index of the time in the first array, not a count of lines
     * written.
     */
    private boolean lineNumberPrinted = false;
    private boolean datePrinted = false;
    private boolean timePrinted = false;
    private boolean flagAsIntPrinted = false;
    private boolean flagAsStringPrinted = false;
    /**
     * When set, write formats the date column one second early, so a time of exactly midnight
     * prints as 23.59.59 of the previous day. The time column and writeInverted do not apply this
     * shift.
     */
    private boolean correctDatetoPrint1To24Format = false;
    /**
     * Becomes true only through setNumberFormat. Until then, values print with Float.toString.
     */
    private boolean isNumberFormat = false;
    private NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Formatted in GMT once open sets the zone. Locale.US fixes the digits, independent of the
     * default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.US);
    private DateFormat timeFormat = new SimpleDateFormat("HH.mm.ss", Locale.US);
    /**
     * Printed in place of any value that is NaN, absent at the row's time, or marked unreliable.
     */
    private String missingValueText = "-999";
    private String commentLinePrefix = "#";
    private char columnSeparatorChar = ',';
    private String valuePreFix = null;
    private String valuePostFix = null;


    // =========================================================================

    public CsvTimeSeriesWriter(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("argument file");
        }
        // The file is written through a buffered stream, so output may only reach disk on close or
        // when an error check flushes it.
        open(FileUtils.newBufferedOutputStream(file));
    }

    // -------------------------------------------------------------------------

    public CsvTimeSeriesWriter(String path) throws IOException {
        // The String is turned into a File, so a null path fails in the File constructor before
        // the null check runs.
        this(new File(path));
    }

    // -------------------------------------------------------------------------

    public CsvTimeSeriesWriter(OutputStream out) {
        if (out == null) {
            throw new NullPointerException("argument out");
        }
        open(out);
    }

    // -------------------------------------------------------------------------

    private void open(OutputStream out) {
        dateFormat.setTimeZone(TimeZoneUtils.GMT);
        timeFormat.setTimeZone(TimeZoneUtils.GMT);
        // No charset is given, so text is encoded with the platform default.
        printStream = new PrintStream(out);
    }

    // -------------------------------------------------------------------------

    public void println() {
        printStream.println();
    }

    // -------------------------------------------------------------------------

    public void println(String text) {
        // Writes a line verbatim, for example a header, between or before the data rows.
        printStream.println(text);
    }

    // -------------------------------------------------------------------------

    public void write(TimeSeriesArray array) throws IOException {
        if (array == null) {
            throw new NullPointerException("argument array");
        }
        // Wraps the single array so its times drive the rows and it is the only value column.
        write(new TimeSeriesArray[]{array});
    }

    // -------------------------------------------------------------------------

    public void write(TimeSeriesArray[] arrays) throws IOException {
        if (arrays == null) {
            throw new NullPointerException("argument arrays");
        }
        // The first array alone decides which rows exist. A time present only in another array is
        // never written, and an empty arrays argument throws ArrayIndexOutOfBoundsException.
        TimeSeriesArray firstArray = arrays[0];
        // One Date object is reused for every row to avoid creating a new one per row.
        Date d = new Date();
        int n = firstArray.size();
        for (int i = 0; i < n; i++) {
            long time = firstArray.getTime(i);
            d.setTime(time);
            if (lineNumberPrinted) {
                printStream.print(i + 1);
                printStream.print(columnSeparatorChar);
            }
            if (datePrinted) {
                if (correctDatetoPrint1To24Format) {
                    // Subtracts 1000 milliseconds, which is one second.
                    printStream.print(dateFormat.format(d.getTime() - 1000));
                } else {
                    printStream.print(dateFormat.format(d));
                }
                printStream.print(columnSeparatorChar);
            }
            if (timePrinted) {
                printStream.print(timeFormat.format(d));
                printStream.print(columnSeparatorChar);
            }
            for (int j = 0; j < arrays.length; j++) {
                TimeSeriesArray a = arrays[j];
                // Each array is searched for the row's time, so the arrays need not share indices.
                // A result of -1 means the time is absent.
                int k = a.indexOfTime(time);
                float v = Float.NaN;
                // An unreliable value is printed as the missing text, even though its flag columns
                // still show its real flag.
                if (k != -1 && !a.isValueUnreliable(k)) {
                    v = a.getValue(k);
                }
                if (valuePreFix != null) {
                    printStream.print(valuePreFix);
                }
                if (Float.isNaN(v)) {
                    printStream.print(missingValueText);
                } else if (isNumberFormat) {
                    // Applies the caller's NumberFormat, whose locale may use a decimal comma that
                    // collides with a comma separator.
                    printStream.print(numberFormat.format(v));
                } else {
                    printStream.print(Float.toString(v));
                }
                // Flag columns come after the value and before the postfix, each preceded by the
                // separator, so enabling them adds columns per array.
                // A time the array lacks gets the flag of a missing value.
                if (flagAsIntPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(k == -1 ? Flag.ORIGINAL_MISSING.toByte() : a.getFlag(k));
                }
                if (flagAsStringPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(k == -1 ? Flag.ORIGINAL_MISSING.getName() : a.getFlagString(k));
                }
                if (valuePostFix != null) {
                    printStream.print(valuePostFix);
                }
                // A separator is printed only between arrays, so a row has no trailing separator.
                // For example, with line numbers on, i = 2, a first value of 2.5 and a second
                // array lacking the time, the row is "3,2.5,-999".
                if (j < arrays.length - 1) {
                    printStream.print(columnSeparatorChar);
                }
            }
            printStream.println();
        }
        // This is the only place write failures surface. The IOException carries no message, and
        // rows already printed are not undone.
        if (printStream.checkError()) {
            throw new IOException();
        }
    }

    // -------------------------------------------------------------------------

    public void writeInverted(TimeSeriesArray[] arrays) throws IOException {
        if (arrays == null) {
            throw new NullPointerException("argument arrays");
        }
        TimeSeriesArray firstArray = arrays[0];
        Date d = new Date();
        // Walks the first array from its last time to its first. Line numbers still come from i +
        // 1, so they count down.
        for (int i = firstArray.size() - 1; i >= 0; i--) {
            long time = firstArray.getTime(i);
            d.setTime(time);
            if (lineNumberPrinted) {
                printStream.print(i + 1);
                printStream.print(columnSeparatorChar);
            }
            if (datePrinted) {
                // Formats the date without the one-second shift that write applies.
                printStream.print(dateFormat.format(d));
                printStream.print(columnSeparatorChar);
            }
            if (timePrinted) {
                printStream.print(timeFormat.format(d));
                printStream.print(columnSeparatorChar);
            }
            for (int j = 0; j < arrays.length; j++) {
                TimeSeriesArray a = arrays[j];
                int k = a.indexOfTime(time);
                float v = Float.NaN;
                if (k != -1 && !a.isValueUnreliable(k)) {
                    v = a.getValue(k);
                }
                if (valuePreFix != null) {
                    printStream.print(valuePreFix);
                }
                if (Float.isNaN(v)) {
                    printStream.print(missingValueText);
                } else if (isNumberFormat) {
                    printStream.print(numberFormat.format(v));
                } else {
                    printStream.print(Float.toString(v));
                }
                // A time the array lacks gets the flag of a missing value.
                if (flagAsIntPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(k == -1 ? Flag.ORIGINAL_MISSING.toByte() : a.getFlag(k));
                }
                if (flagAsStringPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(k == -1 ? Flag.ORIGINAL_MISSING.getName() : a.getFlagString(k));
                }
                if (valuePostFix != null) {
                    printStream.print(valuePostFix);
                }
                if (j < arrays.length - 1) {
                    printStream.print(columnSeparatorChar);
                }
            }
            printStream.println();
        }
        if (printStream.checkError()) {
            throw new IOException();
        }
    }

    // -------------------------------------------------------------------------

    public void close() throws IOException {
        // Closing the PrintStream also closes the underlying stream, which for a File constructor
        // is the file itself.
        printStream.close();
        if (printStream.checkError()) {
            throw new IOException("Can not close");
        }
    }

    // -------------------------------------------------------------------------

    public String getMissingValueText() {
        return missingValueText;
    }

    // -------------------------------------------------------------------------

    public void setMissingValueText(String missingValueText) {
        if (missingValueText == null) {
            throw new NullPointerException("argument missingValueText");
        }
        this.missingValueText = missingValueText;
    }

    // -------------------------------------------------------------------------

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    // -------------------------------------------------------------------------

    public void setDateFormat(DateFormat dateFormat) {
        if (dateFormat == null) {
            throw new NullPointerException("argument dateFormat");
        }
        // The replacement format is used as given, with no GMT zone applied to it.
        this.dateFormat = dateFormat;
    }

    // -------------------------------------------------------------------------

    public String getCommentLinePrefix() {
        return commentLinePrefix;
    }

    // -------------------------------------------------------------------------

    public void setCommentLinePrefix(String commentLinePrefix) {
        if (commentLinePrefix == null) {
            throw new NullPointerException("argument commentLinePrefix");
        }
        this.commentLinePrefix = commentLinePrefix;
    }

    // -------------------------------------------------------------------------

    public char getColumnSeparatorChar() {
        return columnSeparatorChar;
    }

    // -------------------------------------------------------------------------

    public void setColumnSeparatorChar(char columnSeparatorChar) {
        this.columnSeparatorChar = columnSeparatorChar;
    }

    // -------------------------------------------------------------------------

    public String getValuePreFix() {
        return valuePreFix;
    }

    // -------------------------------------------------------------------------

    public void setValuePreFix(String valuePreFix) {
        if (valuePreFix == null) {
            throw new NullPointerException("argument valuePreFix");
        }
        this.valuePreFix = valuePreFix;
    }

    // -------------------------------------------------------------------------

    public String getValuePostFix() {
        return valuePostFix;
    }

    // -------------------------------------------------------------------------

    public void setValuePostFix(String valuePostFix) {
        if (valuePostFix == null) {
            throw new NullPointerException("argument valuePostFix");
        }
        this.valuePostFix = valuePostFix;
    }


    // -------------------------------------------------------------------------

    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    // -------------------------------------------------------------------------

    public void setTimeFormat(DateFormat timeFormat) {
        if (timeFormat == null) {
            throw new NullPointerException("argument timeFormat");
        }
        // Like the date format, the replacement format keeps its own time zone.
        this.timeFormat = timeFormat;
    }

    // -------------------------------------------------------------------------

    public boolean isLineNumberPrinted() {
        return lineNumberPrinted;
    }

    // -------------------------------------------------------------------------

    public void setLineNumberPrinted(boolean lineNumberPrinted) {
        this.lineNumberPrinted = lineNumberPrinted;
    }

    // -------------------------------------------------------------------------

    public boolean isDatePrinted() {
        return datePrinted;
    }

    // -------------------------------------------------------------------------

    public void setDatePrinted(boolean datePrinted) {
        this.datePrinted = datePrinted;
    }

    // -------------------------------------------------------------------------

    public boolean isTimePrinted() {
        return timePrinted;
    }

    // -------------------------------------------------------------------------

    public void setTimePrinted(boolean timePrinted) {
        this.timePrinted = timePrinted;
    }

    // -------------------------------------------------------------------------

    public boolean isFlagAsIntPrinted() {
        return flagAsIntPrinted;
    }

    // -------------------------------------------------------------------------

    public void setFlagAsIntPrinted(boolean flagAsIntPrinted) {
        this.flagAsIntPrinted = flagAsIntPrinted;
    }

    // -------------------------------------------------------------------------

    public boolean isFlagAsStringPrinted() {
        return flagAsStringPrinted;
    }

    // -------------------------------------------------------------------------

    public void setFlagAsStringPrinted(boolean flagAsStringPrinted) {
        this.flagAsStringPrinted = flagAsStringPrinted;
    }

    // -------------------------------------------------------------------------

    public void setNumberFormat(NumberFormat numberFormat) {
        // Once called, values always go through numberFormat. No call switches back to
        // Float.toString.
        this.isNumberFormat = true;
        this.numberFormat = numberFormat;
    }

    // -------------------------------------------------------------------------

    public void setCorrectDatetoPrint1To24Format(boolean correctDatetoPrint1To24Format) {
        this.correctDatetoPrint1To24Format = correctDatetoPrint1To24Format;
    }

    // ------------------------------------------------------------------------
    public boolean isCorrectDatetoPrint1To24Format() {
        return correctDatetoPrint1To24Format;
    }

}
