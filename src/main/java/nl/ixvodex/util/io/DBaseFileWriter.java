package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.NumberType;

import static java.lang.Boolean.TRUE;
import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.NaN;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.util.Arrays.fill;
import static nl.ixvodex.util.BinaryUtils.putDoubleLE;
import static nl.ixvodex.util.BinaryUtils.putInt;
import static nl.ixvodex.util.BinaryUtils.putIntLE;
import static nl.ixvodex.util.BinaryUtils.putLong;
import static nl.ixvodex.util.ByteArrayUtils.arraycopy;
import static nl.ixvodex.util.DateUtils.floorTime;
import static nl.ixvodex.util.DateUtils.toJulian;
import static nl.ixvodex.util.IOUtils.toBytes;
import static nl.ixvodex.util.MathUtils.ceilToLong;
import static nl.ixvodex.util.MathUtils.exp10Long;
import static nl.ixvodex.util.MathUtils.floor;
import static nl.ixvodex.util.MathUtils.floorToLong;
import static nl.ixvodex.util.MathUtils.roundToLong;
import static nl.ixvodex.util.NumberType.INT24;
import static nl.ixvodex.util.NumberType.INTEGER_LIST;
import static nl.ixvodex.util.NumberType.SIGNED_INTEGER_TYPES;
import static nl.ixvodex.util.NumberType.UNSIGNED_INTEGER_TYPES;
import static nl.ixvodex.util.NumberType.getBestSuitableIntType;
import static nl.ixvodex.util.ObjectArrayUtils.ensureCapacity;
import static nl.ixvodex.util.ObjectArrayUtils.removeDuplicates;
import static nl.ixvodex.util.ObjectArrayUtils.resize;
import static nl.ixvodex.util.StringArrayUtils.copyOf;
import static nl.ixvodex.util.StringArrayUtils.getMaxLength;
import static nl.ixvodex.util.StringArrayUtils.getTotalLength;
import static nl.ixvodex.util.TextUtils.getNumberOfDigits;
import static nl.ixvodex.util.TextUtils.trimToNull;
import static nl.ixvodex.util.io.DBaseColumnType.CHARACTER;
import static nl.ixvodex.util.io.DBaseColumnType.DATE;
import static nl.ixvodex.util.io.DBaseColumnType.DOUBLE;
import static nl.ixvodex.util.io.DBaseColumnType.LOGICAL;
import static nl.ixvodex.util.io.DBaseColumnType.NUMERIC;
import static nl.ixvodex.util.io.DBaseColumnType.TIME_STAMP;

/**
 * DBase file writer supporting the most important dbf features as well as .dbz compression.
 */
public final class DBaseFileWriter implements Closeable {

	private static final long DAY_MILLIS = 86400000L;

	private final LittleEndianDataOutputStream out;
	private final String virtualFileName;
	private final Charset charset;
	private final TimeZone timeZone;
	private DBaseColumn[] columns = new DBaseColumn[10];
	/**
	 * -1 means setRows has not been called. Every column add method except addLogicalColumn,
	 * addDateColumn, addTimeStampColumn and the addColumnBasedOn ones rejects that state.
	 */
	private int rows = -1;
	/**
	 * This stays null until writeHeader, and the setters and writeRow rely on that to refuse early
	 * calls.
	 */
	private byte[] rowBuffer = null;
	private int currentRow = 0;
	private final FastDateFormat dateFormat;
	private int columnCount = 0;
	/**
	 * This is the offset within a row of the next column. It starts at 1 because byte 0 is the
	 * deletion flag.
	 */
	private int headerPos = 1;
	private boolean compressed = false;
	private long updateTime = System.currentTimeMillis();
	private final Set<String> columnNames = new HashSet<>();
	private DBaseVersion version = DBaseVersion.IV;

	public DBaseFileWriter(final File file, final Charset charset, final TimeZone timeZone) throws IOException {
		this(FileUtils.newBufferedOutputStream(file), file.getPath(), charset, timeZone);
	}

	public DBaseFileWriter(final OutputStream outputStream, String virtualFileName, final Charset charset, final TimeZone timeZone) throws IOException {
		if (outputStream == null) throw new IllegalArgumentException("outputStream == null");
		if (charset == null) throw new IllegalArgumentException("charset == null");
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		this.charset = charset;
		this.timeZone = timeZone;
		this.virtualFileName = virtualFileName;
		// The extension alone decides compression.
		compressed = "dbz".equalsIgnoreCase(FileUtils.getFileExt(virtualFileName));
		if (compressed) {
			out = new LittleEndianDataOutputStream(new BufferedOutputStream(new GZIPOutputStream(outputStream)));
			// Compressed output always uses version VII.
			version = DBaseVersion.VII; // Version IV does not support compression
		} else {
			out = new LittleEndianDataOutputStream(outputStream);
		}
		// This pattern also fixes the width of uncompressed DATE columns at 8.
		dateFormat = FastDateFormat.getInstance("yyyyMMdd", timeZone, Locale.US, null);
	}

