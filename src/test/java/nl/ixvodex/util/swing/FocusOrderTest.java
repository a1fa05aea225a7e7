/*
 * Builds a FocusOrder over three text fields with the middle one unfocusable, and checks that next
 * and previous skip it and wrap around at both ends.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertSame;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

public class FocusOrderTest {
	@Test
	public void skipsUnfocusableAndWraps() {
		final JTextField a = new JTextField();
		final JTextField b = new JTextField();
		final JTextField c = new JTextField();
		b.setFocusable(false);
		final FocusOrder order = new FocusOrder(new Component[] {a, b, c});
		final JPanel panel = new JPanel();
		// After a comes c because b is skipped, and after c the order wraps back to a.
		assertSame(c, order.getComponentAfter(panel, a));
		assertSame(a, order.getComponentAfter(panel, c));
		assertSame(c, order.getComponentBefore(panel, a));
		assertSame(a, order.getComponentBefore(panel, c));
	}
}
