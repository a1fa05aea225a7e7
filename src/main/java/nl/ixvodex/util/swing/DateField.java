/*
 * A date spinner whose values are kept on the times a TimeStep allows. The inner model moves every
 * value it stores or returns back to the step's previous valid time, and spinning jumps to the
 * next or previous valid time. The model reads the outer format and step on each call; both
 * constructors and customize apply them by rebuilding the model through setDateModel. getTime and
 * setTime go through the model, so they only see and store snapped values.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Font;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.UIManager;
import javax.swing.text.DateFormatter;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Displays a date.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class DateField extends JSpinner {
    private FastDateFormat dateFormat;
    private TimeStep timeStep;
    private SpinnerDateModel dateModel;

    private class CustomSpinnerModel extends SpinnerDateModel {

        public CustomSpinnerModel() {
            super();
        }

        public Object getNextValue() {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(super.getDate().getTime());
            // One spin adds or removes one unit of the model's current calendar field, using a
            // Calendar in the default time zone.
            calendar.add(getCalendarField(), 1);
            long spunTime = calendar.getTimeInMillis();
            // When the shifted time is not valid for the step, it moves on to the step's next time
            // instead of stopping between steps.
            if (!timeStep.isValidTime(spunTime)) spunTime = timeStep.nextTime(spunTime);
            final Date res = new Date(spunTime);
            // Past the end bound this returns null, which tells the spinner there is no next
            // value; getPreviousValue does the same with the start bound.
            return getEnd() != null && getEnd().compareTo(res) < 0 ? null : res;
        }

        public Object getPreviousValue() {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(super.getDate().getTime());
            calendar.add(getCalendarField(), -1);
            long spunTime = calendar.getTimeInMillis();
            if (!timeStep.isValidTime(spunTime)) spunTime = timeStep.previousTime(spunTime);
            final Date res = new Date(spunTime);
            return getStart() != null && getStart().compareTo(res) > 0 ? null : res;
        }

        public Date getDate() {
           // Goes through getValue, so getDate, and therefore getTime, also return the snapped
           // date.
           return (Date)getValue();
        }

        public Object getValue() {
            Date date = super.getDate();
            // The stored date itself is left unchanged; only the returned value is moved back.
            if (!timeStep.isValidTime(date.getTime())) date = new Date(timeStep.previousTime(date.getTime()));
            return date;
        }

        public void setValue(Object value) {
            if (value == null || !(value instanceof Date))
                throw new IllegalArgumentException("null value");

            Date date = (Date)value;
            // Snapping happens before super.setValue, so the stored date, and the change event it
            // fires, already hold a valid time.
            if (!timeStep.isValidTime(date.getTime())) date = new Date(timeStep.previousTime(date.getTime()));
            super.setValue(date);
        }
    }

    public DateField() {
        setDefaultFont();
        dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), Locale.getDefault(), null);
        timeStep = SimpleEquidistantTimeStep.TEN_MINUTES;
        setDateModel();
    }

    public DateField(FastDateFormat dateFormat, TimeStep timeStep) {
        setDefaultFont();
        this.dateFormat = dateFormat;
        this.timeStep = timeStep;
        setDateModel();
    }

    private void setDefaultFont() {
        final Font font = UIManager.getFont("Label.font");
        if (font != null) setFont(font);
    }

    private void setDateModel() {
        dateModel = new CustomSpinnerModel();
        setModel(dateModel);
        // The editor shows text in dateFormat's pattern, and the factory below gives it a
        // formatter built directly on dateFormat for parsing and display.
        final JSpinner.DateEditor editor = new JSpinner.DateEditor(this,dateFormat.toPattern());
        editor.getTextField().setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
            public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                return new DateFormatter(dateFormat);
            }
        });
        // The text field's alignment is read before setEditor and set again afterwards, so
        // installing the editor keeps that alignment.
        final int alignment = editor.getTextField().getHorizontalAlignment();
        setEditor(editor);
        editor.getTextField().setHorizontalAlignment(alignment);
    }

    public void customize(FastDateFormat dateFormat, TimeStep timeStep) {
        if (dateFormat == null) throw new IllegalArgumentException("dateFormat == null");
        if (timeStep == null) throw new IllegalArgumentException("timeStep == null");
        if (!timeStep.isRegular()) throw new IllegalArgumentException("!timeStep.Regular()");
        // The current time is read under the old step before the model is replaced, then written
        // into the new model, where it is snapped to the new step.
        final long time = getTime();
        this.dateFormat = dateFormat;
        this.timeStep = timeStep;
        setDateModel();
        setTime(time);
    }

    public long getTime() {
        return dateModel.getDate().getTime();
    }

    public void setTime(long displayTime) {
        dateModel.setValue(new Date(displayTime));
    }

    public void setForeground(Color color) {
        final JFormattedTextField textFld = getTextField(this);
        if (textFld != null) textFld.setForeground(color);
    }

    public void setBackground(Color color) {
        final JFormattedTextField textFld = getTextField(this);
        if (textFld != null) textFld.setBackground(color);
    }

    public static JFormattedTextField getTextField(JSpinner spinner) {
        // Any editor that is not a JSpinner.DefaultEditor makes this throw IllegalStateException
        // instead of returning null.
        final JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor)
            return ((JSpinner.DefaultEditor) editor).getTextField();
        else
            throw new IllegalStateException("Unexpected editor type: " + spinner.getEditor().getClass() + " isn't a descendant of DefaultEditor");
    }
}
