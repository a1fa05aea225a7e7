/*
 * Packs files under a base directory into zip entries named by their relative path, optionally
 * stopping before a byte budget is exceeded. It also copies single files or streams into entries,
 * checks that a file opens as a zip with at least one entry, rewrites an archive entry by entry,
 * and extracts archives into a directory while rejecting entries that resolve outside it. Output
 * files are opened with a Transaction that is committed only after all data is written, so an
 * exception skips the commit. Extraction restores modification times, shifted by the gap between
 * two time zones, and on Linux marks some files executable.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
    /**
     * Copy buffer size shared by zipFiles and unzipFiles, which each allocate one buffer and reuse
     * it for every entry.
     */
    static final int BUFFER_SIZE = 8192;

    private ZipUtils() {
    }

    /**
     * The transaction is committed only if every entry is written without throwing; the stream is
     * closed either way.
     */
    public static void zipFiles(final File[] inputFiles, File baseDirectory, File outputZipFile) throws IOException {
        final Transaction transaction = new Transaction();
        final ZipOutputStream zipOutputStream = new ZipOutputStream(FileUtils.newBufferedOutputStream(outputZipFile, transaction));
        try {
            zipFiles(inputFiles, baseDirectory, zipOutputStream);
            transaction.commit();
        } finally {
            if (zipOutputStream != null) zipOutputStream.close();
        }
    }

    /**
     * Zips everything FileUtils.searchDirectoryStructure returns for inputDir, with inputDir
     * itself as the base, so entry names are relative to it.
     */
    public static void zipFiles(       File               inputDir   , final ZipOutputStream zipOutputStream) throws IOException { zipFiles(FileUtils.searchDirectoryStructure(inputDir, FileUtils.ALL_FILES, true), inputDir, zipOutputStream); }
    /**
     * Long.MAX_VALUE means no limit, which also makes the files go in sorted order.
     */
    public static void zipFiles(final File[] inputFiles, final File baseDir, final ZipOutputStream zipOutputStream) throws IOException { zipFiles(inputFiles, baseDir, zipOutputStream, Long.MAX_VALUE); }

    // Reflective access to ZipOutputStream's internal byte counter, used to enforce the maximum output size
    private static Field written=null;
    /**
     * Returns the number of entries written, directories included. With a limit, each file after
     * the first is skipped along with all later ones once the stream's byte count plus the file's
     * uncompressed length would exceed it: max 100, 60 written, next file 50 gives 110 and stops.
     * The first file is always written, however large. Unsorted input keeps the caller's order, so
     * the count tells how many leading files went in.
     */
    public static int zipFiles(final File[] inputFiles, final File baseDir, final ZipOutputStream zipOutputStream, final long maxOutputFileSize) throws IOException {
        // The field is looked up once, cached in the static, and only needed when a limit is
        // given; if ZipOutputStream has no such field a RuntimeException is thrown.
        if (maxOutputFileSize!=Long.MAX_VALUE&&written==null){
            try{
                written = ZipOutputStream.class.getDeclaredField("written");
                written.setAccessible(true);
            }catch (NoSuchFieldException fe){
                throw new RuntimeException(fe);
            }
        }
        // Sorting a copy leaves the caller's array in its order.
        final File[] sortedFiles = inputFiles.clone();
        if (maxOutputFileSize==Long.MAX_VALUE) Arrays.sort(sortedFiles);
        // Both paths use '/' so the prefix test and entry names hold for Windows paths too.
        String baseDirPath = baseDir.getPath().replace('\\', '/');
        final byte[] buffer = new byte[BUFFER_SIZE];
        int res=0;

        for (final File file : sortedFiles) {
            if (res>0&&maxOutputFileSize!=Long.MAX_VALUE) {
                try {
                    if (written.getLong(zipOutputStream) + file.length() > maxOutputFileSize) return res;
                }catch(IllegalAccessException fe){
                    throw new RuntimeException(fe);
                }
            }

            String path = file.getPath().replace('\\', '/');
            // The test is textual on the paths as given, not canonical.
            if (!path.startsWith(baseDirPath)) throw new IllegalArgumentException("file not in basedir\n" + file.getAbsolutePath());
            if (file.isDirectory()) path += "/";
            // The +1 skips the separator after the base: base "a/b" and file "a/b/c/d.txt" give
            // "c/d.txt", directory "a/b/c" gives "c/".
            final String entryName = path.substring(baseDirPath.length() + 1, path.length());
            // The level applies to the entry about to be started, so it is reset per file.
            zipOutputStream.setLevel(FileUtils.isCompressed(file) ? Deflater.NO_COMPRESSION : Deflater.DEFAULT_COMPRESSION);
            final ZipEntry zipEntry = new ZipEntry(entryName);
            zipEntry.setTime(file.lastModified());
            zipOutputStream.putNextEntry(zipEntry); res++;
            if (!file.isDirectory()) {
                final InputStream inputStream = FileUtils.newInputStream(file);
                try {
                    IOUtils.copy(inputStream, zipOutputStream, buffer);
                } finally {
                    inputStream.close();
                }
            }
            // A deflated entry counts in the bytes written only once it is closed.
            zipOutputStream.closeEntry();
        }
        return res;
    }

    /**
     * Uses the file's modification time as the entry time; the entry is left open for the caller
     * to close or follow with another entry.
     */
    public static void copy(final File inputFile, final String name, final ZipOutputStream zipOutputStream, byte[] buffer) throws IOException {
        final InputStream inputStream = FileUtils.newInputStream(inputFile);
        try {
            copy(inputStream, name, inputFile.lastModified(), zipOutputStream, buffer);
        } finally {
            if (inputStream != null) inputStream.close();
        }
    }

    /**
     * Neither the entry nor the input stream is closed here.
     */
    public static void copy(final InputStream inputStream, final String name, final long lastModified, final ZipOutputStream zipOutputStream, byte[] buffer) throws IOException {
        final ZipEntry zipEntry = new ZipEntry(name);
        zipEntry.setTime(lastModified);
        zipOutputStream.putNextEntry(zipEntry);
        IOUtils.copy(inputStream, zipOutputStream, buffer);
    }
    /**
     * Only the first entry header is read, so later entries are not checked. Any failure,
     * including the empty-archive IOException, is rethrown as an IOException with the same
     * message.
     */
    public static void validateZipFile(final File file) throws IOException {
        if (file.isDirectory())
            throw new IOException("This is directory, not a zip file.");
        try {
            final ZipInputStream zipInputStream = new ZipInputStream(FileUtils.newBufferedInputStream(file));
            try {
                final ZipEntry zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null)
                    throw new IOException("No Entries found in zip file " + file.getAbsolutePath());
            } finally {
                if (zipInputStream != null) zipInputStream.close();
            }
        } catch (Exception pe) {
            throw new IOException(pe.getMessage(), pe);
        }
    }

    /**
     * Reads entries through ZipFile and writes each as a fresh entry with only name and time, so
     * sizes and checksums are recomputed at BEST_SPEED. Null arguments make this a no-op; an
     * existing output file is deleted first.
     */
    public static void fixZipFile(final File inputFile, final File outputFile) throws IOException {
        if(inputFile==null||outputFile==null){
            return;
        }
        FileUtils.deleteIfExists(outputFile);
        final Transaction transaction = new Transaction();
        final ZipOutputStream outputStream = new ZipOutputStream(FileUtils.newBufferedOutputStream(outputFile, transaction));
        try {
            outputStream.setLevel(Deflater.BEST_SPEED);
            final ZipFile zip = new ZipFile(inputFile);
            try {
                final byte[] buffer = new byte[2048];

                final Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry zipEntry = entries.nextElement();
                    final InputStream inputStream = zip.getInputStream(zipEntry);
                    try {
                        final ZipEntry newZipEntry = new ZipEntry(zipEntry.getName());
                        newZipEntry.setTime(zipEntry.getTime());
                        outputStream.putNextEntry(newZipEntry);
                        try {
                            // Stops when read returns 0 or -1.
                            for (int len; (len = inputStream.read(buffer)) > 0; ) {
                                outputStream.write(buffer, 0, len);
                            }
                        } finally {
                            // Closing in finally ends the entry even if copying throws.
                            outputStream.closeEntry();
                        }
                    } finally {
                        if (inputStream != null) inputStream.close();
                    }
                }
                // Committed only after every entry is copied.
                transaction.commit();
            } finally {
                if (zip != null) zip.close();
            }
        } finally {
            if (outputStream != null) outputStream.close();
        }
    }

    public static void unzipFiles(final File zipInputFile, final File outputDir) throws IOException {
        final ZipInputStream zipInputStream = new ZipInputStream(FileUtils.newBufferedInputStream(zipInputFile));
        try {
            unzipFiles(zipInputStream, outputDir);
        } finally {
            if (zipInputStream != null) zipInputStream.close();
        }
    }

    public static File[] unzipFiles(final ZipInputStream zipInputStream, final File outputDir) throws IOException {
        return unzipFiles(zipInputStream, outputDir, false);
    }

    /**
     * Returns a File for every entry, directories included, in archive order.
     */
    public static File[] unzipFiles(final ZipInputStream zipInputStream, final File outputDir, final boolean setWritableForAllUsers) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        List<File> res = new ArrayList<File>();
        for (ZipEntry entry; (entry = zipInputStream.getNextEntry()) != null; ) {
            final String entryName = entry.getName(), fileName;
            // Directory entry names end in '/', which is dropped before building the File.
            if (entry.isDirectory()) fileName = entryName.substring(0, entryName.length() - 1);
            else fileName = entryName;
            final File file = new File(outputDir, fileName);
            // reject entries that would resolve outside the output directory
            final String outputDirPath = outputDir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            if (!filePath.equals(outputDirPath) && !filePath.startsWith(outputDirPath.endsWith(File.separator) ? outputDirPath : outputDirPath + File.separator))
                throw new IOException("Zip entry outside output directory: " + entryName);
            res.add(file);
            if (entry.isDirectory()) {
                if (!file.exists()) {
                    boolean successful = setWritableForAllUsers ? FileUtils.mkDirsSetWritableForAllUsers(file) : file.mkdirs();
                    // Checked only when assertions are enabled; otherwise a failed mkdirs goes
                    // unnoticed.
                    assert successful;
                }
                continue;
            }
            // Needed when the archive has no directory entry for a file's parent.
            if (!file.getParentFile().exists()) {
                boolean successful = setWritableForAllUsers ? FileUtils.mkDirsSetWritableForAllUsers(file.getParentFile()) : file.getParentFile().mkdirs();
                assert successful;
            }
            final Transaction transaction = new Transaction();
            try {
                final OutputStream outputStream = FileUtils.newOutputStream(file, transaction);
                try {
                    // ZipInputStream signals end of data at the end of each entry, so only this
                    // entry is copied.
                    IOUtils.copy(zipInputStream, outputStream, buffer);
                    transaction.commit();
                } finally {
                    if (outputStream != null) outputStream.close();
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }

            // -1 means the entry stores no time.
            if (entry.getTime() != -1)
                setLastModificationTime(entry, file);

            if (SystemUtils.IS_LINUX) {
                final String ext = FileUtils.getFileExt(file);
                // Extensionless, exe and sh files become executable.
                if (ext.isEmpty() || ext.equalsIgnoreCase("exe") || ext.equalsIgnoreCase("sh")) {
                    // Tries executable for everyone first, then for the owner only.
                    boolean successful = file.setExecutable(true, false);
                    if (!successful) successful = file.setExecutable(true);
                    assert successful;
                }
            }
            if (setWritableForAllUsers) {
                final boolean successful = file.setWritable(true, false);
                assert successful;
            }
        }
        return res.toArray(new File[res.size()]);
    }

    private static void setLastModificationTime(final ZipEntry entry, final File file) {
        final int offsetDiff = getOffsetDifferenceBetweenSystemAndDefaultTimeZone();
        file.setLastModified(entry.getTime() + offsetDiff);
    }

    /**
     * Offsets of the default zone and the zone named by user.timezone at the current instant; 0 if
     * the property is absent. Default UTC+1 and property UTC give +3600000 ms.
     */
    private static int getOffsetDifferenceBetweenSystemAndDefaultTimeZone() {
        final String systemTimeZoneID = System.getProperty("user.timezone");
        if (systemTimeZoneID == null)
            return 0;
        final int systemTimeZoneOffset = java.util.TimeZone.getTimeZone(systemTimeZoneID).getOffset(System.currentTimeMillis());
        return java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) - systemTimeZoneOffset;
    }
}
