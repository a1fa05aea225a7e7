/*
 * A list renderer that adjusts the JLabel from a wrapped renderer: left alignment, the icon of
 * IconProvider values, and a disabled look when an Enabled value is off or the list is disabled.
 * The first list it renders gets a focus listener that repaints that list whenever focus is gained
 * or lost.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class IconListCellRenderer implements ListCellRenderer
{
    /**
     * Set on the first render call; lists passed in later are neither stored nor given the focus
     * listener.
     */
    private JList list = null;
    private final FocusListener focusListener = new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {
                    list.repaint();
                }

                public void focusLost(FocusEvent e)
                {
                    list.repaint();
                }
            };

    private final ListCellRenderer defaultRenderer;

    public IconListCellRenderer(final ListCellRenderer defaultRenderer)
    {
        this.defaultRenderer = defaultRenderer;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // The wrapped renderer must return a JLabel, or the cast throws ClassCastException.
        JLabel res = (JLabel)defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        res.setHorizontalAlignment(JLabel.LEFT);
        if (this.list == null)
        {
            this.list = list;
            list.addFocusListener(focusListener);
        }
        if (value instanceof IconProvider)
        {
            IconProvider item = (IconProvider)value;
            final Icon icon = item.getIcon();
            res.setIcon(icon);
            // Using the same icon as the disabled icon shows disabled cells with the icon
            // unchanged, not a derived disabled version.
            res.setDisabledIcon(icon);
        }

        // Values that do not implement Enabled count as enabled.
        final boolean enabled = !(value instanceof Enabled) || ((Enabled)value).isEnabled();
        res.setEnabled(enabled && list.isEnabled());

        return res;
    }
}