	public DBaseColumn addCharacterColumn(final String name, final int length) {
		if (length < 1) throw new IllegalArgumentException("length < 1");
		if (length > 254) throw new IllegalArgumentException("length > 254");
		if (rows == -1) throw new IllegalStateException("First call setRows()");
		return addColumn(new DBaseColumn(this, name, CHARACTER, headerPos, length, 0, null, null));
	}

	public DBaseColumn addCharacterColumn(final String name, final String... possibleStrings) {
		if (rows == -1) throw new IllegalStateException("First call setRows()");
		// Without possible strings the column is one character wide.
		if (possibleStrings.length == 0)
			return addColumn(new DBaseColumn(this, name, CHARACTER, headerPos, 1, 0, null, null));

		// The width is at least 1, even when all strings are empty.
		final int length = Math.max(1, getMaxLength(possibleStrings, 0, possibleStrings.length));
		if (length > 254) throw new IllegalArgumentException("Max length of string > 254");

		if (compressed) {
			String[] dictionary = copyOf(possibleStrings);
			// The dictionary is written sorted and without duplicates. Indexes run from 0 to size
			// - 1, which sets the width of the index type.
			Arrays.sort(dictionary);
			dictionary = removeDuplicates(dictionary);
			if (!isCompressible(dictionary))
				return addColumn(new DBaseColumn(this, name, CHARACTER, headerPos, length, 0, null, null));
			final NumberType numberType = getBestSuitableIntType(UNSIGNED_INTEGER_TYPES, 0, dictionary.length - 1);
			// A dictionary column is only as wide as its index type, not the longest string.
			return addColumn(new DBaseColumn(this, name, CHARACTER, headerPos, numberType.getSize(), 0, numberType, dictionary));
		}
		return addColumn(new DBaseColumn(this, name, CHARACTER, headerPos, length, 0, null, null));
	}

	private boolean isCompressible(final String... dictionary) {
		assert rows != -1;
		if (dictionary.length == 0) return false;
		final NumberType intType = getBestSuitableIntType(INTEGER_LIST, 0, dictionary.length - 1);
		final int maxLength = getMaxLength(dictionary, 0, dictionary.length);
		final int totalLength = getTotalLength(dictionary, 0, dictionary.length);
		// Dictionary cost is the encoded string bytes plus one length byte per entry, plus one
		// index per row. For "a","bb","ccc", 100 rows and a one-byte index: 6 + 3 + 100 = 109,
		// against 3 * 100 = 300 for plain text.
		final int compressedSize = totalLength + dictionary.length + intType.getSize() * rows;
		final int uncompressedSize = maxLength * rows;
		return compressedSize < uncompressedSize;
	}

	/**
	 * Add numeric column
	 *
	 * @param name     column name
	 * @param length   column length
	 * @param decimals number of decimals
	 * @return the DBaseColumn
	 */
	public DBaseColumn addNumericColumn(final String name, final int length, final int decimals) {
		if (length < 1) throw new IllegalArgumentException("length < 1");
		if (length > 18)
			throw new IllegalArgumentException("Maximum allowed length of number columns is 18 according dbase III specification");
		if (decimals < 0) throw new IllegalArgumentException("decimals < 0");
		// A column with decimals needs room for a digit and the point. For example, length 5
		// allows at most 3 decimals, as in "0.123".
		if (decimals > 0 && decimals + 2 > length) throw new IllegalArgumentException("decimals + 2 > length");
		if (rows == -1) throw new IllegalStateException("First call setRows()");
		if (compressed)
			throw new IllegalStateException("addNumericColumn(name, length, decimals) not supported for compressed");
		return addColumn(new DBaseColumn(this, name, NUMERIC, headerPos, length, decimals, null, null));
	}

	public DBaseColumn addColumnBasedOn(final DBaseColumn column) {
		if (column == null) throw new IllegalArgumentException("column == null");
		// Packed integer columns can only go into a compressed writer.
		if (column.getIntType() != null && !compressed)
			throw new IllegalArgumentException("column.getIntType() != null && !compressed");
		return addColumn(new DBaseColumn(this, headerPos, column));
	}

	public DBaseColumn[] addColumnsBasedOn(final DBaseColumn[] columns) {
		final DBaseColumn[] res = new DBaseColumn[columns.length];
		for (int i = 0; i < res.length; i++)
			res[i] = addColumnBasedOn(columns[i]);
		return res;
	}

