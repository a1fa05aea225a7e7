/*
 * Drives a DateField that uses a GMT "yyyy-MM-dd HH:mm" format and a ten-minute time step. It
 * checks that set and typed times are rounded down to the step, and that the spinner arrows step
 * the part of the text under the caret. It also checks that the SpinnerDateModel's start and end
 * bounds limit stepping. GMT keeps the parsed dates independent of the machine's time zone.
 */
package nl.ixvodex.util.swing;

import static nl.ixvodex.util.swing.SwingTestUtils.find;
import static nl.ixvodex.util.swing.SwingTestUtils.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.SpinnerDateModel;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;

import org.junit.Test;

public class DateFieldTest {
	private final FastDateFormat format = FastDateFormat.getInstance("yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT"), Locale.US, null);

	private final DateField field = new DateField(format, SimpleEquidistantTimeStep.TEN_MINUTES);
	private final SpinnerDateModel model = (SpinnerDateModel) field.getModel();

	private Date date(final String text) throws Exception {
		return format.parse(text);
	}

	@Test
	public void arrowsStepTheFieldAtTheCaretOnTheTimeStepAndTypedTextParses() throws Exception {
		// The first test works on the component, so it runs on the EDT through onEdt and returns
		// null for the Callable.
		onEdt(() -> {
			field.setTime(date("2024-03-01 10:23").getTime());
			// 10:23 is rounded down to the ten-minute step, giving 10:20.
			assertEquals(date("2024-03-01 10:20").getTime(), field.getTime());
			final JFormattedTextField text = DateField.getTextField(field);
			final JButton up = find(field, JButton.class, b -> "Spinner.nextButton".equals(b.getName()));
			final JButton down = find(field, JButton.class, b -> "Spinner.previousButton".equals(b.getName()));
			// the caret in the minutes
			text.setCaretPosition(15);
			// In the minutes each click moves one time step: 10:20 up gives 10:30, and three
			// clicks down give 10:20, 10:10, then 10:00.
			up.doClick();
			assertEquals(date("2024-03-01 10:30").getTime(), field.getTime());
			down.doClick();
			down.doClick();
			down.doClick();
			assertEquals(date("2024-03-01 10:00").getTime(), field.getTime());
			// the caret in the hours
			text.setCaretPosition(12);
			// In the hours the up arrow adds one hour, so 10:00 becomes 11:00.
			up.doClick();
			assertEquals(date("2024-03-01 11:00").getTime(), field.getTime());

			text.setText("2024-03-01 11:47");
			text.commitEdit();
			// Committed text is rounded down like a set time: 11:47 gives 11:40.
			assertEquals(date("2024-03-01 11:40").getTime(), field.getTime());
			return null;
		});
	}

	@Test
	public void previousValueStopsAtTheStartBoundOnly() throws Exception {
		model.setCalendarField(Calendar.MINUTE);
		model.setStart(date("2024-03-01 10:20"));
		model.setEnd(date("2024-03-01 10:30"));
		field.setTime(date("2024-03-01 10:30").getTime());
		// At the end bound 10:30 there is no next value, but the previous value 10:20 is still
		// given; at the start bound 10:20 there is no previous value.
		assertNull(model.getNextValue());
		assertEquals(date("2024-03-01 10:20"), model.getPreviousValue());
		field.setTime(date("2024-03-01 10:20").getTime());
		assertNull(model.getPreviousValue());
	}
}
