package nl.ixvodex.util.io;

import java.io.File;

/**
 * Parses a file that must be read by name, e.g. a format made of several files, into a
 * caller-supplied holder.
 */
public interface FileParser<H> extends Parser<H> {

	/**
	 * Fills the given holder in place; nothing is returned.
	 */
	void parse(File file, H holder) throws Exception;

}