	DBaseColumn addColumn(final DBaseColumn column) {
		final int maxNameLength;
		// Compressed files allow names of up to 255 characters, version VII up to 32 and other
		// versions up to 10.
		if (compressed) maxNameLength = 255;
		else if (version == DBaseVersion.VII) maxNameLength = 32;
		else maxNameLength = 10;
		if (column.getName().length() > maxNameLength)
			throw new IllegalArgumentException("Column name " + column.getName() + " exceeds " + maxNameLength + " characters");
		final boolean successful = columnNames.add(column.getName());
		if (!successful)
			throw new IllegalArgumentException("Column " + column.getName() + " already added");
		if (columnCount == 255)
			throw new IllegalStateException("Maximum number of 255 columns reached for dbase III file");
		if (columns.length == columnCount)
			columns = ensureCapacity(columns, columnCount + 1);
		// A column type may not need a newer dBase version than the file's.
		if (column.getType().getVersion().getVersion() > version.getVersion())
			throw new IllegalStateException(column.getType() + " column type not supported by dbase " + version);
		columns[columnCount] = column;
		columnCount++;
		// Columns are laid out back to back in add order, so each new column starts where the
		// previous one ended.
		assert column.getPos() == headerPos;
		headerPos += column.getLength();
		return column;
	}

	/**
	 * Add numeric column. Set length and decimals such that all possible values can be represented without or minimal loss of precision.
	 *
	 * @param name               column name
	 * @param allPossibleValues  all values that need to be stored
	 * @param decimals           number of precision digits behind the decimal point
	 * @return the created DBaseColumn
	 */
	public DBaseColumn addNumericColumn(final String name, final double[] allPossibleValues, final int decimals) {
		if (decimals < 0)
			throw new IllegalArgumentException("decimals < 0");
		if (decimals + 2 > 18)
			throw new IllegalArgumentException("decimals + 2 > 18");
		if (rows == -1)
			throw new IllegalStateException("First call setRows()");
		double min = POSITIVE_INFINITY;
		double max = NEGATIVE_INFINITY;
		long scale = exp10Long(decimals);
		for (int i = 0; i < allPossibleValues.length; i++) {
			long value = roundToLong(allPossibleValues[i] * scale);
			if (value < min) min = value;
			if (value > max) max = value;
		}
		// Empty input gives NaN limits, which the casts turn into a 0..0 column.
		if (min == POSITIVE_INFINITY) min = NaN;
		if (max == NEGATIVE_INFINITY) max = NaN;
		return addNumericColumn(name, (long) min, (long) max, decimals);
	}

	/**
	 * Add numeric column. Set length and decimals such that all possible values can be represented without loss of precision.
	 *
	 * @param name                   column name
	 * @param allPossibleScaledValues all values that need to be stored
	 * @param missingValue           the value used as missing value, is excluded from determination of min/max values
	 * @param decimals               number of precision digits behind the decimal point
	 * @return the created DBaseColumn
	 */
	public DBaseColumn addNumericColumn(final String name, final long[] allPossibleScaledValues, final long missingValue, final int decimals) {
		if (decimals < 0)
			throw new IllegalArgumentException("decimals < 0");
		if (decimals + 2 > 18)
			throw new IllegalArgumentException("decimals + 2 > 18");
		if (rows == -1)
			throw new IllegalStateException("First call setRows()");
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (int i = 0; i < allPossibleScaledValues.length; i++) {
			final long value = allPossibleScaledValues[i];
			if (value != missingValue) {
				if (value < min) min = value;
				if (value > max) max = value;
			}
		}
		// When every value is missing or the array is empty, the column is sized for 0.
		if (min == Long.MAX_VALUE) {
			min = 0;
			max = 0;
		}
		return addNumericColumn(name, min, max, decimals);
	}

	/**
	 * Add numeric column. Set length and decimals such that all possible values can be represented.
	 *
	 * @param name               column name
	 * @param minValue           minimum unscaled value that has to be stored
	 * @param maxValue           maximum unscaled value that has to be stored
	 * @param decimals           number of precision digits behind the decimal point
	 * @return the added DBaseColumn
	 */
	public DBaseColumn addNumericColumn(final String name, final double minValue, final double maxValue, final int decimals) {
		if (minValue > maxValue)
			throw new IllegalArgumentException("minValue > maxValue");
		if (Double.isInfinite(minValue))
			throw new IllegalArgumentException("Double.isInfinite(minValue)");
		if (Double.isInfinite(maxValue))
			throw new IllegalArgumentException("Double.isInfinite(maxValue)");
		if (decimals < 0)
			throw new IllegalArgumentException("decimals < 0");
		if (decimals + 2 > 18)
			throw new IllegalArgumentException("decimals + 2 > 18");
		if (rows == -1)
			throw new IllegalStateException("First call setRows()");
		final long scale = exp10Long(decimals);
		if (Double.isNaN(minValue))
			return addNumericColumn(name, 0L, 0L, decimals);
		// The min is floored and the max ceiled before scaling, so the whole unscaled range fits.
		// With min -1.25 and decimals 2 the scaled min is -200.
		return addNumericColumn(name, floorToLong(minValue) * scale, ceilToLong(maxValue) * scale, decimals);
	}

