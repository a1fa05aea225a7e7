/*
 * Checks that a label using VerticalLabelUI reports its normal preferred size with width and
 * height swapped.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.JLabel;

import org.junit.Test;

public class VerticalLabelUITest {
	@Test
	public void preferredSizeIsTurned() {
		final JLabel label = new JLabel("Vertical text");
		// Measured first, under the label's default horizontal UI.
		final Dimension flat = label.getPreferredSize();
		label.setUI(new VerticalLabelUI(true));
		assertEquals(new Dimension(flat.height, flat.width), label.getPreferredSize());
	}
}
