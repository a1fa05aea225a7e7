/*
 * Switches the default locale to Dutch, registers the library's resource bundles, and checks
 * translated option pane and file chooser strings in UIManager. The finally block removes both
 * bundles and restores the locale, so later tests in the same JVM do not get the Dutch texts.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import javax.swing.UIManager;

import org.junit.Test;

public class SwingUtilsTest {
	@Test
	public void dutchBundlesTranslateOptionPaneAndFileChooser() {
		final Locale old = Locale.getDefault();
		Locale.setDefault(new Locale("nl", "NL"));
		try {
			SwingUtils.registerDefaultLocaleLanguageResourceBundle();
			assertEquals("Ja", UIManager.getString("OptionPane.yesButtonText"));
			// The mnemonic is stored as the string "74", not as an Integer.
			assertEquals("74", UIManager.get("OptionPane.yesButtonMnemonic"));
			assertEquals("Invoer", UIManager.getString("OptionPane.inputDialogTitle"));
			assertEquals("Annuleren", UIManager.getString("FileChooser.cancelButtonText"));
			assertEquals("Zoeken in:", UIManager.getString("FileChooser.lookInLabelText"));
		} finally {
			UIManager.getDefaults().removeResourceBundle("nl.ixvodex.util.swing.resources.basic");
			UIManager.getDefaults().removeResourceBundle("nl.ixvodex.util.swing.resources.windows");
			Locale.setDefault(old);
		}
	}
}