	/**
	 * Add numeric column. Set length and decimals such that all possible values can be represented.
	 *
	 * @param name           column name
	 * @param minScaledValue minimum scaled value that has to be stored
	 * @param maxScaledValue maximum scaled value that has to be stored
	 * @param decimals       number of precision digits behind the decimal point
	 * @return the added DBaseColumn
	 */
	public DBaseColumn addNumericColumn(final String name, final long minScaledValue, final long maxScaledValue, final int decimals) {
		if (decimals < 0)
			throw new IllegalArgumentException("decimals < 0");
		if (decimals + 2 > 18)
			throw new IllegalArgumentException("decimals + 2 > 18");
		if (rows == -1)
			throw new IllegalStateException("First call setRows()");
		if (compressed) {
			// Compressed numerics are stored in the smallest signed integer type that holds the
			// scaled range.
			final NumberType numberType = getBestSuitableIntType(SIGNED_INTEGER_TYPES, minScaledValue, maxScaledValue, false);
			return addColumn(new DBaseColumn(this, name, NUMERIC, headerPos, numberType.getSize(), decimals, numberType, null));
		} else {
			// decimals + 1 digits are always reserved so a value below 1 keeps a digit before the
			// point. Scaled 5 with decimals 2 gives 3 digits plus the point, length 4, "0.05".
			int minValueNumberOfDigits = Math.max(getNumberOfDigits(minScaledValue), decimals + 1);
			if (minScaledValue < 0)
				minValueNumberOfDigits++;
			int maxValueNumberOfDigits = Math.max(getNumberOfDigits(maxScaledValue), decimals + 1);
			if (maxScaledValue < 0)
				maxValueNumberOfDigits++;
			int length = Math.max(minValueNumberOfDigits, maxValueNumberOfDigits);
			// With decimals 2 and max scaled 56789 the length is 5 digits + 1 = 6, "567.89".
			if (decimals > 0)
				length++; // decimal point position
			return addColumn(new DBaseColumn(this, name, NUMERIC, headerPos, length, decimals, null, null));
		}
	}

	/**
	 * @param name column name
	 * @return the added DBaseColumn
	 */
	public DBaseColumn addDoubleColumn(final String name) {
		if (rows == -1) throw new IllegalStateException("First call setRows()");
		return addColumn(new DBaseColumn(this, name, DOUBLE, headerPos, 8, 0, null, null));
	}

	public DBaseColumn addIntegerColumn(final String name, final int[] allPossibleValues, final int missingValue) {
		if (rows == -1) throw new IllegalStateException("First call setRows()");
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (final int value : allPossibleValues) {
			if (value != missingValue) {
				if (value < min) min = value;
				if (value > max) max = value;
			}
		}
		// When every value is missing or the array is empty, the column is sized for 0.
		if (min == Integer.MAX_VALUE) min = 0;
		if (max == Integer.MIN_VALUE) max = 0;
		return addIntegerColumn(name, min, max);
	}

	public DBaseColumn addIntegerColumn(final String name, final int minValue, final int maxValue) {
		if (rows == -1) throw new IllegalStateException("First call setRows()");
		if (compressed) {
			final NumberType numberType = getBestSuitableIntType(SIGNED_INTEGER_TYPES, minValue, maxValue, false);
			return addColumn(new DBaseColumn(this, name, NUMERIC, headerPos, numberType.getSize(), 0, numberType, null));
		} else {
			// The width is the digit count of the largest magnitude, plus one for the sign when
			// negatives occur. For -42..7 the length is 3.
			int length = getNumberOfDigits(Math.max(Math.abs(minValue), Math.abs(maxValue)));
			if (minValue < 0)
				length++;
			return addColumn(new DBaseColumn(this, name, NUMERIC, headerPos, length, 0, null, null));
		}
	}

	/**
	 * @param name column name
	 * @return the added DBaseColumn
	 */
	public DBaseColumn addLogicalColumn(final String name) {
		return addColumn(new DBaseColumn(this, name, LOGICAL, headerPos, 1, 0, null, null));
	}

	public DBaseColumn addDateColumn(final String name) {
		if (compressed)
			return addColumn(new DBaseColumn(this, name, DATE, headerPos, 3, 0, INT24, null));
		else
			return addColumn(new DBaseColumn(this, name, DATE, headerPos, dateFormat.toPattern().length(), 0, null, null));
	}

