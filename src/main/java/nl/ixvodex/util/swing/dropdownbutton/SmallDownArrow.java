/*
 * Draws the small down-pointing triangle beside a drop-down button's icon, in the look-and-feel
 * menu foreground colour read at construction time. It reports the arrow's width from
 * arrowDimension and a fixed height of 4.
 */
package nl.ixvodex.util.swing.dropdownbutton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

public class SmallDownArrow implements Icon
{
    private final Dimension buttonDimension;
    private final Dimension arrowDimension;
    private final Color arrowColor = UIManager.getLookAndFeelDefaults().getColor("Menu.foreground");

    public SmallDownArrow(Dimension buttonDimension, Dimension arrowDimension)
    {
        this.buttonDimension = buttonDimension;
        this.arrowDimension = arrowDimension;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.setColor(arrowColor);
        // The horizontal position comes from buttonDimension, not from x: with a width of 24, the
        // rows span 26 to 30, 27 to 29 and 28, each one pixel lower.
        g.drawLine(buttonDimension.width + 2, y, buttonDimension.width + 6, y);
        g.drawLine(buttonDimension.width + 3, y + 1, buttonDimension.width + 5, y + 1);
        g.drawLine(buttonDimension.width + 4, y + 2, buttonDimension.width + 4, y + 2);
    }

    public int getIconWidth()
    {
        return arrowDimension.width;
    }

    public int getIconHeight()
    {
        return 4;
    }
}
