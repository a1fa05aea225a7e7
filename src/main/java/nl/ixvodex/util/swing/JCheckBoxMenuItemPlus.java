/*
 * On MS Windows, a checkbox menu item whose icon is a BlankIcon shows its state through that icon.
 * Selecting it swaps in a 16-pixel BlankIcon in menuItemSelectionColor; deselecting it swaps in a
 * fully transparent one.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;

import javax.swing.JCheckBoxMenuItem;

import nl.ixvodex.util.SystemUtils;

public class JCheckBoxMenuItemPlus extends JCheckBoxMenuItem {
    private static final Color   menuItemSelectionColor = new Color(0xA0A0A0);

    public JCheckBoxMenuItemPlus(String label, boolean checked) {
        super(label, checked);
    }

    @Override public void setSelected(boolean selected) {
        // The icon changes before super.setSelected, so listeners notified of the new state
        // already see the matching icon.
        if (getIcon() instanceof BlankIcon && SystemUtils.IS_MS_WINDOWS)
            setIcon(selected ? new BlankIcon(menuItemSelectionColor, 16) : new BlankIcon(new Color(0, true), 16));
        super.setSelected(selected);
    }
}
