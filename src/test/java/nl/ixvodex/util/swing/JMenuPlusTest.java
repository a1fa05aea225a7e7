/*
 * Checks that a JMenuPlus separator hides when the item after it is hidden and shows again when
 * that item is shown, once the posted component events have been delivered.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JMenuPlusTest {
	@Test
	public void separatorsFollowTheItemsAroundThem() throws Exception {
		final JMenuPlus menu = new JMenuPlus("File", null, null, null);
		menu.add("Open", e -> {});
		menu.addSeparator();
		final JMenuItem close = menu.add("Close", e -> {});
		// Index 1 in the popup is the separator between Open and Close.
		final Component separator = menu.getPopupMenu().getComponent(1);
		SwingUtilities.invokeAndWait(() -> close.setVisible(false));
		// then the hide event it posted is delivered
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(separator.isVisible());
		SwingUtilities.invokeAndWait(() -> close.setVisible(true));
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(separator.isVisible());
	}
}
