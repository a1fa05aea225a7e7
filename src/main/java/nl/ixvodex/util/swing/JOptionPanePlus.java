package nl.ixvodex.util.swing;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * JOptionPane dialogs that fill in the look and feel's own (translated) title when none is given.
 */
public final class JOptionPanePlus {
	/**
	 * This class has only static helpers and is never instantiated.
	 */
	private JOptionPanePlus() {
	}

	/**
	 * Opens a modal input dialog and blocks until it closes. Returns the typed text, null on cancel
	 * or close. A null title gives the "OptionPane.inputDialogTitle" text of the parent's locale.
	 */
	public static String showInputDialog(final Component parentComponent, final Object message, final String title, final int messageType) {
		// With no parent there is no locale to ask, so UIManager looks the title up in the default
		// locale.
		final String dialogTitle = title != null ? title : UIManager.getString("OptionPane.inputDialogTitle", parentComponent == null ? null : parentComponent.getLocale());
		return JOptionPane.showInputDialog(parentComponent, message, dialogTitle, messageType);
	}
}
