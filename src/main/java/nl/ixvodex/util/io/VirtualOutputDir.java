package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * VirtualOutputDir represents a virtual output directory in which files with given names may be written with a {@link LineWriter}
 */
public interface VirtualOutputDir extends Closeable {

    /**
     * Display name of the directory.
     */
    String getName();

    /**
     * @param fileName file name
     * @return {@link LineWriter} for provided file name
     * @throws IOException if no output stream could be created for provided file name
     */
    LineWriter getWriter(String fileName) throws IOException;

    /**
     * @param fileName file name
     * @return {@link BufferedOutputStream} for provided file name
     * @throws IOException if no output stream could be created for provided file name
     */
    BufferedOutputStream getOutputStream(String fileName) throws IOException;

    /**
     * @param fileName file name
     * @throws IOException exception thrown if there is no file under the provided name
     */
    void delete(String fileName) throws IOException;

}
