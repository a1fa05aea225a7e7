/*
 * Checks that a NumberField starting at 5 steps up to 10 and down to 0, has no next value at 10,
 * and parses typed text when it is committed.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.swing.JFormattedTextField;

import org.junit.Test;

public class NumberFieldTest {
	@Test
	public void stepsWithinBoundsAndTypedTextParses() throws Exception {
		final NumberField field = new NumberField(5, 0, 10, 5);
		assertEquals(10, field.getNextValue());
		assertEquals(0, field.getPreviousValue());
		field.setValue(10);
		// 10 is the upper bound, so no next value is given.
		assertNull(field.getNextValue());
		final JFormattedTextField text = field.getTextField();
		text.setText("7");
		text.commitEdit();
		assertEquals(7, field.getIntNumber());
	}
}
