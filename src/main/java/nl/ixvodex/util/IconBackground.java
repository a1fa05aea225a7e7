/*
 * Fills a background colour and paints another icon centred on it.
 */
package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon that paints a colored background behind a centered foreground icon.
 */
public class IconBackground implements Icon
{

    private final Color backgroundColor;
    private final Icon foregroundIcon;
    private final int width;
    private final int height;

    public IconBackground(Color backgroundColor, Icon foregroundIcon)
    {
        this(backgroundColor, foregroundIcon, foregroundIcon.getIconWidth(), foregroundIcon.getIconHeight());
    }

    public IconBackground(Color backgroundColor, Icon foregroundIcon, int width, int height)
    {
        if (backgroundColor == null) throw new IllegalArgumentException("backgroundColor == null");
        if (foregroundIcon == null) throw new IllegalArgumentException("foregroundIcon == null");
        this.backgroundColor = backgroundColor;
        this.foregroundIcon = foregroundIcon;
        // Never smaller than the foreground: asking for 10x10 around a 16x12 icon gives 16x12.
        this.width = Math.max(width, foregroundIcon.getIconWidth());
        this.height = Math.max(height, foregroundIcon.getIconHeight());
    }

    public int getIconHeight()
    {
        return height;
    }

    public int getIconWidth()
    {
        return width;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        g.setColor(backgroundColor);
        // The fill reaches 1 pixel past the left and right edges and 5 pixels past the top and
        // bottom, outside the size that getIconWidth and getIconHeight report.
        g.fillRect(x - 1, y - 5, width + 2, height + 10);
        // Example: width 20 with a 16-wide icon gives an offset of 2; an odd difference rounds
        // down.
        final int xx = x + (width - foregroundIcon.getIconWidth()) / 2;
        final int yy = y + (height - foregroundIcon.getIconHeight()) / 2;
        foregroundIcon.paintIcon(c, g, xx, yy);
    }
}
