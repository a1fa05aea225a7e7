package nl.ixvodex.util.io;

import java.io.File;

/**
 * Writes content to a file that must be written by name, e.g. a format made of several files.
 */
public interface FileSerializer<C> extends Serializer<C> {

	/**
	 * Takes a File, not a stream, as the format may span several files.
	 */
	void serialize(C content, File file) throws Exception;

}
