package nl.ixvodex.util.io;

import java.io.IOException;

/**
 * Position in a file or byte resource that can be moved forward or back.
 */
public interface FilePointer {
	/**
	 * @return current absolute position
	 */
	long getFilePointer() throws IOException;

	/**
	 * Moves the position by n bytes.
	 * @return the position before the move, so the caller knows where the skipped bytes start
	 */
	long move(int n) throws IOException;
}
