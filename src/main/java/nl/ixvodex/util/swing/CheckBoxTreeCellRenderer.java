/*
 * Wraps a DefaultTreeCellRenderer and, when showCheckbox is on and the node is Selectable, puts a
 * check box image in front of the node's icon. One CheckBoxIconModel is reset for every cell
 * before its icon is read. The node icon comes from an IconProvider user object or from the
 * wrapped renderer, and an Enabled user object can disable the label.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import nl.ixvodex.util.Enabled;
import nl.ixvodex.util.IconProvider;
import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.Selectable;

public class CheckBoxTreeCellRenderer implements TreeCellRenderer {
    /**
     * Used when neither the user object nor the wrapped renderer supplies an icon, so the node
     * icon is never null.
     */
    public final static Icon USE_DEFAULT_ICON = new BlankIcon(Color.BLACK, 1);

    private final boolean showCheckbox;
    private final DefaultTreeCellRenderer defaultRenderer;
    private final CheckBoxIconModel checkBox;

    public CheckBoxTreeCellRenderer(DefaultTreeCellRenderer defaultRenderer, boolean showCheckbox) {
        checkBox = new CheckBoxIconModel();
        this.defaultRenderer = defaultRenderer;
        this.showCheckbox = showCheckbox;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        Icon checkBoxIcon = null;
        // Show dedicated checkbox icon or nothing
        if (showCheckbox && value instanceof Selectable) {
            checkBox.setSelected(((Selectable) value).isSelected());
            if (value instanceof CheckBoxGroupTreeNode) {
                CheckBoxGroupTreeNode groupTreeNode = (CheckBoxGroupTreeNode) value;
                // A group shows an enabled check box only while all its children agree. With mixed
                // children it is drawn disabled, and shown as selected because at least one child
                // is selected.
                checkBox.setEnabled(groupTreeNode.isEveryChildSelectedOrDeselected());
            } else
                checkBox.setEnabled(true);

            checkBoxIcon = checkBox.getIcon();
        }

        final JLabel label = (JLabel) defaultRenderer.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);


        // Find icon (default/userobject/combined with checkbox ...)
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        Icon defaultRendererIcon = defaultRenderer.getIcon();
        if (node.getUserObject() instanceof IconProvider) {
            final Icon providedIcon = ((IconProvider) node.getUserObject()).getIcon();
            if (providedIcon != null)
                defaultRendererIcon = providedIcon;
        }

        if (defaultRendererIcon == null)
            defaultRendererIcon = USE_DEFAULT_ICON;
        // With a check box, the two icons are wrapped together in LeftAndRightIcons; without one,
        // the node icon is used alone.
        final Icon icon = (checkBoxIcon == null) ? defaultRendererIcon : new LeftAndRightIcons(checkBoxIcon, defaultRendererIcon);

        // Set icon (default only if changed)
        if (icon != defaultRenderer.getIcon())
            defaultRenderer.setIcon(icon);

        label.setIcon(icon);
        // Setting the same image as the disabled icon stops Swing from drawing its greyed-out
        // version when the label is disabled below.
        label.setDisabledIcon(icon);


        // Find enabled (tree/userobject)
        boolean enabled = tree.isEnabled();
        // The label is enabled only if the tree is enabled and, where the user object is Enabled,
        // that object is too.
        if (node.getUserObject() instanceof Enabled)
            enabled &= ((Enabled) node.getUserObject()).isEnabled();

        // Set enabled (only if changed)
        if (enabled != label.isEnabled())
            label.setEnabled(enabled);

        return label;
    }

    public Icon getLeafIcon() {
        return defaultRenderer.getLeafIcon();
    }

    public Icon getOpenIcon() {
        return defaultRenderer.getOpenIcon();
    }

    public void setClosedIcon(Icon newIcon) {
        defaultRenderer.setClosedIcon(newIcon);
    }

    public void setLeafIcon(Icon newIcon) {
        defaultRenderer.setLeafIcon(newIcon);
    }

    public void setOpenIcon(Icon newIcon) {
        defaultRenderer.setOpenIcon(newIcon);
    }

    public int getCheckBoxWidth() {
        // With the 21-pixel-wide check box image this gives 16.
        return CheckBoxIconModel.getSize().width - 5;
    }
}
