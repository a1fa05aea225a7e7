package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader that finds the encoding of a stream the way an XML parser does: from a byte order mark,
 * from UTF-16 without one, or from the encoding in the XML declaration (UTF-8 when the declaration
 * has none). Text without any of these is read with the default charset. The byte order mark is not
 * passed on.
 */
public class AutoCharsetStreamReader extends Reader {
	private static final int PROLOG_SIZE = 1024;
	private static final Pattern ENCODING_PATTERN = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._:-]*)[\"']");

	private final BufferedInputStream inputStream;
	private final Charset defaultCharset;
	private Reader reader = null;
	private Charset charset = null;

	public AutoCharsetStreamReader(final InputStream inputStream, final Charset defaultCharset) {
		if (inputStream == null) throw new IllegalArgumentException("inputStream == null");
		if (defaultCharset == null) throw new IllegalArgumentException("defaultCharset == null");
		// The buffer holds the whole prolog, so reset after reading PROLOG_SIZE bytes still
		// returns to the mark.
		this.inputStream = new BufferedInputStream(inputStream, PROLOG_SIZE);
		this.defaultCharset = defaultCharset;
	}

	private Reader getReader() throws IOException {
		// The charset is detected once, on the first read.
		if (reader != null) return reader;
		inputStream.mark(PROLOG_SIZE);
		final byte[] prolog = new byte[PROLOG_SIZE];
		final int length = IOUtils.tryReadFully(inputStream, prolog, 0, PROLOG_SIZE);
		// Back to the start, so the reader also gets the prolog; only the byte order mark is
		// skipped after this.
		inputStream.reset();
		final int bomLength = detect(prolog, length);
		IOUtils.skipFully(inputStream, bomLength);
		reader = new InputStreamReader(inputStream, charset);
		return reader;
	}

	/**
	 * Sets the charset and returns the length of the byte order mark.
	 */
	private int detect(final byte[] b, final int length) throws IOException {
		if (startsWith(b, length, 0xEF, 0xBB, 0xBF)) return found(StandardCharsets.UTF_8, 3);
		if (startsWith(b, length, 0x00, 0x00, 0xFE, 0xFF)) return found(Charset.forName("UTF-32BE"), 4);
		// The UTF-32LE mark begins with the UTF-16LE mark, so it must be tested before it.
		if (startsWith(b, length, 0xFF, 0xFE, 0x00, 0x00)) return found(Charset.forName("UTF-32LE"), 4);
		if (startsWith(b, length, 0xFE, 0xFF)) return found(StandardCharsets.UTF_16BE, 2);
		if (startsWith(b, length, 0xFF, 0xFE)) return found(StandardCharsets.UTF_16LE, 2);
		if (startsWith(b, length, 0x00, '<', 0x00, '?')) return found(StandardCharsets.UTF_16BE, 0);
		if (startsWith(b, length, '<', 0x00, '?', 0x00)) return found(StandardCharsets.UTF_16LE, 0);
		// With no byte order mark, no UTF-16 declaration start and no "<?xml", the default charset
		// is used.
		if (!startsWith(b, length, '<', '?', 'x', 'm', 'l')) return found(defaultCharset, 0);
		// an ASCII compatible declaration
		final String prolog = new String(b, 0, length, StandardCharsets.ISO_8859_1);
		final int end = prolog.indexOf("?>");
		// Only the declaration up to "?>" is searched, so "encoding=" in later text is ignored.
		// Without "?>" the whole prolog is searched.
		final Matcher matcher = ENCODING_PATTERN.matcher(end == -1 ? prolog : prolog.substring(0, end));
		if (!matcher.find()) return found(StandardCharsets.UTF_8, 0);
		final String name = matcher.group(1);
		// UTF-16 or UTF-32 can not be declared in one-byte characters, the declaration is wrong
		if (name.toUpperCase().startsWith("UTF-16") || name.toUpperCase().startsWith("UTF-32")) return found(StandardCharsets.UTF_8, 0);
		try {
			// Charset.forName signals both an unknown name and an illegal name with subclasses of
			// IllegalArgumentException.
			return found(Charset.forName(name), 0);
		} catch (final IllegalArgumentException e) {
			throw new IOException("Unsupported encoding " + name + " in xml declaration", e);
		}
	}

	private int found(final Charset charset, final int bomLength) {
		this.charset = charset;
		return bomLength;
	}

	private static boolean startsWith(final byte[] b, final int length, final int... prefix) {
		if (length < prefix.length) return false;
		for (int i = 0; i < prefix.length; i++) {
			// Masking compares the byte as 0..255, the range the prefix values are written in.
			if ((b[i] & 0xFF) != prefix[i]) return false;
		}
		return true;
	}

	@Override
	public int read(final char[] buffer, final int off, final int len) throws IOException {
		return getReader().read(buffer, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closing the InputStreamReader also closes the buffered stream under it. Before the first
		// read there is no reader, so the stream is closed directly.
		if (reader != null) reader.close();
		else inputStream.close();
	}
}
