/*
 * An Icon that paints several icons over each other in array order, so later icons cover earlier
 * ones. Each icon is centred horizontally and, by default, vertically, inside a box as wide as the
 * widest icon and as tall as the tallest. create combines two icons that may be null. Equality
 * compares the sizes and the icon arrays element by element, but the hash uses only the sizes.
 */
package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.Icon;

/**
 * An Icon that stacks all it's Icons on top of each other.
 */
public final class IconStack implements Icon
{
    public static Icon create(Icon a, Icon b)
    {
        // When both are null, the constructor throws for icons[0]; when both are present, b is
        // painted over a.
        if (a != null && b == null) return a;
        if (b != null && a == null) return b;
        return new IconStack(new Icon[]{a, b});
    }

    private final int iconHeight;
    private final int iconWidth;
    private final boolean alignVerticalCenter;
    private final Icon[] icons;

    public IconStack(Icon[] icons)
    {
        this(icons, true);
    }

    public IconStack(Icon[] icons, boolean alignVerticalCenter)
    {
        // Null arrays, null entries and icons reporting width -1 are rejected; an empty array is
        // accepted and gives a 0x0 icon that paints nothing.
        if (icons == null) throw new IllegalArgumentException("icons == null");

        // Validate icons;
        for (int i = 0; i < icons.length; i++)
        {
            Icon icon = icons[i];
            if (icon == null)
            {
                throw new IllegalArgumentException("icons[" + i + "] == null");
            }
            else if (icon.getIconWidth() == -1)
            {
                throw new IllegalArgumentException("icons[" + i + "].getIconWidth() == -1");
            }
        }

        // The array is stored as given, and the width and height are computed once below.
        this.icons = icons;

        int w = 0;
        int h = 0;
        for (Icon icon : icons)
        {
            int iconWidth = icon.getIconWidth();
            if (iconWidth > w) w = iconWidth;
            int iconHeight = icon.getIconHeight();
            if (iconHeight > h) h = iconHeight;
        }
        this.iconWidth = w;
        this.iconHeight = h;
        this.alignVerticalCenter = alignVerticalCenter;
    }

    public int size()
    {
        return icons.length;
    }

    public Icon get(int index)
    {
        return icons[index];
    }

    public int getIconHeight()
    {
        return iconHeight;
    }

    public int getIconWidth()
    {
        return iconWidth;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        for (Icon icon : icons)
        {
            // Example: in a 16x16 stack, a 10x8 icon gets dx 3 and dy 4, or dy 0 when
            // alignVerticalCenter is false, which aligns it to the top.
            int dx = (iconWidth - icon.getIconWidth()) / 2;
            int dy = alignVerticalCenter ? (iconHeight - icon.getIconHeight()) / 2 : 0;
            icon.paintIcon(c, g, x + dx, y + dy);
        }
    }

    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null) return false;
        if (this.hashCode() != o.hashCode()) return false;
        if (IconStack.class != o.getClass()) return false;
        return equals((IconStack)o);
    }

    public boolean equals(IconStack o)
    {
        if (this == o) return true;
        if (o == null) return false;
        if (this.hashCode() != o.hashCode()) return false;
        if (this.iconHeight != o.iconHeight) return false;
        if (this.iconWidth != o.iconWidth) return false;
        // Compares the icons pairwise in order, using each icon's own equals.
        if (!Arrays.equals(this.icons, o.icons)) return false;
        return true;
    }

    /**
     * Only the sizes feed the hash, so stacks of equal size with different icons share a hash and
     * only equals tells them apart.
     */
    public int hashCode()
    {
        int h = iconHeight;
        h = 31 * h + iconWidth;
        return h;
    }
}
