/*
 * Reads a dBase-style table from a stream that may be gzip-compressed. The constructor reads the
 * header and the column descriptors, which leaves the stream at the first record. After that,
 * next() and skip() move forward one fixed-length record at a time into the shared rowBuffer. The
 * typed getters decode fields of whichever record is current, using each column's byte offset and
 * width. In the compressed variant a column can also carry a little-endian binary integer encoding
 * and a string dictionary taken from the header. Reading only goes forward, and the getters share
 * scratch buffers and lazily created formats held as instance state.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.SafeGZipInputStream;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

import org.apache.log4j.Logger;

/**
 * A reader for the Dbase III+ file format.
 */
@SuppressWarnings({"SameParameterValue", "ReturnOfNull"})
public final class DBaseFileReader implements Closeable {
    private final static Logger log = Logger.getLogger(DBaseFileReader.class);

    // Decodes column names, dictionary entries and text fields.
    private final Charset charset;
    // Used for the header's update date, for parsing and formatting dates, and for the raw-offset
    // correction of timestamps.
    private final TimeZone timeZone;
    // Every header and record read goes through this stream, and multi-byte header fields are read
    // little-endian.
    private final LittleEndianDataInputStream in;
    private final String virtualFileName;
    // Milliseconds computed by readTime() from the header's year, month and day bytes.
    private final long updateTime;

    // Record count from the header; next() stops once this many records have been returned, and
    // deleted records it passes over are not counted.
    private final int rows;
    // Only the supported columns, so memo and zero-width columns are absent and indexes here can
    // differ from descriptor order.
    private final DBaseColumn[] columns;
    // Keyed by upper-cased name; if two names differ only in case, the later column wins.
    private final Map<String, DBaseColumn> columnMap;
    // True only for a VII file read through gzip; it adds the per-column encoding fields to the
    // header and makes binary field values possible.
    private final boolean compressed;
    // When true, skip() jumps over whole records without reading their deletion flags.
    private final boolean noDeletedRows;

    // Scratch char buffer for decoding, grown on demand and reused by getString and
    // readDictionary.
    private char[] tempBuffer = new char[20];
    // Grows to the longest dictionary entry read so far.
    private byte[] tempByteBuffer = ByteArrayUtils.EMPTY_ARRAY;

    private final DBaseVersion version;
    private FastDateFormat dateFormat = null;
    private FastDateFormat timeStampFormat = null;

    // Holds the current record, whose byte 0 is the deletion flag, so column offsets start at 1;
    // it is assigned last in the constructor, and the finally block uses that.
    private byte[] rowBuffer;
    // Zero-based index of the current record among those returned; -1 until the first next().
    private int currentRow = -1;
    // Rows passed over by skip() that have not yet been added to currentRow; the next call to
    // next() adds them.
    private int skipped = 0;


    //--- construction ----------------------------------------------------------------------------------------------------

    public DBaseFileReader(final File file, final Charset charset, final TimeZone timeZone) throws IOException {
        // The file length lets the constructor detect a file with no room for deleted records; a
        // name ending in dbz also selects gzip input.
        this(FileUtils.newBufferedInputStream(file), file.getPath(), file.length(), charset, timeZone);
    }

    public DBaseFileReader(final InputStream inputStream, final String virtualFileName, final Charset charset, final TimeZone timeZone) throws IOException {
        // A size of 0 stands for an unknown size.
        this(inputStream, virtualFileName, 0, charset, timeZone);
    }

    public DBaseFileReader(final InputStream inputStream, final String virtualFileName, final long fileSize, final Charset charset, final TimeZone timeZone) throws IOException {
        // Gzip is chosen when the name's extension is dbz, in any case; a null name means plain
        // input.
        this(inputStream, virtualFileName, fileSize, charset, timeZone, virtualFileName != null && "dbz".equalsIgnoreCase(FileUtils.getFileExt(virtualFileName)));
    }

