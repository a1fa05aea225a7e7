package nl.ixvodex.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;

import nl.ixvodex.util.TextUtils;

/**
 * Buffered reader for text files that reads line by line. The readLine methods skip comment lines
 * (first char is the comment line prefix, default '#') and empty or blank lines (default on);
 * the Reader methods return the raw characters. Lines end with "\n", "\r\n" or "\r". A byte order
 * mark at the start is dropped. mark/reset also restore the line number.
 */
public class LineReader extends Reader {
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	private Reader reader;
	private final String virtualFileName;

	private char[] buffer = new char[DEFAULT_BUFFER_SIZE];
	private int pos = 0;
	private int count = 0;
	private boolean eof = false;
	/**
	 * The byte order mark is looked for only in the first chars read from the stream.
	 */
	private boolean startOfStream = true;
	// the last line ended with '\r', a '\n' directly after it belongs to that line
	private boolean skipLF = false;

	// set by scanLine
	private int lineEndPos = 0;
	private boolean lineEndsWithCR = false;

	/**
	 * Counts consumed lines, skipped ones included. It is 1 after the first readLine returns, so
	 * it names the line just read.
	 */
	private int lineNumber = 0;
	/**
	 * (char) 0 means no comment lines, as isSkipped checks for it.
	 */
	private char commentLinePrefix = '#';
	private boolean skipEmptyLines = true;

	/**
	 * -1 means no valid mark; reset then throws.
	 */
	private int markPos = -1;
	private int markLimit = 0;
	private int markLineNumber = 0;
	private boolean markSkipLF = false;

	public LineReader(final Reader reader, final String virtualFileName) {
		if (reader == null) throw new IllegalArgumentException("reader == null");
		this.reader = reader;
		this.virtualFileName = virtualFileName;
	}

	public LineReader(final File file, final Charset charset) throws IOException {
		this(new InputStreamReader(new FileInputStream(file), charset), file.getPath());
	}

	public LineReader(final String path, final Charset charset) throws IOException {
		this(new File(path), charset);
	}

	public LineReader(final InputStream inputStream, final Charset charset, final String virtualFileName) {
		this(new InputStreamReader(inputStream, charset), virtualFileName);
	}

	/**
	 * @param commentLinePrefix lines starting with this char are skipped by readLine, (char) 0 for none
	 */
	public void setCommentLinePrefix(final char commentLinePrefix) {
		this.commentLinePrefix = commentLinePrefix;
	}

	/**
	 * @param skipEmptyLines when true (default) readLine skips lines holding only white space
	 */
	public void setSkipEmptyLines(final boolean skipEmptyLines) {
		this.skipEmptyLines = skipEmptyLines;
	}

	public void setLineNumber(final int lineNumber) {
		this.lineNumber = lineNumber;
	}

	/**
	 * Text for messages, e.g. "file data.csv line 12".
	 */
	public String getFileAndLineNumber() {
		return "file " + virtualFileName + " line " + lineNumber;
	}

	private Reader getReaderIfOpen() throws IOException {
		if (reader == null) throw new IOException("Stream closed " + virtualFileName);
		return reader;
	}

