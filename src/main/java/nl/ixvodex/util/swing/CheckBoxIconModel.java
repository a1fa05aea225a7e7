/*
 * Renders the four enabled/selected looks of a JCheckBox into static icons once, at class load,
 * and lets each instance pick one of them from its two flags. An instance holds only those flags,
 * so one model can serve many cells if both flags are set before each getIcon call.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

import nl.ixvodex.util.IconUtils;

public class CheckBoxIconModel {
    private final static Icon ENABLED_SELECTED;
    private final static Icon ENABLED_DESELECTED;
    private final static Icon DISABLED_SELECTED;
    private final static Icon DISABLED_DESELECTED;

    private boolean selected = false;
    private boolean enabled = false;
    /**
     * Must stay declared above the static block, because static initializers run in textual order
     * and the block reads SIZE.
     */
    private final static Dimension SIZE = new Dimension(21, 16);

    static {
        // Each state gets a fresh check box, sized to SIZE and given the tree's text background
        // colour before it is turned into an icon.
        JCheckBox checkBox = new JCheckBox();
        checkBox.setSize(SIZE);
        checkBox.setBackground(UIManager.getColor("Tree.textBackground"));
        checkBox.setEnabled(true);
        checkBox.setSelected(true);
        ENABLED_SELECTED = IconUtils.toIcon(checkBox);
        checkBox = new JCheckBox();
        checkBox.setSize(SIZE);
        checkBox.setBackground(UIManager.getColor("Tree.textBackground"));
        checkBox.setEnabled(true);
        checkBox.setSelected(false);
        ENABLED_DESELECTED = IconUtils.toIcon(checkBox);
        checkBox = new JCheckBox();
        checkBox.setSize(SIZE);
        checkBox.setBackground(UIManager.getColor("Tree.textBackground"));
        checkBox.setEnabled(false);
        checkBox.setSelected(true);
        DISABLED_SELECTED = IconUtils.toIcon(checkBox);
        checkBox = new JCheckBox();
        checkBox.setSize(SIZE);
        checkBox.setBackground(UIManager.getColor("Tree.textBackground"));
        checkBox.setEnabled(false);
        checkBox.setSelected(false);
        DISABLED_DESELECTED = IconUtils.toIcon(checkBox);
    }

    static public Dimension getSize() {
        return SIZE;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Both flags start false, so a model that was never set returns the disabled, deselected icon.
     */
    public Icon getIcon() {
        if (selected) {
            if (enabled)
                return ENABLED_SELECTED;
            else
                return DISABLED_SELECTED;
        } else {
            if (enabled)
                return ENABLED_DESELECTED;
            else
                return DISABLED_DESELECTED;
        }
    }

}