	public DBaseColumn addTimeStampColumn(final String name) {
		return addColumn(new DBaseColumn(this, name, TIME_STAMP, headerPos, 8, 0, null, null));
	}

	// PRECONDITION: all columns added
	public void writeHeader() throws IOException {
		String fileExt = virtualFileName == null ? null : FileUtils.getFileExt(virtualFileName);
		if (version == DBaseVersion.VII && !compressed && "dbz".equalsIgnoreCase(fileExt))  // When writing to dbz the writer determines version automatically
			throw new IllegalStateException("version == DBaseVersion.VII && !compressed && \"dbz\".equalsIgnoreCase(fileExt)");
		// The array is trimmed to exactly columnCount entries so the length totals below see no
		// empty slots.
		columns = resize(columns, new DBaseColumn[columnCount]);
		// The file type byte is 4 for version VII and 3 otherwise.
		byte fileType = version == DBaseVersion.VII ? (byte) 4 : 3;
		out.writeByte(fileType); // offset 0
		writeTime(); // offsets 1, 2, 3
		out.writeInt(rows); // offsets 4, 5, 6, 7
		final int maxColumnNameLength;
		if (compressed) { // offset 8
			maxColumnNameLength = DBaseColumn.getMaximumNameLength(columns);
			out.writeByte(maxColumnNameLength);
		} else if (version == DBaseVersion.VII) maxColumnNameLength = 31;
		else maxColumnNameLength = 10;
		// A descriptor is the name field (max name length + 1) plus 21 fixed bytes. For version IV
		// that is 11 + 21 = 32.
		final int columnDescriptorSize = 22 + maxColumnNameLength;
		// For version IV with 3 columns this is 33 + 32 * 3 = 129. That covers the 32 fixed bytes,
		// the descriptors and the 0x0D terminator. Compressed headers have one extra byte, written
		// at offset 8.
		final int headerLength = (compressed ? 33 + 1 : 33) + columnDescriptorSize * columns.length; // offsets 9, 10
		out.writeShort(headerLength);
		// One leading byte per row is the deletion flag.
		final int rowLength = 1 + DBaseColumn.getTotalLength(columns); // offsets 11, 12
		out.writeShort(rowLength);
		out.write(new byte[20]); // offsets 13 - 32
		// offset 33 starts the first field descriptor
		// offset 33 + columnDescriptorSize starts the second field descriptor
		writeColumns(maxColumnNameLength);
		// The row buffer is reused for every row and writeRow never clears it. A column not set
		// for a row keeps the previous row's bytes, or zeros on the first row.
		rowBuffer = new byte[rowLength];
		// A space in the first byte marks the row as not deleted.
		rowBuffer[0] = ' ';
	}

	/**
	 * @return number of rows in this dbase file
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * @return current row, first row is 0.
	 */
	public int getCurrentRow() {
		return currentRow;
	}

	/**
	 * PRECONDITION: All columns filled.
	 *
	 * @throws IOException When io error
	 */
	public void writeRow() throws IOException {
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		// The row count is already fixed in the header, so extra rows are refused.
		if (currentRow == rows) throw new IllegalStateException("All rows already written " + rows);
		out.write(rowBuffer);
		currentRow++;
	}

	private void writeTime() throws IOException {
		// 1-3, yymmdd last update
		final Calendar c = new GregorianCalendar(timeZone, Locale.US);
		c.setTimeInMillis(updateTime);
		int year = c.get(Calendar.YEAR);
		// The year goes into one byte. Years up to 2000 count from 1900, and later years count
		// from 2000.
		if (year <= 2000) year -= 1900;
		else year -= 2000;
		out.writeByte(year);
		out.writeByte(c.get(Calendar.MONTH) + 1);
		out.writeByte(c.get(Calendar.DAY_OF_MONTH));
	}

	private void writeColumns(final int maxColumnNameLength) throws IOException {
		for (int i = 0; i < columnCount; i++) {
			final DBaseColumn column = columns[i];
			writeString(column.getName(), maxColumnNameLength + 1);
			out.writeByte(column.getType().getCharId());
			// Four zero bytes are reserved in each descriptor here.
			out.writeInt(0);
			out.writeByte(column.getLength());
			out.writeByte(column.getDecimals());
			out.write(new byte[14]);
			// Compressed descriptors carry extra data. CHARACTER columns carry their dictionary,
			// NUMERIC and DATE columns a flag (1 = stored as text, 0 = packed integer), and other
			// columns a zero int.
			if (compressed) {
				if (column.getType() == CHARACTER)
					writeDictionary(column);
				else if (column.getType() == NUMERIC || column.getType() == DATE)
					out.writeInt(column.getIntType() == null ? 1 : 0);
				else
					out.writeInt(0);
			}
		}
		out.writeByte(0x0D); // header terminator
	}