	/**
	 * Reads more chars after count. Chars from pos, or from the mark when it is still valid, are
	 * kept; the buffer grows when they fill it.
	 * @return false at end of stream
	 */
	private boolean fill() throws IOException {
		if (eof) return false;
		final Reader reader = getReaderIfOpen();
		// The mark is dropped once pos is markLimit or more chars past it.
		if (markPos != -1 && pos - markPos >= markLimit) markPos = -1;
		final int keepFrom = markPos == -1 ? pos : markPos;
		// Chars before keepFrom are no longer needed; shifting the rest to the front frees room
		// after count.
		if (keepFrom > 0) {
			System.arraycopy(buffer, keepFrom, buffer, 0, count - keepFrom);
			count -= keepFrom;
			pos -= keepFrom;
			if (markPos != -1) markPos -= keepFrom;
		}
		// Grows only when the kept chars fill the whole buffer, e.g. a line longer than 8192 chars
		// doubles it to 16384.
		if (count == buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
		for (;;) {
			final int n = reader.read(buffer, count, buffer.length - count);
			if (n == -1) {
				eof = true;
				return false;
			}
			// A read of 0 chars is retried, not taken as end of stream.
			if (n == 0) continue;
			if (startOfStream) {
				startOfStream = false;
				// The mark is removed by moving the other chars down one place.
				if (buffer[count] == '\uFEFF') {
					// byte order mark
					System.arraycopy(buffer, count + 1, buffer, count, n - 1);
					// When the mark was the only char read, read again so that true always means
					// new chars.
					if (n == 1) continue;
					count += n - 1;
					return true;
				}
			}
			count += n;
			return true;
		}
	}

	/**
	 * Drops a '\n' that directly follows a line ended with '\r'.
	 * @return false at end of stream
	 */
	private boolean dropLineFeed() throws IOException {
		if (!skipLF) return true;
		// A '\r' at the end of one read leaves its '\n' for the next read, so fill first.
		if (pos >= count && !fill()) return false;
		if (buffer[pos] == '\n') pos++;
		skipLF = false;
		return true;
	}

	/**
	 * Makes sure the whole next line is in the buffer from pos on, without consuming it.
	 * @return line length without terminator, -1 at end of stream
	 */
	private int scanLine() throws IOException {
		if (!dropLineFeed()) return -1;
		// Scanning does not move pos, so fill keeps the whole line from pos on.
		int i = pos;
		for (;;) {
			for (; i < count; i++) {
				final char c = buffer[i];
				if (c != '\n' && c != '\r') continue;
				lineEndPos = i + 1;
				lineEndsWithCR = c == '\r';
				return i - pos;
			}
			// Kept relative to pos because fill may shift the buffer and pos.
			final int offset = i - pos;
			if (!fill()) {
				// Nothing after the last terminator gives no extra empty line: "a\n" is one line,
				// "a\nb" is two.
				if (offset == 0) return -1;
				// last line without line terminator
				lineEndPos = pos + offset;
				lineEndsWithCR = false;
				return offset;
			}
			i = pos + offset;
		}
	}

	private void consumeLine() {
		pos = lineEndPos;
		skipLF = lineEndsWithCR;
		lineNumber++;
	}

	private boolean isSkipped(final int start, final int length) {
		// The comment check comes first, so a comment line is skipped even when skipEmptyLines is
		// off. A zero-length line is skipped only when skipEmptyLines is on.
		if (commentLinePrefix != 0 && length > 0 && buffer[start] == commentLinePrefix) return true;
		if (!skipEmptyLines) return false;
		for (int i = start, n = start + length; i < n; i++) {
			if (!Character.isWhitespace(buffer[i])) return false;
		}
		return true;
	}

	/**
	 * @return next line that is not a comment line (and not empty, unless switched off), null at end of stream
	 */
	public String readLine() throws IOException {
		for (;;) {
			final int length = scanLine();
			if (length == -1) return null;
			// Taken before consumeLine moves pos; the chars stay in buffer until the next fill.
			final int start = pos;
			consumeLine();
			if (isSkipped(start, length)) continue;
			return new String(buffer, start, length);
		}
	}

	/**
	 * Reads the next line (comment and empty lines skipped) into line without creating a String.
	 * @return length of the line; -1 at end of stream; -2 when the line does not fit while leaving
	 * one spare slot after it, the line is then left unread so it can be read again with a larger array
	 */
	public int readLine(final char[] line) throws IOException {
		for (;;) {
			final int length = scanLine();
			if (length == -1) return -1;
			final int start = pos;
			if (isSkipped(start, length)) {
				consumeLine();
				continue;
			}
			// Needs one more slot than the line, e.g. a 10-char line needs line.length 11. pos and
			// lineNumber stay as they were.
			if (length >= line.length) return -2;
			System.arraycopy(buffer, start, line, 0, length);
			consumeLine();
			return length;
		}
	}

	/**
	 * Reads the next line and splits it into fields with {@link TextUtils#split(String, char, char)}.
	 * @return fields, null at end of stream
	 */
	public String[] readLine(final char separator, final char quote) throws IOException {
		final String line = readLine();
		if (line == null) return null;
		return TextUtils.split(line, separator, quote);
	}

	/**
	 * Reads the next line and splits it into values with {@link TextUtils#split(String, char, char)}.
	 * Slots beyond the fields of the line are set to null, fields beyond the length of values are
	 * dropped.
	 * @return number of fields in the line, -1 at end of stream
	 */
	public int readLine(final char separator, final char quote, final String[] values) throws IOException {
		final String line = readLine();
		if (line == null) return -1;
		final String[] fields = TextUtils.split(line, separator, quote);
		final int n = fields.length;
		for (int i = 0; i < values.length; i++) {
			values[i] = i < n ? fields[i] : null;
		}
		return n;
	}

	/**
	 * Skips lines as readLine would read them.
	 * @return number of lines skipped, less than count at end of stream
	 */
	public int skipLines(final int count) throws IOException {
		for (int i = 0; i < count; i++) {
			if (readLine() == null) return i;
		}
		return count;
	}

	@Override
	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		if (off < 0 || len < 0 || len > cbuf.length - off) throw new IndexOutOfBoundsException();
		if (len == 0) return 0;
		// A '\n' owed to a line that readLine ended at '\r' is dropped here too. Raw reads do not
		// change lineNumber.
		if (!dropLineFeed()) return -1;
		// Returns only what is buffered, so fewer than len chars is normal.
		if (pos >= count && !fill()) return -1;
		final int n = Math.min(count - pos, len);
		System.arraycopy(buffer, pos, cbuf, off, n);
		pos += n;
		return n;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/**
	 * The mark stays valid at least while fewer than readAheadLimit chars are read after it.
	 */
	@Override
	public void mark(final int readAheadLimit) throws IOException {
		if (readAheadLimit < 0) throw new IllegalArgumentException("readAheadLimit < 0");
		getReaderIfOpen();
		markPos = pos;
		markLimit = readAheadLimit;
		markLineNumber = lineNumber;
		// Saved so that after reset the '\n' of a "\r\n" is dropped again.
		markSkipLF = skipLF;
	}

	@Override
	public void reset() throws IOException {
		getReaderIfOpen();
		if (markPos == -1) throw new IOException("Mark invalid " + getFileAndLineNumber());
		pos = markPos;
		lineNumber = markLineNumber;
		skipLF = markSkipLF;
	}

	@Override
	public void close() throws IOException {
		final Reader reader = this.reader;
		if (reader == null) return;
		// Cleared before closing, so a second close does nothing and later reads throw "Stream
		// closed".
		this.reader = null;
		reader.close();
	}

	@Override
	public String toString() {
		return getFileAndLineNumber();
	}
}
