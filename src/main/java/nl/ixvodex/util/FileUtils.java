package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.io.BinarySerializer;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.io.Serializer;
import nl.ixvodex.util.io.ServerSerializer;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.io.XmlSerializer;

import org.apache.log4j.Logger;

/**
 * Static helpers for files: streams (also written under a {@link Transaction}), extensions,
 * deleting, searching, and parsing or writing a file with a {@link Parser} or {@link Serializer}.
 */
public final class FileUtils {
	private static final Logger log = Logger.getLogger(FileUtils.class);

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Accepts every file and directory.
	 */
	public static final FileFilter ALL_FILES = new FileFilter() {
		@Override
		public boolean accept(final File pathname) {
			return true;
		}
	};

	/**
	 * Extensions of file types that are compressed already.
	 */
	private static final Set<String> COMPRESSED_EXTENSIONS = new HashSet<>(Arrays.asList(
			"zip", "gz", "gzip", "tgz", "bz2", "xz", "7z", "rar", "z", "lz", "lzma", "zst", "cab", "jar", "war", "ear", "dbz",
			"jpg", "jpeg", "png", "gif", "mp3", "mp4", "avi", "mpg", "mpeg", "mkv", "ogg", "docx", "xlsx", "pptx", "odt", "ods"));

	private FileUtils() {
	}

	public static InputStream newInputStream(final File file) throws IOException {
		return new FileInputStream(file);
	}

	public static InputStream newBufferedInputStream(final File file) throws IOException {
		return newBufferedInputStream(file, BUFFER_SIZE);
	}

	public static InputStream newBufferedInputStream(final File file, final int bufferSize) throws IOException {
		return new BufferedInputStream(new FileInputStream(file), bufferSize);
	}

