/*
 * Spinner for numeric input whose constructors apply the look-and-feel label font, build their own
 * SpinnerNumberModel and install it as the model. The number getters read the current value from
 * that kept model and convert it with Number's standard conversions. getTextField reaches the
 * editable text field inside the default spinner editor.
 */
package nl.ixvodex.util.swing;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

public class NumberField extends JSpinner {

	/**
	 * The getters read this reference rather than getModel(), so they see whatever value this
	 * model holds.
	 */
	private final SpinnerNumberModel spinnerNumberModel;

	// Short cut for integer number spinner
	public NumberField() {
		setDefaultFont();
		// The no-argument model starts at integer 0 with no minimum or maximum and a step of 1.
		spinnerNumberModel = new SpinnerNumberModel();
		super.setModel(spinnerNumberModel);
	}

	// Short cut for integer number spinner
	public NumberField(int value, int minimum, int maximum, int stepSize) {
		setDefaultFont();
		spinnerNumberModel = new SpinnerNumberModel(value, minimum, maximum, stepSize);
		super.setModel(spinnerNumberModel);
	}

	// Short cut for double number spinner
	public NumberField(double value, double minimum, double maximum, double stepSize) {
		setDefaultFont();
		spinnerNumberModel = new SpinnerNumberModel(value, minimum, maximum, stepSize);
		super.setModel(spinnerNumberModel);
	}

	public Number getNumber() {
		return spinnerNumberModel.getNumber();
	}

	public int getIntNumber() {
		// Number.intValue truncates toward zero, so a double spinner showing 2.7 yields 2 here.
		return spinnerNumberModel.getNumber().intValue();
	}

	public long getLongNumber() {
		return spinnerNumberModel.getNumber().longValue();
	}

	public double getDoubleNumber() {
		return spinnerNumberModel.getNumber().doubleValue();
	}

	/**
	 * Without a "Label.font" entry in the look and feel, the spinner keeps its inherited font.
	 */
	private void setDefaultFont() {
		final Font font = UIManager.getFont("Label.font");
		if (font != null) setFont(font);
	}

	public JFormattedTextField getTextField() {
		final JComponent editor = getEditor();
		// Editors not derived from JSpinner.DefaultEditor have no known text field, so callers
		// must handle null.
		if (editor instanceof JSpinner.DefaultEditor)
			return ((JSpinner.DefaultEditor)editor).getTextField();
		return null;
	}

}
