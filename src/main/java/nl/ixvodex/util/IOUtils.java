package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.CharsetProvider;
import nl.ixvodex.util.io.DatabaseParser;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.XmlParser;

/**
 * Static helpers for streams: exact reads and skips, copying, charsets, and parsing a stream with
 * a {@link Parser}.
 */
public final class IOUtils {
	public static final Charset ASCII_CHARSET = StandardCharsets.US_ASCII;
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	private IOUtils() {
	}

	/**
	 * Copies until the end of the input with bulk reads and writes only.
	 * @return number of bytes copied
	 */
	public static long copy(final InputStream inputStream, final OutputStream outputStream, final byte[] buffer) throws IOException {
		// With an empty buffer read returns 0 every time and the loop would never end.
		if (buffer.length == 0) throw new IllegalArgumentException("buffer.length == 0");
		long res = 0;
		// For a non-empty buffer read returns at least one byte or -1, so each pass makes
		// progress.
		for (int n; (n = inputStream.read(buffer, 0, buffer.length)) != -1; ) {
			outputStream.write(buffer, 0, n);
			res += n;
		}
		return res;
	}

	/**
	 * @return all bytes until the end of the stream
	 */
	public static byte[] readBytes(final InputStream inputStream) throws IOException {
		return inputStream.readAllBytes();
	}

	/**
	 * @throws EOFException when the stream ends before length bytes
	 */
	public static byte[] readBytes(final InputStream inputStream, final int length) throws IOException {
		// Length 0 gives an empty array without reading; a negative length throws
		// NegativeArraySizeException.
		final byte[] res = new byte[length];
		readFully(inputStream, res, 0, length);
		return res;
	}

	public static void readFully(final InputStream inputStream, final byte[] bytes) throws IOException {
		readFully(inputStream, bytes, 0, bytes.length);
	}

	/**
	 * @throws EOFException when the stream ends before length bytes
	 */
	public static void readFully(final InputStream inputStream, final byte[] bytes, final int pos, final int length) throws IOException {
		final int res = tryReadFully(inputStream, bytes, pos, length);
		// For example length 10 with 6 bytes left: res is 6 and the message says so.
		if (res < length) throw new EOFException("Expected " + length + " bytes, end of stream after " + res);
	}

	/**
	 * Reads until length bytes are read or the stream ends.
	 * @return number of bytes read, less than length only at the end of the stream
	 */
	public static int tryReadFully(final InputStream inputStream, final byte[] bytes, final int pos, final int length) throws IOException {
		int res = 0;
		while (res < length) {
			// The offset grows with res: for length 10 after 4 bytes, the next read fills 6 bytes
			// from pos + 4.
			final int n = inputStream.read(bytes, pos + res, length - res);
			if (n == -1) break;
			res += n;
		}
		return res;
	}

	/**
	 * Skips exactly n bytes. Where skip makes no progress (some streams return 0 or -1 before or at
	 * their end) bytes are read instead.
	 * @throws EOFException when the stream ends first
	 */
	public static void skipFully(final InputStream inputStream, final long n) throws IOException {
		long remaining = n;
		byte[] buffer = null;
		// An n of zero or less skips nothing.
		while (remaining > 0) {
			final long skipped = inputStream.skip(remaining);
			if (skipped > 0) {
				remaining -= skipped;
				continue;
			}
			// At most 8192 bytes, allocated only once skip stalls.
			if (buffer == null) buffer = new byte[(int) Math.min(remaining, 8192)];
			// The read is capped at remaining so no byte beyond n is consumed.
			final int read = inputStream.read(buffer, 0, (int) Math.min(remaining, buffer.length));
			if (read == -1) throw new EOFException("Can not skip " + n + " bytes, end of stream after " + (n - remaining));
			remaining -= read;
		}
	}

	public static byte[] toBytes(final String string, final Charset charset) {
		return string.getBytes(charset);
	}

	/**
	 * Decodes length bytes from pos. The char buffer is not needed: String decodes single-byte
	 * charsets without an intermediate char array.
	 */
	public static String toString(final byte[] bytes, final int pos, final int length, final Charset charset, final char[] buffer) {
		return new String(bytes, pos, length, charset);
	}

