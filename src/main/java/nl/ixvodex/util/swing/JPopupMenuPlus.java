package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import nl.ixvodex.util.IconUtils;

/**
 * The popup counterpart of JMenuPlus: items with an accelerator and an icon from resources. By
 * default every item text is prefixed with its number (1 to 9 also become the mnemonic).
 */
public class JPopupMenuPlus extends JPopupMenu {
	/** Class for retrieving icon resources, null for the class path root */
	private Class<?> iconResourceClass = null;

	/** Path of icon resource files */
	private String iconDir = null;

	private boolean textPrefixedWithNumber = true;

	/**
	 * Fully transparent 16 pixel icon, so that items without an icon stay aligned with items that
	 * have one.
	 */
	private final Icon dummyIcon = new BlankIcon(new Color(0, true), 16);

	/**
	 * This is read when an item is added, so it only affects items added afterwards.
	 */
	public void setIconResource(final Class<?> iconResourceClass, final String iconDir) {
		this.iconResourceClass = iconResourceClass;
		this.iconDir = iconDir;
	}

	/**
	 * This only affects items added afterwards; earlier items keep their text and mnemonic.
	 */
	public void setTextPrefixedWithNumber(final boolean textPrefixedWithNumber) {
		this.textPrefixedWithNumber = textPrefixedWithNumber;
	}

	/**
	 * Adds a check box item in the given initial state.
	 */
	public JMenuItem add(final String text, final String keyStroke, final String iconName, final boolean selected, final ActionListener listener) {
		// The check box item is numbered and given its icon like any other item.
		final JMenuItem res = add(new JCheckBoxMenuItemPlus(text, selected), keyStroke, iconName, listener);
		// Again now the icon is set, so JCheckBoxMenuItemPlus can show its selection mark.
		res.setSelected(selected);
		return res;
	}

	public JMenuItem add(final String text, final String keyStroke, final String iconName, final ActionListener listener) {
		return add(new JMenuItem(text), keyStroke, iconName, listener);
	}

	/**
	 * The key stroke (KeyStroke.getKeyStroke syntax) and the icon name are optional; a null icon
	 * name gives the transparent placeholder icon.
	 */
	private JMenuItem add(final JMenuItem res, final String keyStroke, final String iconName, final ActionListener listener) {
		// This is checked before the item is touched, so a rejected call leaves the item
		// unchanged.
		if (listener == null) throw new IllegalArgumentException("listener == null");
		if (textPrefixedWithNumber) {
			// Only menu items are counted, not separators: after two items and a separator, the
			// next item gets "3 ".
			final int number = getItemCount() + 1;
			res.setText(number + " " + res.getText());
			// '0' + 3 is the character code of '3', which is also the key code of the 3 key. Items
			// 10 and up get a number but no mnemonic.
			if (number <= 9) res.setMnemonic('0' + number);
		}
		if (keyStroke != null) res.setAccelerator(KeyStroke.getKeyStroke(keyStroke));
		final Icon icon = iconName == null ? dummyIcon : IconUtils.getIcon(iconResourceClass, iconDir, iconName);
		res.setIcon(icon);
		// The placeholder also serves as the disabled icon, so a disabled item without an icon
		// keeps the same blank space.
		if (iconName == null) res.setDisabledIcon(dummyIcon);
		res.addActionListener(listener);
		return add(res);
	}

	private int getItemCount() {
		int res = 0;
		for (final Component component : getComponents()) {
			if (component instanceof JMenuItem) res++;
		}
		return res;
	}
}
