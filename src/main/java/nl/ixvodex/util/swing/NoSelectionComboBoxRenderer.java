/*
 * Renders combo-box entries, showing a fixed placeholder text for the null value that stands for
 * no selection. It also reports a preferred size wide and tall enough for both the current text
 * and that placeholder, so the box does not change size when the selection is cleared.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class NoSelectionComboBoxRenderer extends BasicComboBoxRenderer {

    private final String noSelectionText;
    /**
     * The placeholder's size is measured on the first getPreferredSize call and kept from then on.
     */
    private Dimension noSelectionTextPreferredSize = null;

    public NoSelectionComboBoxRenderer(final String noSelectionText) {
        this.noSelectionText = noSelectionText;
    }

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value == null) {
            setText(noSelectionText);
        }

        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension res = super.getPreferredSize();

        // calculate the no-selection text preferred size once and cache it
        if (noSelectionTextPreferredSize == null) {
            // The text is swapped for the placeholder only to measure it, then put back, so the
            // renderer's visible text is left unchanged.
            final String text = getText();
            setText(noSelectionText);
            noSelectionTextPreferredSize = super.getPreferredSize();
            setText(text);
        }

        // set size to maximum of 2 preferred sizes
        res.setSize(
                Math.max(res.width, noSelectionTextPreferredSize.width),
                Math.max(res.height, noSelectionTextPreferredSize.height));

        return res;
    }
}