	/**
	 * Parses the stream with the parser, in the form the parser takes: a {@link LineReader} for a
	 * {@link TextParser} (with its charset when it is a {@link CharsetProvider}), an XMLStreamReader
	 * for an {@link XmlParser}, a BufferedInputStream for a {@link BinaryParser}, and for a
	 * {@link FileParser} a temporary copy named like virtualFileName. A
	 * {@link VirtualInputDirConsumer} gets the folder of virtualFileName, and the parser its absolute
	 * path so names beside it resolve in that folder, or {@link VirtualInputDir#NONE} when that
	 * folder does not exist. The stream is not closed.
	 */
	public static <H> void parse(final InputStream inputStream, final String virtualFileName, final Parser<H> parser, final H handler) throws IOException {
		// Absolute, so a bare name like a.shp gets the working directory as its folder.
		final File file = new File(virtualFileName).getAbsoluteFile();
		final File dir = file.getParentFile();
		// When that folder does not exist, NONE is used and the name goes on as given.
		final boolean inDir = dir != null && dir.isDirectory();
		final VirtualInputDir virtualInputDir = inDir ? FileUtils.newVirtualInputDir(dir, getCharset(parser)) : VirtualInputDir.NONE;
		parse(inputStream, inDir ? file.getPath() : virtualFileName, parser, handler, virtualInputDir);
	}

	/**
	 * Hands the virtual input dir to a consumer, parses, and closes the dir.
	 */
	@SuppressWarnings("unchecked")
	static <H> void parse(final InputStream inputStream, final String virtualFileName, final Parser<H> parser, final H handler, final VirtualInputDir virtualInputDir) throws IOException {
		try {
			if (parser instanceof VirtualInputDirConsumer) ((VirtualInputDirConsumer) parser).setVirtualInputDir(virtualInputDir);
			if (parser instanceof TextParser) {
				// The reader is not closed here, so the caller's stream stays open.
				final LineReader reader = new LineReader(inputStream, getCharset(parser), virtualFileName);
				((TextParser<H>) parser).parse(reader, virtualFileName, handler);
				return;
			}
			if (parser instanceof XmlParser) {
				final XMLInputFactory factory = XMLInputFactory.newFactory();
				// do not resolve external entities
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				final XMLStreamReader reader = factory.createXMLStreamReader(virtualFileName, inputStream);
				try {
					((XmlParser<H>) parser).parse(reader, virtualFileName, handler);
				} finally {
					// Closing the XMLStreamReader frees the reader but does not close inputStream.
					reader.close();
				}
				return;
			}
			if (parser instanceof BinaryParser) {
				// An existing BufferedInputStream is reused, so no second buffer is stacked on it.
				final BufferedInputStream bufferedInputStream = inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream);
				((BinaryParser<H>) parser).parse(bufferedInputStream, virtualFileName, handler);
				return;
			}
			if (parser instanceof FileParser) {
				parseCopy(inputStream, virtualFileName, (FileParser<H>) parser, handler);
				return;
			}
			if (parser instanceof DatabaseParser || parser instanceof ServerParser) throw new IllegalArgumentException(parser.getClass().getName() + " does not parse streams, " + virtualFileName);
			throw new IllegalArgumentException("Unsupported parser type " + parser.getClass().getName());
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage() + '\n' + virtualFileName, e);
		} finally {
			// Closed for every parser kind, also after an exception.
			virtualInputDir.close();
		}
	}

	/**
	 * A file parser reads a copy of the stream in a temporary folder, under the same name.
	 */
	private static <H> void parseCopy(final InputStream inputStream, final String virtualFileName, final FileParser<H> parser, final H handler) throws Exception {
		// A new folder per call, so the copy can keep its name without clashing with other copies.
		final File tempDir = Files.createTempDirectory("parse").toFile();
		// Only the last name element is kept: dir/a.shp becomes tempDir/a.shp.
		final File file = new File(tempDir, new File(virtualFileName).getName());
		try {
			try (OutputStream outputStream = FileUtils.newBufferedOutputStream(file)) {
				copy(inputStream, outputStream, new byte[8192]);
			}
			parser.parse(file, handler);
		} finally {
			// File before folder, because the folder can only be deleted once it is empty.
			FileUtils.ensureDeleted(new File[]{file, tempDir});
		}
	}

	/**
	 * @return the charset of a {@link CharsetProvider}, else the default charset
	 */
	static Charset getCharset(final Object object) {
		if (!(object instanceof CharsetProvider)) return Charset.defaultCharset();
		final Charset res = ((CharsetProvider) object).getCharset();
		// A provider that returns null also falls back to the default charset.
		return res == null ? Charset.defaultCharset() : res;
	}
}
