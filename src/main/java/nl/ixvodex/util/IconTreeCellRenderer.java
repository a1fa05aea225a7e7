/*
 * A tree renderer that adjusts, for each cell, the JLabel returned by a wrapped renderer. It first
 * unwraps a DefaultMutableTreeNode to its user object, then sets the enabled state, font and icon
 * from the Enabled, FontProvider and IconProvider interfaces. The first tree rendered is stored
 * together with its font at that moment, and it gets a focus listener that repaints it whenever
 * focus changes. The font is set for every cell, falling back to the stored font, so a reused
 * label does not keep another cell's font.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class IconTreeCellRenderer implements TreeCellRenderer
{
    private final TreeCellRenderer defaultRenderer;
    private JTree tree = null;
    /**
     * The tree's font read on the first render call; later changes to the tree's font are not
     * picked up.
     */
    private Font defaultFont = null;

    private final FocusListener focusListener = new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {
                    tree.repaint();
                }

                public void focusLost(FocusEvent e)
                {
                    tree.repaint();
                }
            };


    public IconTreeCellRenderer(TreeCellRenderer defaultRenderer)
    {
        this.defaultRenderer = defaultRenderer;
    }

    public Component getTreeCellRendererComponent(JTree tree,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean isExpanded,
                                                           boolean isLeaf,
                                                           int index,
                                                           boolean cellHasFocus)
    {
        // The wrapped renderer must return a JLabel, or the cast throws ClassCastException.
        final JLabel res = (JLabel) defaultRenderer.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, index, cellHasFocus);
        if (this.tree == null)
        {
            this.tree = tree;
            defaultFont = this.tree.getFont();
            tree.addFocusListener(focusListener);
        }
        // The user object, not the node, decides the enabled state, font and icon; other node
        // types are inspected as they are.
        if (value instanceof DefaultMutableTreeNode)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            value = node.getUserObject();
        }
        final boolean enabled = !(value instanceof Enabled) || ((Enabled) value).isEnabled();
        final boolean treeIsEnabled = enabled && tree.isEnabled();
        // setEnabled is called only when the state actually differs.
        if (treeIsEnabled != res.isEnabled()) res.setEnabled(treeIsEnabled);
        final Font font = getFont(value);
        if (font != null) res.setFont(font);
        else res.setFont(defaultFont);
        final Icon icon = getIcon(value);
        // With no icon, the label keeps whatever icon the wrapped renderer set.
        if (icon == null) return res;
        res.setIcon(icon);
        // Using the same icon as the disabled icon shows disabled cells with the icon unchanged.
        res.setDisabledIcon(icon);
        return res;
    }

    /**
     * Get the icon for the tree cell value.
     *
     * @param value tree cell value
     * @return cell icon
     */
    private static Icon getIcon(Object value)
    {
        // Returns null both for values without IconProvider and for providers that return null, so
        // the wrapped renderer's icon is kept in both cases.
        if (!(value instanceof IconProvider)) return null; // no IconProvider
        IconProvider iconProvider = (IconProvider) value;
        return iconProvider.getIcon();
    }

    /**
     * Get the font for the tree cell value.
     *
     * @param value tree cell value
     * @return cell font
     */
    private static Font getFont(Object value)
    {
        // A null result makes the caller fall back to the stored default font.
        if (!(value instanceof FontProvider)) return null; // no FontProvider
        FontProvider fontProvider = (FontProvider) value;
        return fontProvider.getFont();
    }

}
