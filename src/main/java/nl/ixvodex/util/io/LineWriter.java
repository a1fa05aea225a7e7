package nl.ixvodex.util.io;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Transaction;

/**
 * Writes text line by line, each line followed by the line separator of the platform.
 */
public class LineWriter implements Closeable {
	/**
	 * Taken from the running platform, e.g. "\r\n" on Windows and "\n" on Linux.
	 */
	private static final String LINE_SEPARATOR = System.lineSeparator();

	private final Writer writer;
	/**
	 * Reused for every line, so one LineWriter must not be used from several threads at once.
	 */
	private final StringBuilder lineBuilder = new StringBuilder();
	private char[] charBuffer = new char[0];

	/**
	 * The file appears (or is replaced) at close, and only when the transaction was committed
	 * before; otherwise nothing is written.
	 */
	public LineWriter(final File file, final Charset charset, final Transaction transaction) throws IOException {
		this(new BufferedWriter(new OutputStreamWriter(FileUtils.newOutputStream(file, transaction), charset)));
	}

	public LineWriter(final Writer writer) {
		if (writer == null) throw new IllegalArgumentException("writer == null");
		this.writer = writer;
	}

	public void writeLine(final String line) throws IOException {
		writer.write(line);
		writer.write(LINE_SEPARATOR);
	}

	/**
	 * Writes the fields separated by separator. When quote is not (char) 0 every field is put
	 * between quotes, a quote in it is doubled. A null field is written as nothing.
	 */
	public void writeLine(final String[] fields, final char separator, final char quote) throws IOException {
		final StringBuilder sb = lineBuilder;
		sb.setLength(0);
		for (int i = 0; i < fields.length; i++) {
			// The separator comes before the null check, so a null field keeps its place: {"a",
			// null, "b"} gives a,,b.
			if (i > 0) sb.append(separator);
			final String field = fields[i];
			if (field == null) continue;
			if (quote == 0) {
				sb.append(field);
				continue;
			}
			sb.append(quote);
			for (int j = 0, n = field.length(); j < n; j++) {
				final char c = field.charAt(j);
				// With quote '"', the field a"b is written as "a""b".
				if (c == quote) sb.append(quote);
				sb.append(c);
			}
			sb.append(quote);
		}
		sb.append(LINE_SEPARATOR);
		writer.append(sb);
	}

	/**
	 * Writes single-byte (ASCII) text as one line, each byte as one char.
	 */
	public void writeLine(final byte[] bytes, final int pos, final int length) throws IOException {
		// Only grows; the buffer is kept for later lines.
		if (charBuffer.length < length) charBuffer = new char[length];
		final char[] chars = charBuffer;
		for (int i = 0; i < length; i++) {
			// Masking maps bytes 0x80 to 0xff to chars U+0080 to U+00FF instead of negative
			// values.
			chars[i] = (char) (bytes[pos + i] & 0xff);
		}
		writer.write(chars, 0, length);
		writer.write(LINE_SEPARATOR);
	}

	@Override
	public void close() throws IOException {
		// Closes the wrapped writer and flushes buffered lines. With the transaction constructor,
		// this is when the file is written.
		writer.close();
	}
}