    public DBaseFileReader(final InputStream inputStream, final String virtualFileName, final long fileSize, final Charset charset, final TimeZone timeZone, final boolean gz) throws IOException {
        if (inputStream == null)
            throw new IllegalArgumentException("inputStream == null");
        if (charset == null)
            throw new IllegalArgumentException("charset == null");
        if (timeZone == null)
            throw new IllegalArgumentException("timeZone == null");
        // If anything throws before rowBuffer is set, the finally block closes the caller's
        // stream; on success the stream stays open until close().
        try {
            this.virtualFileName = virtualFileName;
            this.charset = charset;
            this.timeZone = timeZone;
            if (gz) {
                in = new LittleEndianDataInputStream(new UnsyncBufferedInputStream(new AsynchronousInputStream(new SafeGZipInputStream(inputStream))));
            } else {
                in = new LittleEndianDataInputStream(inputStream);
            }
            // Only the low three bits of the first byte select the variant, e.g. 0x83 & 0x7 = 3
            // gives IV; this switch, not DBaseVersion.getVersion(), does the mapping.
            final int versionByte = in.readUnsignedByte();
            final int fileType = versionByte & 0x7;
            switch (fileType) {
                case 3:
                    version = DBaseVersion.IV;
                    break;
                case 4:
                    version = DBaseVersion.VII;
                    break;
                case 5:
                    version = DBaseVersion.FOX_PRO;
                    break;
                default:
                    throw new IOException("Unsupported DBF file Type " + fileType + '\n' + virtualFileName);
            }
            // A gzip-wrapped IV or FOX_PRO file is decompressed but parsed with the plain layout.
            this.compressed = version == DBaseVersion.VII && gz;
            // The header fields are read strictly in file order, so each step must stay in this
            // sequence for the stream to line up.
            updateTime = readTime();
            rows = in.readInt();
            final int maxColumnNameLength;
            // The compressed header stores the name width in an extra byte; otherwise it is 31 for
            // VII and 10 for the rest, and readColumns reads width + 1 name bytes.
            if (compressed)
                maxColumnNameLength = in.readUnsignedByte();
            else if (version == DBaseVersion.VII)
                maxColumnNameLength = 31;
            else
                maxColumnNameLength = 10;
            final int headerLength = in.readUnsignedShort();
            final int rowLength = in.readUnsignedShort();
            // Skips the reserved header bytes so that the stream reaches the first column
            // descriptor.
            IOUtils.skipFully(in, 20);
            columns = readColumns(headerLength, maxColumnNameLength);
            columnMap = createColumnMap(columns);
            // If the file is exactly the header plus rows full records plus one trailing byte,
            // there is no room for deleted records; e.g. a header of 97, a row length of 50 and 10
            // rows need 598 bytes.
            noDeletedRows = compressed || fileSize == headerLength + rowLength * rows + 1;
            // Allocated last: a non-null buffer tells the finally block that construction
            // succeeded.
            rowBuffer = new byte[rowLength];
        } finally {
            if (rowBuffer == null)
                inputStream.close();
        }
    }

    //--- props -----------------------------------------------------------------------------------------------------

    public Charset getCharset() {
        return charset;
    }

