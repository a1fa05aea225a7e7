/*
 * Tests Swing icons built from other icons: a stack that draws one icon over another, an icon on a
 * coloured background, and two icons side by side. It checks their pixels by painting them onto
 * transparent images. It also tests list and tree cell renderers that take icon, enabled state and
 * font from the value they render, and a number format that turns values into labels.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.junit.Test;

public class IconStackTest {
	/**
	 * Builds a solid square of one colour, so every pixel of a painted part shows which icon drew
	 * it.
	 */
	private static ImageIcon square(final Color color, final int size) {
		final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, size, size);
		graphics.dispose();
		return new ImageIcon(image);
	}

	/**
	 * Gives the renderers a 4-pixel icon, a disabled state and a 20-point font to pick up.
	 */
	private static final class Item implements IconProvider, Enabled, FontProvider {
		final Icon icon = square(Color.RED, 4);

		@Override
		public Icon getIcon() {
			return icon;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public Font getFont() {
			return new Font(Font.SERIF, Font.BOLD, 20);
		}
	}

	/**
	 * Paints the icon at 0,0 on a transparent image of the icon's own size, without a component.
	 */
	private static BufferedImage paint(final Icon icon) {
		final BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = image.createGraphics();
		icon.paintIcon(null, graphics, 0, 0);
		graphics.dispose();
		return image;
	}

	@Test
	public void composedIconsPaintTheirParts() {
		final Icon red = square(Color.RED, 10);
		final Icon blue = square(Color.BLUE, 4);
		// With no second icon, create gives back the first icon itself.
		assertSame(red, IconStack.create(red, null));
		// Pixel 5,5 lies inside the 4-pixel blue square drawn over the red one, while 1,1 near the
		// corner stays red.
		final BufferedImage stack = paint(IconStack.create(red, blue));
		assertEquals(Color.BLUE.getRGB(), stack.getRGB(5, 5));
		assertEquals(Color.RED.getRGB(), stack.getRGB(1, 1));

		// The 4-pixel icon sits inside an 8 by 8 green area: the corner is green and 4,4 is blue.
		final BufferedImage background = paint(new IconBackground(Color.GREEN, blue, 8, 8));
		assertEquals(Color.GREEN.getRGB(), background.getRGB(0, 0));
		assertEquals(Color.BLUE.getRGB(), background.getRGB(4, 4));

		final LeftAndRightIcons leftAndRight = new LeftAndRightIcons(red, blue);
		// The width is 10 + 4. The blue icon starts at x 10 and lies in the middle vertically, so
		// 12,5 is blue and 12,1 is transparent. Red fills up to 9,9.
		assertEquals(14, leftAndRight.getIconWidth());
		final BufferedImage both = paint(leftAndRight);
		assertEquals(Color.BLUE.getRGB(), both.getRGB(12, 5));
		assertEquals(0, both.getRGB(12, 1));
		assertEquals(Color.RED.getRGB(), both.getRGB(9, 9));
	}

	@Test
	public void renderersTakeIconFontAndStateFromTheItemAndLabelsFormat() {
		final Item item = new Item();
		// The list renderer wraps a default renderer and takes icon and enabled state from the
		// item.
		final JLabel listCell = (JLabel) new IconListCellRenderer(new DefaultListCellRenderer()).getListCellRendererComponent(new JList<Object>(), item, 0, false, false);
		assertSame(item.icon, listCell.getIcon());
		assertFalse(listCell.isEnabled());

		final JTree tree = new JTree();
		final JLabel treeCell = (JLabel) new IconTreeCellRenderer(new DefaultTreeCellRenderer()).getTreeCellRendererComponent(tree, new DefaultMutableTreeNode(item), false, false, true, 0, false);
		// For a disabled item the tree renderer also uses the item's icon as the disabled icon,
		// and takes the item's 20-point font.
		assertSame(item.icon, treeCell.getDisabledIcon());
		assertFalse(treeCell.isEnabled());
		assertEquals(20, treeCell.getFont().getSize());

		// Values are matched to labels by position; a long 2 and a double 1.0 both match, and 3,
		// which has no label, formats as "null".
		final LabelNumberFormat labels = new LabelNumberFormat(new double[]{1, 2}, new String[]{"low", "high"});
		assertEquals("high", labels.format(2L));
		assertEquals("low", labels.format(1.0));
		assertEquals("null", labels.format(3.0));
	}
}
