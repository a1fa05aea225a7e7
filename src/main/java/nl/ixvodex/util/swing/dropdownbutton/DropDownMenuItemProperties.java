/*
 * Records, per drop-down item, whether it is checkable and which radio group it belongs to, and
 * wraps its menu item. The selected state is kept only in the JMenuItem and is read and written
 * through it.
 */
package nl.ixvodex.util.swing.dropdownbutton;

import javax.swing.JMenuItem;

public class DropDownMenuItemProperties
{
    private final boolean selectable;
    private final String groupId;
    private final JMenuItem jMenuItem;

    public void setSelected(boolean selected)
    {
        jMenuItem.setSelected(selected);
    }

    public boolean isRadioButtonMenuItem()
    {
        // An empty group id means a plain or checkable item; groupId must not be null.
        return !groupId.isEmpty();
    }

    public JMenuItem getMenuItem()
    {
        return jMenuItem;
    }

    public boolean isSelected()
    {
        return jMenuItem.isSelected();
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public DropDownMenuItemProperties(boolean selectable, boolean selected, String groupId, JMenuItem jMenuItem)
    {
        this.selectable = selectable;
        this.groupId = groupId;
        this.jMenuItem = jMenuItem;
        // The initial selection is applied to the menu item when the properties are built.
        this.jMenuItem.setSelected(selected);
    }

}
