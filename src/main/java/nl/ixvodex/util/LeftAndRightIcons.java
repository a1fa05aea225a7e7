package nl.ixvodex.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon composed of two different icons. The first icon is drawn on the left half of this new icon, vertically
 * centered. The second icon is drawn on the right half of this icon, again vertically centered.
 */
public final class LeftAndRightIcons implements Icon {

    private final int width, height;
    private final Icon leftIcon, rightIcon;

    public Icon getLeftIcon() {
        return leftIcon;
    }

    public Icon getRightIcon() {
        return rightIcon;
    }

    public LeftAndRightIcons(final Icon leftIcon, final Icon rightIcon) {
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        // Side by side: icons 16x16 and 8x10 give width 24 and height 16.
        this.width = leftIcon.getIconWidth() + rightIcon.getIconWidth();
        this.height = Math.max(leftIcon.getIconHeight(), rightIcon.getIconHeight());
    }

    public void paintIcon(Component c, final Graphics g, final int x, final int y) {
        // Centres vertically; with height 16 and icon height 10 the offset is 3, odd remainders
        // rounding down.
        leftIcon.paintIcon(c, g, x, y + (height - leftIcon.getIconHeight()) / 2);
        // The right icon starts where the left icon ends.
        rightIcon.paintIcon(c, g, x + leftIcon.getIconWidth(), y + (height - rightIcon.getIconHeight()) / 2);
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }
}
