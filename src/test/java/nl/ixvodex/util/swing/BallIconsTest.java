/*
 * Checks that the five ball icons load completely at 16 pixels wide, and that the wait cursor
 * loads under its name when a display is present.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;
import java.awt.MediaTracker;

import javax.swing.ImageIcon;

import org.junit.Assume;
import org.junit.Test;

public class BallIconsTest {
	@Test
	public void iconsLoad() {
		for (final ImageIcon icon : new ImageIcon[] {BallIcons.CYAN, BallIcons.GREEN, BallIcons.MAGENTA, BallIcons.RED, BallIcons.YELLOW}) {
			// COMPLETE means the image was found and decoded.
			assertEquals(MediaTracker.COMPLETE, icon.getImageLoadStatus());
			assertEquals(16, icon.getIconWidth());
		}
	}

	@Test
	public void waitCursorLoads() {
		// a custom cursor needs a display: run under xvfb-run
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		assertEquals("arrow_wait", Cursors.ARROW_WAIT.getName());
	}
}
