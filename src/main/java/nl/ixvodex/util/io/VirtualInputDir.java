package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * VirtualInputDir represents a virtual input directory in which files with given names may be retrieved as {@link LineReader}
 */
public interface VirtualInputDir extends Closeable {

    /**
     * Empty directory: exists() is always false, both getters throw FileNotFoundException, and
     * close() does nothing. It can stand in for null.
     */
    public static final VirtualInputDir NONE = new VirtualInputDir() {

        public String getName() {
            return "none";
        }

        public boolean exists(final String virtualFileName) {
            return false;
        }

        public LineReader getReader(final String virtualFileName)
                throws IOException {
            throw new FileNotFoundException(virtualFileName);
        }

        public BufferedInputStream getInputStream(final String virtualFileName)
                throws IOException {
            throw new FileNotFoundException(virtualFileName);
        }

        public void close() throws IOException {
        }

        @Override
        public String toString() {
            return "NONE";
        }

    };

    /**
     * Display name of the directory.
     */
    String getName();

    /**
     * @param virtualFileName file name
     * @return true if the file exists
     */
    boolean exists(String virtualFileName);

    /**
     * @param virtualFileName file name
     * @return {@link LineReader} for provided file name
     * @throws IOException exception thrown if there is no file under the provided name
     */
    LineReader getReader(String virtualFileName)
            throws IOException;

    /**
     * @param virtualFileName file name
     * @return {@link BufferedInputStream} for provided file name
     * @throws IOException exception thrown if there is no file under the provided name
     */
    BufferedInputStream getInputStream(String virtualFileName)
            throws IOException;

}
