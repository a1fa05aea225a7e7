package nl.ixvodex.util;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Access to the system clipboard.
 */
public final class ClipboardUtils {
	private ClipboardUtils() {
	}

	/**
	 * Puts the text on the system clipboard, replacing its contents.
	 *
	 * @throws java.awt.HeadlessException when there is no display
	 * @throws IllegalStateException when the clipboard is in use by another program
	 */
	public static void setText(final String text) {
		final StringSelection selection = new StringSelection(text);
		// The selection is also its own clipboard owner, so no separate owner object is needed.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}
}