    public int getRows() {
        return rows;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getColumns() {
        return columns.length;
    }

    public DBaseColumn getColumn(final String name) {
        // Case-insensitive lookup; memo and zero-width columns are not in the map, so they give
        // null.
        return columnMap.get(name.toUpperCase());
    }

    public DBaseColumn getColumn(final int index) {
        // The index counts only supported columns.
        return columns[index];
    }

    //--- row access ------------------------------------------------------------------------------------------------

    public boolean next() throws IOException {
        // Adds the rows skipped since the last call before moving on.
        currentRow += skipped;
        skipped = 0;
        // E.g. with rows = 3 the third call leaves currentRow at 2, and the fourth call returns
        // false without reading.
        if (currentRow + 1 == rows)
            return false;
        currentRow++;
        // rows marked with '*' are deleted and skipped
        do {
            // A deleted record is read in full and discarded, and the loop goes on to the
            // following record without advancing currentRow.
            IOUtils.readFully(in, rowBuffer);
        } while (rowBuffer[0] == '*');
        return true;
    }

    public void skip(int nrOfRows) throws IOException {
        // The bound covers rows already returned plus pending skips plus this request.
        if (currentRow + skipped + nrOfRows > rows)
            throw new EOFException("currentRow + nrOfRows > rows");
        skipped += nrOfRows;
        if (noDeletedRows) {
            // Fast path: e.g. 5 rows of 50 bytes skips 250 bytes.
            IOUtils.skipFully(in, nrOfRows * rowBuffer.length);
            return;
        }
        // Reads each record's flag byte and then skips the rest, so a deleted record does not
        // reduce the remaining count.
        while (nrOfRows > 0) {
            byte ch = in.readByte();
            IOUtils.skipFully(in, rowBuffer.length - 1);
            if (ch != '*')
                nrOfRows--;
        }
    }

    private long readTime() throws IOException {
        // The header stores a two-digit year, then the month and the day.
        int year = in.readUnsignedByte();
        final int month = in.readUnsignedByte();
        final int day = in.readUnsignedByte();
        // A byte above 90 is read as 1900 + byte and any other as 2000 + byte, e.g. 95 + 1900 and
        // 5 + 2000.
        if (year > 90)
            year += 1900;
        else
            year += 2000;
        // Hour, minute, second and millisecond keep the calendar's initial values, which come from
        // the current time.
        final Calendar c = new GregorianCalendar(timeZone, Locale.US);
        c.set(Calendar.YEAR, year);
        // Calendar months count from zero.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.getTime().getTime();
    }

    private DBaseColumn[] readColumns(final int headerLength, final int maxColumnNameLength) throws IOException {
        // Each descriptor is the name (width + 1 bytes), 1 type byte, 4 skipped, 1 length, 1
        // decimals and 14 skipped, giving width + 22 bytes.
        final int columnDescriptorSize = 22 + maxColumnNameLength;
        // 33 bytes are the fixed header plus the terminator, and the compressed layout adds its
        // name-width byte.
        final int commonDescriptorSize = compressed ? 34 : 33;
        // E.g. a plain IV header of 97 bytes gives (97 - 33) / 32 = 2 columns; any remainder is
        // skipped after the terminator.
        final int columnCount = (headerLength - commonDescriptorSize) / columnDescriptorSize;
        if (columnCount < 0)
            throw new IOException("Corrupt dbf file, header length " + headerLength + " too small " + virtualFileName);
        final DBaseColumn[] res = new DBaseColumn[columnCount];
        int j = 0;
        // Starts at 1 because byte 0 of each record is the deletion flag.
        int pos = 1;
        for (int i = 0; i < columnCount; i++) {
            // Trimmed of blanks and NULs; an all-blank name becomes null.
            final String name = getString(IOUtils.readBytes(in, maxColumnNameLength + 1), 0, maxColumnNameLength + 1);
            final char typeChar = (char) in.readUnsignedByte();
            IOUtils.skipFully(in, 4);
            final int length = in.readUnsignedByte();
            assert length >= 0;
            assert length <= 255;
            int decimalCount = in.readUnsignedByte();
            IOUtils.skipFully(in, 14);
            // A zero-width column is dropped and leaves pos unchanged.
            if (length == 0)
                continue;
            if (decimalCount < 0)
                throw new IOException("Corrupt dbf file, negative number of decimals " + decimalCount + " for column " + name + ' ' + virtualFileName);
            // sometimes the number of decimals in the file header exceeds the field length
            // in such cases adjust the number of decimals to prevent problems
            if (!compressed && decimalCount > length - 2)
                decimalCount = Math.max(0, length - 2);
            // memo columns are not supported
            if (typeChar == 'M') {
                if (log.isDebugEnabled())
                    log.debug(name + " column skipped, memo columns are not supported\n" + virtualFileName);
                // The memo field still occupies record bytes, so pos must advance for the later
                // offsets to stay right.
                pos += length;
                continue;
            }
            // 'F' columns are read as NUMERIC; an unknown type char aborts the read.
            final DBaseColumnType type = typeChar == 'F' ? DBaseColumnType.NUMERIC : DBaseColumnType.getByChar(typeChar);
            if (type == null)
                throw new IOException("Unknown column type " + typeChar + " for column " + name + ' ' + virtualFileName);
            final String[] dictionary;
            final NumberType intType;
            if (compressed && type == DBaseColumnType.CHARACTER) {
                // A dictionary makes the field an unsigned index of length bytes, e.g. length 2
                // gives a 16-bit index; with no dictionary the field stays text.
                dictionary = readDictionary();
                intType = dictionary == null ? null : NumberType.getUnsignedIntType(length * 8);
            } else if (compressed && (type == DBaseColumnType.NUMERIC || type == DBaseColumnType.DATE)) {
                dictionary = null;
                // Code 0 marks a signed binary integer of length bytes, and any other code means
                // the field stays text.
                final int code = in.readInt();
                intType = code == 0 ? NumberType.getSignedIntType(length * 8) : null;
            } else if (compressed) {
                // Other types still carry the 4-byte code, which is read so that the next
                // descriptor lines up.
                final int code = in.readInt();
                assert code == 0;
                intType = null;
                dictionary = null;
            } else {
                intType = null;
                dictionary = null;
            }
            res[j++] = new DBaseColumn(this, name, type, pos, length, decimalCount, intType, dictionary);
            pos += length;
        }
        // Consumes the terminator byte that follows the descriptors.
        in.readUnsignedByte();  // terminator byte
        // skip any extra unused descriptor bytes
        final int expectedHeaderLength = commonDescriptorSize + columnCount * columnDescriptorSize;
        if (headerLength > expectedHeaderLength)
            IOUtils.skipFully(in, headerLength - expectedHeaderLength);
        // The array is shrunk when memo or zero-width columns were dropped.
        return j == columnCount ? res : ObjectArrayUtils.resize(res, new DBaseColumn[j]);
    }

    private static Map<String, DBaseColumn> createColumnMap(final DBaseColumn[] columns) {
        final Map<String, DBaseColumn> res = new HashMap<>(columns.length);
        for (final DBaseColumn column : columns)
            res.put(column.getName().toUpperCase(), column);
        return res;
    }

    private String[] readDictionary() throws IOException {
        // The size is a 4-byte int, and each entry that follows is a length byte (0 to 255) and
        // that many bytes in the reader's charset.
        final int dictionarySize = in.readInt();
        if (dictionarySize < 0)
            throw new IOException("Corrupt dbf file, negative dictionary size " + dictionarySize + ' ' + virtualFileName);
        if (dictionarySize == 0)
            return null;
        // the list grows while entries are read, so a size beyond the actual content ends with an EOFException
        final List<String> res = new ArrayList<>(Math.min(dictionarySize, 1024));
        for (int i = 0; i < dictionarySize; i++) {
            final int length = in.readUnsignedByte();
            if (tempByteBuffer.length < length)
                tempByteBuffer = new byte[length];
            IOUtils.readFully(in, tempByteBuffer, 0, length);
            if (tempBuffer.length < length)
                tempBuffer = new char[length];
            res.add(IOUtils.toString(tempByteBuffer, 0, length, charset, tempBuffer));
        }
        return res.toArray(new String[res.size()]);
    }

    private String getString(final byte[] buffer, final int pos, final int length) {
        // Bytes up to and including space, such as NUL padding, are trimmed at both ends, e.g. "
        // AB " gives "AB"; an all-blank field gives null.
        final int start = trimLeft(buffer, pos, length);
        if (start == -1)
            return null;
        final int end = trimRight(buffer, pos, length);
        final int trimmedLength = end - start + 1;
        if (tempBuffer.length < trimmedLength)
            tempBuffer = new char[trimmedLength];
        return IOUtils.toString(buffer, start, trimmedLength, charset, tempBuffer);
    }

    public String getString(final DBaseColumn column) throws IOException {
        // Converts any column of the current record to text: binary doubles and timestamps first,
        // then binary-coded columns, and otherwise the trimmed raw bytes.
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        if (currentRow == -1)
            throw new IllegalStateException("No current row, first call next()");
        final DBaseColumnType type = column.getType();
        if (type == DBaseColumnType.DOUBLE) {
            assert version == DBaseVersion.VII;
            final double value = getDouble(column);
            if (Double.isNaN(value))
                return null;
            return Double.toString(value);
        }
        if (type == DBaseColumnType.TIME_STAMP) {
            assert version == DBaseVersion.VII;
            final long value = getTimeStamp(column, Long.MIN_VALUE);
            if (value == Long.MIN_VALUE)
                return null;
            return getTimeStampFormat().format(value);
        }
        // Only binary-coded columns enter this switch; a type without a case here falls through to
        // the plain text read below.
        if (column.getIntType() != null)
            switch (type) {
                case CHARACTER:
                    if (column.getDictionarySize() == 0)
                        return getString(rowBuffer, column.getPos(), column.getLength());
                    else {
                        final int intValue = BinaryUtils.getInt(rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN);
                        // The int type's missing-value sentinel means an empty field.
                        if (intValue == column.getIntType().getDefaultMissingValue())
                            return null;
                        return column.getDictionaryString(intValue);
                    }
                case NUMERIC:
                    final long scaledValue = getScaledValue(column, Long.MIN_VALUE);
                    if (scaledValue == Long.MIN_VALUE)
                        return null;
                    // With decimals the text is built from the digits, e.g. -1234 with 2 decimals
                    // gives "-12.34" and 5 with 3 decimals gives "0.005".
                    if (column.getDecimals() == 0)
                        return Long.toString(scaledValue);
                    final String text = Long.toString(Math.abs(scaledValue));
                    final String sign = scaledValue < 0 ? "-" : "";
                    if (text.length() < column.getDecimals())
                        return sign + "0." + TextUtils.padLeft(text, column.getDecimals(), '0');
                    // When the digit count equals the decimals, nothing comes before the dot, e.g.
                    // 12 with 2 decimals gives ".12".
                    return sign + text.substring(0, text.length() - column.getDecimals()) + '.' + text.substring(text.length() - column.getDecimals());
                case LOGICAL:
                    final byte ch = rowBuffer[column.getPos()];
                    // Known letters return constants and a blank means no value; any other byte
                    // becomes a one-character string in the platform default charset.
                    switch (ch) {
                        case 'T':
                            return "T";
                        case 'F':
                            return "F";
                        case 'Y':
                            return "Y";
                        case 'N':
                            return "N";
                        case 't':
                            return "t";
                        case 'f':
                            return "f";
                        case 'y':
                            return "y";
                        case 'n':
                            return "n";
                        case ' ':
                            return null;
                        default:
                            return new String(rowBuffer, column.getPos(), 1);
                    }
                case DATE:
                    final long date = getTimeStamp(column, Long.MIN_VALUE);
                    if (date == Long.MIN_VALUE)
                        return null;
                    // Dates are written as yyyyMMdd in the reader's time zone.
                    return getDateFormat().format(date);
            }
        // Text fields and every column without a binary encoding are returned as trimmed text.
        return getString(rowBuffer, column.getPos(), column.getLength());
    }

    //--- primitive access ----------------------------------------------------------------------------------------

    public long getScaledValue(final DBaseColumn column, final long defaultValue) throws IOException {
        // Returns the number in units of the column's last decimal place, e.g. "12.5" with 2
        // decimals gives 1250; an empty field gives defaultValue.
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        final NumberType intType = column.getIntType();
        if (intType == null)
            return parseValue(column, defaultValue);
        // Binary columns already hold the scaled integer, and the type's missing sentinel maps to
        // defaultValue.
        final long res = BinaryUtils.getLong(rowBuffer, column.getPos(), intType, ByteOrder.LITTLE_ENDIAN);
        return res == intType.getDefaultMissingValue() ? defaultValue : res;
    }

    private long parseValue(final DBaseColumn column, final long defaultValue) throws IOException {
        // Parses optional leading blanks or NULs, an optional sign, digits with at most one dot,
        // and optional trailing blanks; anything after a trailing blank is ignored, e.g. "12 34"
        // gives 12.
        final byte[] rowBuffer = this.rowBuffer;
        int i = column.getPos();
        final int n = i + column.getLength();
        // skip empty space
        for (; i < n; i++) {
            final byte ch = rowBuffer[i];
            if (ch != ' ' && ch != 0)
                break;
        }
        // An all-blank field, or a sign with nothing after it, gives defaultValue.
        if (i == n)
            return defaultValue;
        final byte firstChar = rowBuffer[i];
        final boolean negative = firstChar == '-';
        if (negative || firstChar == '+')
            i++;
        if (i == n)
            return defaultValue;
        long res = 0;
        int decimals = 0;
        int digitCount = 0;
        boolean decimalCh = false;
        for (; i < n; i++) {
            final byte ch = rowBuffer[i];
            final long digit = ch - '0';
            // The subtraction leaves any non-digit outside 0..9.
            if (digit < 0 || digit > 9) {
                if (ch != '.') {
                    // scientific notation is rejected
                    if (ch == 'E' || ch == 'e')
                        throw new IOException("Not a valid file. Scientific number notation not according dbase III specification "
                                + getString(column) + " at column " + column + " at row " + (currentRow + 1) + ' ' + virtualFileName);
                    else if (ch == ' ' || ch == 0)
                        break;
                    else
                        return defaultValue;
                }
                // A second dot makes the field invalid.
                if (decimalCh)
                    // we already have a dot
                    return defaultValue;
                decimalCh = true;
                continue;
            }
            if (decimalCh)
                decimals++;
            res *= 10;
            res += digit;
            digitCount++;
        }
        // E.g. " -3.5" with 2 decimals: the digits give 35 with 1 decimal, scale() makes 350, and
        // the sign gives -350.
        res = scale(column, res, decimals, digitCount);
        return negative ? -res : res;
    }

    private long scale(final DBaseColumn column, long value, int decimals, int digitCount) {
        // Pads with zeros up to the header's decimals, or drops extra trailing zeros, e.g. 1250
        // with 3 decimals for a 2-decimal column gives 125.
        final int decimalCount = column.getDecimals();
        for ( ; decimals < decimalCount; decimals++) {
            value *= 10;
            digitCount++;
        }
        for (; decimals > decimalCount; decimals--) {
            // A nonzero digit beyond the header's decimals cannot be dropped without losing value,
            // e.g. 1255 with 3 decimals.
            if (value % 10 != 0)
                throw new IllegalStateException("More decimals found than specified in header " + virtualFileName);
            value /= 10;
        }
        // The count includes leading zeros and the padding zeros; 18 digits always fit in a long.
        if (digitCount > 18)
            throw new IllegalStateException("Too many digits to store in 64 bits integer " + virtualFileName);
        return value;
    }

    public float getFloat(final DBaseColumn column) throws IOException {
        // Narrows the double result, so NaN stays NaN.
        return (float) getDouble(column);
    }

    public double getDouble(final DBaseColumn column) throws IOException {
        // Returns NaN for an empty or unparsable field instead of a default.
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        if (currentRow == -1)
            throw new IllegalStateException("No current row, first call next()");
        final DBaseColumnType type = column.getType();
        if (type == DBaseColumnType.LOGICAL) {
            final Boolean value = getBoolean(column);
            if (value == null)
                return Double.NaN;
            // True maps to 1 and false to 0.
            return value ? 1 : 0;
        }
        if (type == DBaseColumnType.DOUBLE) {
            assert version == DBaseVersion.VII;
            // The field holds an 8-byte little-endian double.
            return BinaryUtils.getDoubleLE(rowBuffer, column.getPos());
        }
        if (column.getIntType() != null) {
            if (type == DBaseColumnType.CHARACTER) {
                // Dictionary-coded text is looked up and then parsed as a number.
                final String text = getString(column);
                if (text == null)
                    return Double.NaN;
                try {
                    return TextUtils.parseDouble(text);
                } catch (NumberFormatException e) {
                    return Double.NaN;
                }
            }
            final long scaledValue = getScaledValue(column, Long.MIN_VALUE);
            if (scaledValue == Long.MIN_VALUE)
                return Double.NaN;
            // The scaled integer is divided by the column's scale to give the real value.
            return (double) scaledValue / column.getScale();
        }
        final int pos = column.getPos();
        final int length = column.getLength();
        final int start = trimLeft(rowBuffer, pos, length);
        if (start == -1)
            return Double.NaN;
        final int end = trimRight(rowBuffer, pos, length);
        try {
            // Plain text is parsed with '.' as the decimal separator.
            return TextUtils.parseDouble(rowBuffer, start, end - start + 1, '.');
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public long getTimeStamp(final DBaseColumn column, final long defaultValue) throws IOException {
        // Returns epoch milliseconds, or defaultValue for an empty or unparsable field.
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        if (currentRow == -1)
            throw new IllegalStateException("No current row, first call next()");
        if (column.getType() == DBaseColumnType.TIME_STAMP) {
            assert version == DBaseVersion.VII;
            // The field is a 4-byte Julian day number followed by 4 bytes of milliseconds into the
            // day.
            final int julianDay = BinaryUtils.getIntLE(rowBuffer, column.getPos());
            if (julianDay == Integer.MIN_VALUE)
                return defaultValue;
            // julian days start at 12:00h, so shift half a day before flooring to the start of the day
            long day = DateUtils.floorTime(DateUtils.toTime(julianDay + 0.5), 0, 86400000L);
            int time = BinaryUtils.getIntLE(rowBuffer, column.getPos() + 4);
            long millis = day + time;
            // The writer subtracts the zone's raw offset, never a daylight saving shift, so only
            // that is added back.
            return millis + timeZone.getRawOffset();
        }
        if (column.getIntType() != null) {
            final int intValue = BinaryUtils.getInt(rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN);
            if (intValue == column.getIntType().getDefaultMissingValue())
                return defaultValue;
            // Binary dates hold whole days since 1970-01-01 of the date in this reader's time zone;
            // the date's midnight in that zone is returned, as for text dates.
            return TimeZoneUtils.convertLocalWallTimeToGmtTime(intValue * 86400000L, timeZone);
        }
        final int pos = column.getPos();
        final int length = column.getLength();
        final int start = trimLeft(rowBuffer, pos, length);
        if (start == -1)
            return defaultValue;
        final int end = trimRight(rowBuffer, pos, length);
        try {
            // Text dates are parsed as yyyyMMdd at midnight in the reader's time zone.
            return getDateFormat().parseToMillis(rowBuffer, start, end - start + 1);
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    public int getInteger(final DBaseColumn column, final int defaultValue) throws IOException {
        // Integer division drops the fraction toward zero, and logical columns give 1, 0 or
        // defaultValue.
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        if (currentRow == -1)
            throw new IllegalStateException("No current row, first call next()");
        if (column.getType() == DBaseColumnType.LOGICAL) {
            final Boolean value = getBoolean(column);
            return value == null ? defaultValue : value ? 1 : 0;
        }
        final long scaledValue = getScaledValue(column, Long.MIN_VALUE);
        if (scaledValue == Long.MIN_VALUE)
            return defaultValue;
        //noinspection NumericCastThatLosesPrecision
        return (int) (scaledValue / column.getScale());
    }

    public boolean getBoolean(final DBaseColumn column, final boolean defaultValue) throws IOException {
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        final Boolean res = getBoolean(column);
        // getBoolean(column) returns only the Boolean constants, so the identity test works.
        return res == null ? defaultValue : res == Boolean.TRUE;
    }

    public Boolean getBoolean(final DBaseColumn column) throws IOException {
        // Decides on the first character of the column's text: T, t, Y or y is true, F, f, N or n
        // is false, and anything else, such as "1", gives null.
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        if (currentRow == -1)
            throw new IllegalStateException("No current row, first call next()");
        final String value = getString(column);
        if (value == null)
            return null;
        final char c = value.charAt(0);
        switch (c) {
            case 'T':
            case 't':
            case 'Y':
            case 'y':
                return Boolean.TRUE;
            case 'F':
            case 'f':
            case 'N':
            case 'n':
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public void readBytes(final DBaseColumn column, final byte[] buffer, final int pos) throws IOException {
        if (column.getParent() != this)
            throw new IllegalArgumentException("column.getParent() != this");
        // Copies the raw field bytes of the current record, column width in all, so the buffer
        // needs that much room from pos.
        ByteArrayUtils.arraycopy(rowBuffer, column.getPos(), buffer, pos, column.getLength());
    }

    //--- other -----------------------------------------------------------------------------------------------------

    public int getCurrentRow() {
        // Rows skipped since the last next() are not counted yet.
        return currentRow;
    }

    @Override
    public void close() throws IOException {
        // Closes the whole chain, including the caller's stream.
        in.close();
    }

    public boolean isCompressed() {
        return compressed;
    }

    public static int trimLeft(final byte[] cb, final int pos, final int length) {
        // Returns the index of the first byte above space, or -1; a byte of 0x80 or more becomes a
        // negative value, and its char cast is above space, so it counts as content.
        final int n = pos + length;
        for (int i = pos; i < n; i++) {
            final char c = (char) cb[i];
            if (c > ' ')
                return i;
        }
        return -1;
    }

    public static int trimRight(final byte[] cb, final int pos, final int length) {
        // Mirror of trimLeft, scanning from the end of the field.
        for (int i = pos + length - 1; i >= pos; i--) {
            final char c = (char) cb[i];
            if (c > ' ')
                return i;
        }
        return -1;
    }

    public String getVirtualFileName() {
        return virtualFileName;
    }

    public DBaseVersion getVersion() {
        return version;
    }

    public boolean isNoDeletedRows() {
        return noDeletedRows;
    }

    @Override
    public String toString() {
        if (currentRow == -1)
            return virtualFileName;
        return virtualFileName + " at line " + (currentRow + 2);
    }

    private FastDateFormat getDateFormat() {
        // Created on first use and then cached for this reader.
        FastDateFormat res = dateFormat;
        if (res != null)
            return res;
        res = FastDateFormat.getInstance("yyyyMMdd", timeZone, Locale.US, null);
        dateFormat = res;
        return res;
    }

    private FastDateFormat getTimeStampFormat() {
        FastDateFormat res = timeStampFormat;
        if (res != null)
            return res;
        // Has a resolution of whole seconds, so milliseconds are not shown in the text.
        res = FastDateFormat.getInstance("yyyyMMddHHmmss", timeZone, Locale.US, null);
        timeStampFormat = res;
        return res;
    }
}
