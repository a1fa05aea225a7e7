package nl.ixvodex.util.swing;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A ButtonGroup that can show or hide all its buttons at once.
 */
public class ButtonGroupPlus extends ButtonGroup {

	/**
	 * Hiding first clears the selection, since a ButtonGroup ignores the deselection of its
	 * selected button and no hidden button may stay selected.
	 */
	public void setVisible(final boolean visible) {
		if (!visible) clearSelection();
		// Showing the buttons again does not bring back the earlier selection. The group stays
		// unselected until a button is chosen.
		for (final Enumeration<AbstractButton> buttons = getElements(); buttons.hasMoreElements(); ) {
			ButtonUtils.setVisible(buttons.nextElement(), visible);
		}
	}
}