	public static OutputStream newBufferedOutputStream(final File file) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
	}

	/**
	 * See {@link #newOutputStream(File, Transaction)}.
	 */
	public static OutputStream newBufferedOutputStream(final File file, final Transaction transaction) throws IOException {
		return new BufferedOutputStream(newOutputStream(file, transaction), BUFFER_SIZE);
	}

	/**
	 * Writes to a temporary file next to file. At close the temporary file replaces file when the
	 * transaction was committed before, otherwise it is deleted and file stays as it was.
	 */
	public static OutputStream newOutputStream(final File file, final Transaction transaction) throws IOException {
		if (transaction == null) throw new IllegalArgumentException("transaction == null");
		return new TransactionOutputStream(file, transaction);
	}

	/**
	 * Writes go to a temp file in the same directory as file, so the final move stays on one file
	 * system and can be atomic. The transaction is read only at close, so commit must come before
	 * close.
	 */
	private static final class TransactionOutputStream extends FilterOutputStream {
		private final File file;
		private final File tempFile;
		private final Transaction transaction;
		/**
		 * Guards close, so a second call neither moves nor deletes again.
		 */
		private boolean closed = false;

		TransactionOutputStream(final File file, final File tempFile, final Transaction transaction) throws IOException {
			super(new FileOutputStream(tempFile));
			this.file = file;
			this.tempFile = tempFile;
			this.transaction = transaction;
		}

		TransactionOutputStream(final File file, final Transaction transaction) throws IOException {
			this(file, createTempFile(file), transaction);
		}

		/**
		 * Unlike File.createTempFile the file gets the default permissions, it replaces file later.
		 */
		private static File createTempFile(final File file) throws IOException {
			final File dir = file.getAbsoluteFile().getParentFile();
			// Tries up to 100 random names. createNewFile is atomic, so a name another writer took
			// is skipped.
			for (int i = 0; i < 100; i++) {
				// For example data.csv gets data.csv.7f3a09c1.tmp; a negative nextInt gives eight
				// hex digits.
				final File res = new File(dir, file.getName() + '.' + Integer.toHexString(ThreadLocalRandom.current().nextInt()) + ".tmp");
				if (res.createNewFile()) return res;
			}
			throw new IOException("Can not create temp file for " + file);
		}

		/**
		 * Passes the whole range to out at once; FilterOutputStream would otherwise write it byte
		 * by byte.
		 */
		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			if (closed) return;
			closed = true;
			// When closing fails the temp file may be incomplete, so it is removed and file stays
			// as it was.
			try {
				out.close();
			} catch (IOException | RuntimeException e) {
				tryDelete(tempFile);
				throw e;
			}
			// Not committed, e.g. the serializer threw inside try-with-resources: the written data
			// is dropped.
			if (!transaction.isCommitted()) {
				deleteIfExists(tempFile);
				return;
			}
			try {
				try {
					// With ATOMIC_MOVE readers see the old or the new file, never a partial one.
					// When the file system can not do that, a plain replacing move is used.
					Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
				} catch (AtomicMoveNotSupportedException e) {
					Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				// A failed move leaves the old file in place; only the temp file is removed.
				tryDelete(tempFile);
				throw e;
			}
		}
	}

	/**
	 * @return extension without the dot, "" when there is none (also for null)
	 */
	public static String getFileExt(final String path) {
		if (path == null) return "";
		final int dotPos = indexOfExtDot(path);
		// A trailing dot, as in "a.", gives the extension "".
		return dotPos == -1 ? "" : path.substring(dotPos + 1);
	}

	public static String getFileExt(final File file) {
		return getFileExt(file.getName());
	}

	/**
	 * @return index of the dot before the extension, -1 when the name has none; a dot that starts
	 * the name (".profile") is not taken as one
	 */
	private static int indexOfExtDot(final String path) {
		// The name starts after the last / or \, so dots in directory names do not count. For
		// "a.b/c" the dot is at 1 and nameStart is 4, giving -1.
		final int nameStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
		final int res = path.lastIndexOf('.');
		// res == nameStart is a leading dot: ".profile" has res 0 and nameStart 0, so no
		// extension.
		return res <= nameStart ? -1 : res;
	}

	public static String getNameWithoutExt(final File file) {
		final String name = file.getName();
		final int dotPos = indexOfExtDot(name);
		return dotPos == -1 ? name : name.substring(0, dotPos);
	}

	/**
	 * @param ext extension without the dot, e.g. "shx" makes dir/a.shp dir/a.shx
	 */
	public static File getFileWithOtherExtension(final File file, final String ext) {
		// For a bare name getParentFile is null, and the result is a bare name as well.
		return new File(file.getParentFile(), getNameWithoutExt(file) + '.' + ext);
	}

	/**
	 * @return true for file types that are compressed already (by extension), such as zip, gz or jpg
	 */
	public static boolean isCompressed(final File file) {
		// Locale.ROOT makes "JPG" match "jpg" whatever the default locale is, e.g. a Turkish one.
		return COMPRESSED_EXTENSIONS.contains(getFileExt(file).toLowerCase(Locale.ROOT));
	}

	/**
	 * Replaces the chars that are not allowed in file names on Windows or Unix (\ / : * ? " < > | and
	 * control chars).
	 */
	public static String replaceInvalidFileNameChars(final String fileName, final char replacement) {
		final char[] chars = fileName.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final char c = chars[i];
			// c < 32 covers the control chars 0 to 31; DEL (127) and non-ASCII chars are kept.
			if (c < 32 || "\\/:*?\"<>|".indexOf(c) != -1) chars[i] = replacement;
		}
		return new String(chars);
	}

	/**
	 * Creates the directory and its missing parents; each directory created here becomes writable
	 * for all users.
	 * @return true when the directory exists afterwards
	 */
	public static boolean mkDirsSetWritableForAllUsers(final File dir) {
		// Already a directory: nothing is created and no permission is changed.
		if (dir.isDirectory()) return true;
		final File parent = dir.getAbsoluteFile().getParentFile();
		// Parents are created first, so each level created here gets setWritable; an existing
		// parent is left as it is.
		if (parent != null && !parent.exists() && !mkDirsSetWritableForAllUsers(parent)) return false;
		// mkdir also fails when another thread or process created the directory meanwhile; that
		// counts as success, with its permissions as they are.
		if (!dir.mkdir()) return dir.isDirectory();
		// ownerOnly false makes it writable for everyone. The outcome of setWritable does not
		// change the result.
		dir.setWritable(true, false);
		return true;
	}

	/**
	 * @return the files and directories in dir that the filter accepts, in name order; when
	 * recursive the content of every sub directory follows it
	 */
	public static File[] searchDirectoryStructure(final File dir, final FileFilter filter, final boolean recursive) throws IOException {
		final List<File> res = new ArrayList<>();
		searchDirectoryStructure(dir, filter, recursive, res);
		return res.toArray(new File[res.size()]);
	}

	private static void searchDirectoryStructure(final File dir, final FileFilter filter, final boolean recursive, final List<File> res) throws IOException {
		// listFiles returns null when dir is not a directory or can not be read.
		final File[] files = dir.listFiles();
		if (files == null) throw new IOException("Can not list directory " + dir);
		// Sorted by File.compareTo, which compares path names, case-insensitively on Windows.
		Arrays.sort(files);
		for (final File file : files) {
			// The filter decides what is returned, not where the search goes: a rejected directory
			// is still searched.
			if (filter.accept(file)) res.add(file);
			if (recursive && file.isDirectory()) searchDirectoryStructure(file, filter, true, res);
		}
	}

	/**
	 * @return true when the file is gone; false when it could not be deleted, e.g. a non-empty
	 * directory or a file in use
	 */
	public static boolean tryDelete(final File file) {
		// delete returns false also when the file never existed; the exists check turns that into
		// success.
		return file.delete() || !file.exists();
	}

	/**
	 * @throws IOException when the file exists and can not be deleted
	 */
	public static void deleteIfExists(final File file) throws IOException {
		if (!tryDelete(file)) throw new IOException("Can not delete " + file);
	}

	/**
	 * Best effort, never throws: files that can not be deleted now are deleted when the JVM exits.
	 * Null elements are ignored.
	 */
	public static void ensureDeleted(final File[] files) {
		// The array itself must not be null; only its elements may be.
		for (final File file : files) {
			if (file == null || tryDelete(file)) continue;
			log.warn("Can not delete " + file + ", deleted at exit");
			file.deleteOnExit();
		}
	}

	/**
	 * Parses the file with the parser: a {@link FileParser} gets the file itself, the other kinds
	 * get it opened as {@link IOUtils#parse(InputStream, String, Parser, Object)} describes, with the
	 * absolute file path as name, so names beside it resolve in the folder that a
	 * {@link VirtualInputDirConsumer} gets.
	 */
	@SuppressWarnings("unchecked")
	public static <H> void parse(final File file, final Parser<H> parser, final H handler) throws IOException {
		// The folder is the parent of the absolute path, so a relative file name still gets one.
		final VirtualInputDir virtualInputDir = newVirtualInputDir(file.getAbsoluteFile().getParentFile(), IOUtils.getCharset(parser));
		// IOUtils.parse closes the virtual input dir in its finally, so this branch does not.
		if (!(parser instanceof FileParser)) {
			try (InputStream inputStream = newBufferedInputStream(file)) {
				IOUtils.parse(inputStream, file.getAbsolutePath(), parser, handler, virtualInputDir);
			}
			return;
		}
		try {
			// The consumer gets the folder before parse, so it can open files beside it while
			// parsing.
			if (parser instanceof VirtualInputDirConsumer) ((VirtualInputDirConsumer) parser).setVirtualInputDir(virtualInputDir);
			((FileParser<H>) parser).parse(file, handler);
		} catch (IOException | RuntimeException e) {
			// IO and runtime exceptions pass unchanged; other checked ones are wrapped with the
			// file name on a second line.
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage() + '\n' + file, e);
		} finally {
			virtualInputDir.close();
		}
	}

	/**
	 * Writes the content with the serializer: a {@link FileSerializer} gets the file itself, a
	 * {@link TextSerializer} a {@link LineWriter} (with its charset when it is a CharsetProvider),
	 * an {@link XmlSerializer} a UTF-8 XMLStreamWriter, a {@link BinarySerializer} a
	 * BufferedOutputStream. The last three write under a transaction: the file is replaced only when
	 * the serializer succeeds. A {@link VirtualOutputDirConsumer} gets the folder of the file.
	 */
	@SuppressWarnings("unchecked")
	public static <C> void write(final File file, final C content, final Serializer<C> serializer) throws IOException {
		// absolute, so names beside it resolve in the folder that the virtual output dir serves
		final String fileName = file.getAbsolutePath();
		// The charset is the serializer's when it is a CharsetProvider; writers opened in this
		// folder use it.
		final VirtualOutputDir virtualOutputDir = new FileVirtualOutputDir(file.getAbsoluteFile().getParentFile(), IOUtils.getCharset(serializer));
		try {
			// Set before any branch, so a FileSerializer gets the folder too.
			if (serializer instanceof VirtualOutputDirConsumer) ((VirtualOutputDirConsumer) serializer).setVirtualOutputDir(virtualOutputDir);
			if (serializer instanceof FileSerializer) {
				((FileSerializer<C>) serializer).serialize(content, file);
				return;
			}
			// One transaction per call. Commit is the last step inside each try-with-resources, so
			// an exception leaves it uncommitted and close then deletes the temp file.
			final Transaction transaction = new Transaction();
			if (serializer instanceof TextSerializer) {
				try (LineWriter writer = new LineWriter(file, IOUtils.getCharset(serializer), transaction)) {
					((TextSerializer<C>) serializer).serialize(content, writer, fileName);
					// Commit before the writer closes, because the transaction is checked at
					// close.
					transaction.commit();
				}
				return;
			}
			if (serializer instanceof XmlSerializer) {
				try (OutputStream outputStream = newBufferedOutputStream(file, transaction)) {
					// Always UTF-8 here; the serializer's charset is not used for XML.
					final XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(outputStream, "UTF-8");
					((XmlSerializer<C>) serializer).serialize(content, writer, fileName);
					// closes elements the serializer left open
					writer.writeEndDocument();
					writer.flush();
					// XMLStreamWriter.close does not close outputStream; try-with-resources does
					// that after commit.
					writer.close();
					transaction.commit();
				}
				return;
			}
			if (serializer instanceof BinarySerializer) {
				try (BufferedOutputStream outputStream = new BufferedOutputStream(newOutputStream(file, transaction), BUFFER_SIZE)) {
					((BinarySerializer<C>) serializer).serialize(content, outputStream, fileName);
					transaction.commit();
				}
				return;
			}
			if (serializer instanceof ServerSerializer) throw new IllegalArgumentException(serializer.getClass().getName() + " does not write files, " + file);
			throw new IllegalArgumentException("Unsupported serializer type " + serializer.getClass().getName());
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage() + '\n' + file, e);
		} finally {
			virtualOutputDir.close();
		}
	}

	/**
	 * Package access, so IOUtils.parse builds the same directory-backed folder.
	 */
	static VirtualInputDir newVirtualInputDir(final File dir, final Charset charset) {
		return new FileVirtualInputDir(dir, charset);
	}

	/**
	 * Resolves a virtual file name against the directory, absolute names stay as they are.
	 */
	private static File getFile(final File dir, final String virtualFileName) {
		// For example dir /data and name a.shx give /data/a.shx.
		final File file = new File(virtualFileName);
		return file.isAbsolute() ? file : new File(dir, virtualFileName);
	}

	/**
	 * The files of a directory on disk; readers decode with the given charset.
	 */
	private static final class FileVirtualInputDir implements VirtualInputDir {
		private final File dir;
		private final Charset charset;

		FileVirtualInputDir(final File dir, final Charset charset) {
			this.dir = dir;
			this.charset = charset;
		}

		@Override
		public String getName() {
			return dir.getPath();
		}

		@Override
		public boolean exists(final String virtualFileName) {
			// isFile, so a directory of that name counts as not existing.
			return getFile(dir, virtualFileName).isFile();
		}

		@Override
		public LineReader getReader(final String virtualFileName) throws IOException {
			return new LineReader(getFile(dir, virtualFileName), charset);
		}

		@Override
		public BufferedInputStream getInputStream(final String virtualFileName) throws IOException {
			return new BufferedInputStream(new FileInputStream(getFile(dir, virtualFileName)), BUFFER_SIZE);
		}

		/**
		 * Nothing to release; this dir holds no open resources.
		 */
		@Override
		public void close() {
		}
	}

	/**
	 * Writes files in a directory on disk; getName returns its path. Writers encode with the given
	 * charset.
	 */
	private static final class FileVirtualOutputDir implements VirtualOutputDir {
		private final File dir;
		private final Charset charset;

		FileVirtualOutputDir(final File dir, final Charset charset) {
			this.dir = dir;
			this.charset = charset;
		}

		@Override
		public String getName() {
			return dir.getPath();
		}

		@Override
		public LineWriter getWriter(final String fileName) throws IOException {
			// Files written here are not under a transaction; an existing file is overwritten
			// directly.
			return new LineWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFile(dir, fileName)), charset)));
		}

		@Override
		public BufferedOutputStream getOutputStream(final String fileName) throws IOException {
			return new BufferedOutputStream(new FileOutputStream(getFile(dir, fileName)), BUFFER_SIZE);
		}

		@Override
		public void delete(final String fileName) throws IOException {
			// A missing file is not an error; only one that stays throws.
			deleteIfExists(getFile(dir, fileName));
		}

		@Override
		public void close() {
		}
	}
}
