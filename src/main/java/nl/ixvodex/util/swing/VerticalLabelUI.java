/*
 * Paints a JLabel turned a quarter turn, clockwise or counter-clockwise. The preferred size is the
 * basic label's size with width and height swapped. paint lays out icon and text with the
 * inherited layoutCL inside a rotated view whose width is the component's height, rotates the
 * Graphics so that layout lands on the upright component, draws, and then puts the original
 * transform back.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

@SuppressWarnings({"AccessToStaticFieldLockedOnInstance"})
public class VerticalLabelUI extends BasicLabelUI {

    static {
        // Sets the inherited static labelUI field to a counter-clockwise instance.
        labelUI = new VerticalLabelUI(false);
    }

    // Scratch rectangles reused on every paint call instead of allocating new ones; their values
    // only matter within one call.
    private final Rectangle paintIconRectangle = new Rectangle();
    private final Rectangle paintTextRectangle = new Rectangle();
    private final Rectangle paintViewRectangle = new Rectangle();
    private Insets paintViewInsets = new Insets(0, 0, 0, 0);

    // True turns the text to read top to bottom, false to read bottom to top.
    protected boolean clockwise;

    public VerticalLabelUI(boolean clockwise) {
        this.clockwise = clockwise;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension dim = super.getPreferredSize(c);
        // For example, a label that would prefer 80x16 asks for 16x80.
        return new Dimension(dim.height, dim.width);
    }

    @Override
    public void paint(Graphics g, JComponent component) {
        JLabel oLabel = (JLabel) component;
        String oText = oLabel.getText();
        Icon oIcon = oLabel.isEnabled() ? oLabel.getIcon() : oLabel.getDisabledIcon();

        // With neither icon nor text there is nothing to lay out or draw.
        if ((oIcon == null) && (oText == null)) {
            return;
        }

        FontMetrics oFontMetrics = g.getFontMetrics();
        paintViewInsets = component.getInsets(paintViewInsets);

        // width and height are swapped because the label is drawn rotated
        paintViewRectangle.x = paintViewInsets.left;
        paintViewRectangle.y = paintViewInsets.top;
        paintViewRectangle.height = component.getWidth() - (paintViewInsets.left + paintViewInsets.right);
        paintViewRectangle.width = component.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);

        // layoutCL fills these in, so values left from the previous paint are cleared first.
        paintIconRectangle.x = paintIconRectangle.y = paintIconRectangle.width = paintIconRectangle.height = 0;
        paintTextRectangle.x = paintTextRectangle.y = paintTextRectangle.width = paintTextRectangle.height = 0;

        // The returned text is the label text clipped to fit the rotated view's width.
        String sClippedText = layoutCL(oLabel, oFontMetrics, oText, oIcon, paintViewRectangle, paintIconRectangle, paintTextRectangle);

        Graphics2D g2 = (Graphics2D) g;
        AffineTransform oTransform = g2.getTransform();
        // Maps a point (x, y) of the rotated layout to (width - y, x) on the component; e.g. on a
        // 20x100 label, layout point (10, 5) is drawn at (15, 10).
        if (clockwise) {
            g2.rotate(Math.PI / 2);
            g2.translate(0, -component.getWidth());
        } else {
            g2.rotate(-Math.PI / 2);
            g2.translate(-component.getHeight(), 0);
        }

        if (oIcon != null) {
            // Drawn through g, the same object as g2, so the rotation applies to the icon as well.
            oIcon.paintIcon(component, g, paintIconRectangle.x, paintIconRectangle.y);
        }
        if (oText != null) {
            int iTextX = paintTextRectangle.x;
            // Text is drawn from its baseline, so the font ascent is added to the top of the text
            // rectangle.
            int iTextY = paintTextRectangle.y + oFontMetrics.getAscent();
            if (oLabel.isEnabled()) {
                paintEnabledText(oLabel, g, sClippedText, iTextX, iTextY);
            } else {
                paintDisabledText(oLabel, g, sClippedText, iTextX, iTextY);
            }
        }
        // Restores the saved transform so the Graphics leaves paint unrotated.
        g2.setTransform(oTransform);
    }
}