	private void writeString(final String text, final int length) throws IOException {
		final byte[] bytes = toBytes(text, charset);
		// The limit is on encoded bytes, so multi-byte characters use up more of the name field.
		if (bytes.length > length) throw new IllegalArgumentException("bytes.length > length");
		out.write(bytes);
		if (length == bytes.length) return;
		final byte[] b = new byte[length - bytes.length];
		fill(b, (byte) 0); // name field terminator
		out.write(b);
	}

	private void writeDictionary(final DBaseColumn column) throws IOException {
		out.writeInt(column.getDictionarySize());
		for (int i = 0, n = column.getDictionarySize(); i < n; i++) {
			final byte[] bytes = toBytes(column.getDictionaryString(i), charset);
			// Each dictionary entry is prefixed by its encoded length as a single byte.
			out.writeByte(bytes.length);
			out.write(bytes);
		}
	}

	/**
	 * POSTCONDITION: buffer correctly updated for column and row index getCurrentRow()
	 *
	 * @param column the DBaseColumn
	 * @param value  text to write
	 * @throws IOException When io error
	 */
	public void setString(final DBaseColumn column, String value) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		// Blank or whitespace-only values count as missing.
		value = trimToNull(value);
		final NumberType intType = column.getIntType();
		if (intType != null) { // write integer index to dictionary
			final int intValue;
			// For a dictionary column a missing string is stored as the index type's default
			// missing value.
			if (value == null) intValue = (int) intType.getDefaultMissingValue();
			else {
				intValue = column.getDictionaryIndex(value);
				if (intValue == -1)
					throw new IllegalArgumentException('"' + value + "\" not in column dictionary for " + column);
			}
			putInt(rowBuffer, column.getPos(), intType, LITTLE_ENDIAN, intValue);
		} else {
			final int length;
			if (value == null) length = 0;
			else {
				final byte[] bytes = toBytes(value, charset);
				// Longer values are cut to the column width in bytes.
				length = Math.min(bytes.length, column.getLength());
				arraycopy(bytes, 0, rowBuffer, column.getPos(), length);
			}
			// Text is left-justified and padded with spaces to the column width.
			for (int i = column.getPos() + length, n = column.getPos() + column.getLength(); i < n; i++)
				rowBuffer[i] = ' ';
		}
	}

	/**
	 * POSTCONDITION: buffer correctly updated for column and row index getCurrentRow()
	 *
	 * @param column the DBaseColumn
	 * @param value  number to write
	 * @throws IOException When io error
	 */
	public void setFloat(final DBaseColumn column, final float value) throws IOException {
		setDouble(column, value);
	}

	/**
	 * POSTCONDITION: buffer correctly updated for column and row index getCurrentRow()
	 *
	 * @param column the DBaseColumn
	 * @param value  number to write
	 * @throws IOException When io error
	 */
	public void setDouble(final DBaseColumn column, final double value) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		if (column.getType() == DOUBLE) {
			putDoubleLE(rowBuffer, column.getPos(), value);
		} else {
			// NaN becomes Long.MIN_VALUE, the same value passed as missingValue, so it is written
			// as blanks or as the int type's missing value.
			final long scaledValue = Double.isNaN(value) ? Long.MIN_VALUE :
					roundToLong(value * column.getScale());
			setScaledValue(column, scaledValue, Long.MIN_VALUE);
		}
	}

	public void setScaledValue(final DBaseColumn column, long scaledValue, final long missingValue) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		if (column.getType() != NUMERIC) throw new IllegalArgumentException("column.getType() != DBaseColumnType.NUMERIC");

		if (column.getIntType() != null) {
			// Packed integer columns store missing values as the int type's default missing value,
			// never as blanks.
			if (scaledValue == missingValue) scaledValue = column.getIntType().getDefaultMissingValue();
			putLong(rowBuffer, column.getPos(), column.getIntType(), LITTLE_ENDIAN, scaledValue);
			return;
		}

		if (scaledValue == missingValue) {
			// In text columns a missing value is all spaces.
			Arrays.fill(rowBuffer, column.getPos(), column.getPos() + column.getLength(), (byte) ' ');
			return;
		}

		final String text = Long.toString(scaledValue);

		// Integers are right-justified and padded on the left with spaces. For example, 42 in
		// length 5 gives "   42".
		if (column.getDecimals() == 0) {
			if (text.length() > column.getLength())
				throw new IllegalArgumentException("Max column length " + column.getLength() + " is too small to store " + text);
			int startPos = column.getPos() + column.getLength() - text.length();
			// This String.getBytes overload copies the low byte of each char, which is exact for
			// digits and '-'.
			text.getBytes(0, text.length(), rowBuffer, startPos);
			if (column.getPos() != startPos)
				Arrays.fill(rowBuffer, column.getPos(), startPos, (byte) ' ');
		} else {
			// decimalPos is the buffer index of the '.', with the decimals to its right at the end
			// of the field. For pos 1, length 6 and decimals 2 it is 4: integer digits at 1-3, '.'
			// at 4, decimals at 5-6.
			int decimalPos = column.getPos() + column.getLength() - column.getDecimals() - 1;
			final int digitCount = scaledValue < 0 ? text.length() - 1 : text.length();
			// The absolute value has no more digits than decimals, so the text needs a leading
			// "0." and zero fill. For scaled -5, decimals 2, length 5 and pos 1 the field becomes
			// "-0.05".
			if (digitCount <= column.getDecimals()) {
				if (decimalPos > column.getPos() + 1) Arrays.fill(rowBuffer, column.getPos(), decimalPos - 1, (byte) ' ');
				if (scaledValue < 0) {
					// There must be room for the sign to the left of the leading "0.", otherwise
					// the value is rejected.
					if (decimalPos - 2 < column.getPos()) {
						DecimalFormat format = new DecimalFormat();
						format.setMinimumFractionDigits(column.getDecimals());
						throw new IllegalArgumentException("Max column length " + column.getLength() + " is too small to store " + format.format(((double) scaledValue / column.getScale())));
					}

					rowBuffer[decimalPos - 2] = '-';
				}
				rowBuffer[decimalPos - 1] = '0';
				rowBuffer[decimalPos] = '.';
				final int trailingZeros = column.getDecimals() - digitCount;
				if (trailingZeros > 0) Arrays.fill(rowBuffer, decimalPos + 1, decimalPos + trailingZeros + 1, (byte) '0');
				final int pos = scaledValue < 0 ? 1 : 0;
				text.getBytes(pos, text.length(), rowBuffer, decimalPos + trailingZeros + 1);
			} else {
				// The text includes any '-' sign, and one more byte is needed for the point.
				// Scaled 12345 with decimals 2 in a length 7 field at pos 1 gives " 123.45".
				int length = text.length() + 1; // decimal point position
				if (length > column.getLength()) {
					DecimalFormat format = new DecimalFormat();
					format.setMinimumFractionDigits(column.getDecimals());
					format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
					format.setGroupingSize(100); // prevent Integer.MAX_VALUE of '0' when using Long.MIN_VALUE
					throw new IllegalArgumentException("Max column length " + column.getLength() + " is too small to store " + format.format(((double) scaledValue / column.getScale())));
				}
				text.getBytes(text.length() - column.getDecimals(), text.length(), rowBuffer, decimalPos + 1);
				rowBuffer[decimalPos] = '.';
				int startPos = column.getPos() + column.getLength() - text.length() - 1;
				text.getBytes(0, text.length() - column.getDecimals(), rowBuffer, startPos);
				if (column.getPos() != startPos)
					Arrays.fill(rowBuffer, column.getPos(), startPos, (byte) ' ');
			}
		}
	}

	/**
	 * POSTCONDITION: buffer correctly updated for column and row index getCurrentRow()
	 *
	 * @param column       the DBaseColumn
	 * @param value        number to write
	 * @param missingValue if value equal to missingValue, column will be filled with spaces ('')
	 * @throws IOException When io error
	 */
	public void setInteger(final DBaseColumn column, final int value, final int missingValue) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		if (column.getType() != NUMERIC && column.getType() != DOUBLE)
			throw new IllegalArgumentException("column.getType() != DBaseColumnType.NUMERIC && column.getType() != DBaseColumnType.DOUBLE");

		// Fractional and DOUBLE columns go through setDouble, with the missing value mapped to
		// NaN.
		if (column.getDecimals() > 0 || column.getType() == DOUBLE) {
			final double doubleValue = value == missingValue ? Double.NaN : value;
			setDouble(column, doubleValue);
			return;
		}

		if (column.getIntType() != null) {
			final long intValue = value == missingValue ? column.getIntType().getDefaultMissingValue() : value;
			putLong(rowBuffer, column.getPos(), column.getIntType(), LITTLE_ENDIAN, intValue);
		} else {
			if (value == missingValue) {
				Arrays.fill(rowBuffer, column.getPos(), column.getPos() + column.getLength(), (byte) ' ');
			} else {
				final String text = Integer.toString(value);
				if (text.length() > column.getLength())
					throw new IllegalArgumentException("Max column length " + column.getLength() + " is too small to store " + text);
				int startPos = column.getPos() + column.getLength() - text.length();
				text.getBytes(0, text.length(), rowBuffer, startPos);
				if (column.getPos() != startPos)
					Arrays.fill(rowBuffer, column.getPos(), startPos, (byte) ' ');
			}
		}
	}

	/* POSTCONDITION: buffer correctly updated for column and row index getCurrentRow() */
	public void setBoolean(final DBaseColumn column, final boolean value) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		if (column.getType() != LOGICAL)
			throw new IllegalArgumentException("column.getType() != DBaseColumnType.LOGICAL");
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		assert column.getIntType() == null;
		rowBuffer[column.getPos()] = value ? (byte) 'T' : (byte) 'F';
	}

	// value == null means unknown
	public void setBoolean(final DBaseColumn column, final Boolean value) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		if (column.getType() != LOGICAL)
			throw new IllegalArgumentException("column.getType() != DBaseColumnType.LOGICAL");
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		assert column.getIntType() == null;
		// '?' marks an unknown logical value.
		if (value == null) rowBuffer[column.getPos()] = (byte) '?';
		else if (value == TRUE) rowBuffer[column.getPos()] = (byte) 'T';
		else rowBuffer[column.getPos()] = (byte) 'F';
	}

	/**
	 * POSTCONDITION: buffer correctly updated for column and row index getCurrentRow()
	 */
	public void setTimeStamp(final DBaseColumn column, final long time, final long missingValue) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		if (rowBuffer == null) throw new IllegalStateException("First call writeHeader()");
		if (column.getType() == TIME_STAMP) {
			if (time == missingValue) {
				// A timestamp is two little-endian ints: a day number and the milliseconds within
				// that day. Missing is Integer.MIN_VALUE days and 0 milliseconds.
				putIntLE(rowBuffer, column.getPos(), Integer.MIN_VALUE); // null value
				putIntLE(rowBuffer, column.getPos() + 4, 0);
			} else {
				// Only the zone's raw offset is applied, never a daylight saving shift.
				long localTime = time - timeZone.getRawOffset();
				final int julianYear = floor(toJulian(floorTime(localTime, 0, DAY_MILLIS)));
				putIntLE(rowBuffer, column.getPos(), julianYear);
				putIntLE(rowBuffer, column.getPos() + 4, (int) Math.floorMod(localTime, DAY_MILLIS));
			}
		} else if (column.getIntType() != null) {
			final int days;
			if (time == missingValue) days = (int) column.getIntType().getDefaultMissingValue();
			// the day number is the date in the writer's time zone, as the yyyyMMdd text holds it
			else days = (int) Math.floorDiv(time + timeZone.getOffset(time), DAY_MILLIS);
			putInt(rowBuffer, column.getPos(), column.getIntType(), LITTLE_ENDIAN, days);
		} else {
			// Uncompressed dates are yyyyMMdd text in the writer's time zone. A missing date
			// becomes a blank field.
			if (time == missingValue) setString(column, null);
			else setString(column, dateFormat.format(time));
		}
	}

	public void setBytes(final DBaseColumn column, final byte[] buffer, final int pos) throws IOException {
		if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
		// The caller's bytes are copied as is, exactly the column length starting at pos.
		arraycopy(buffer, pos, rowBuffer, column.getPos(), column.getLength());
	}

	@Override
	public void close() throws IOException {
		// This does not write the end-of-file mark, so call writeEndOfFileMark first.
		out.close();
	}

	/**
	 * Set version of file to be written when file is not dbz compressed.
	 *
	 * @param version of the dbase file
	 */
	public void setVersion(final DBaseVersion version) {
		// A compressed writer only accepts version VII.
		if (compressed && version != DBaseVersion.VII)
			throw new IllegalStateException("this.compressed && version != DBaseVersion.IV");
		this.version = version;
	}

	/**
	 * Number of non-deleted rows in this dbase file.
	 *
	 * @param rows the number of rows to write
	 */
	public void setRows(final int rows) {
		// This must be called before adding columns, because the row count is written into the
		// header.
		this.rows = rows;
	}

	/**
	 * Writes the last byte of this dbase file.
	 */
	public void writeEndOfFileMark() throws IOException {
		// The end mark is only accepted after exactly the announced number of rows.
		if (currentRow < rows)
			throw new IllegalStateException("Not all rows written, number of rows specified with setRows() " +
					"should equal the number of times writeRow is called");
		out.write(0x1A);
	}

	/**
	 * Set update time in the header to write in the dbase file.
	 *
	 * @param updateTime the update time
	 */
	public void setUpdateTime(final long updateTime) {
		// The update time is written with the header, so it cannot change afterwards.
		if (rowBuffer != null) throw new IllegalStateException("Call before writeHeader()");
		this.updateTime = updateTime;
	}

    public String getVirtualFileName() {
        return virtualFileName;
    }

    @Override
	public String toString() {
		return virtualFileName;
	}
}
