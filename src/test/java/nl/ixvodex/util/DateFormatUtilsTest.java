/*
 * Checks that DateFormatUtils finds the widest text a date format can produce in a given font, and
 * that it strips seconds and then minutes from a format's pattern, changing that same instance.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class DateFormatUtilsTest {
	@Test
	public void widestTextAndPatternsWithoutSecondsOrMinutes() {
		// A monospaced font makes each expected width a character count times one character width.
		final FontMetrics mono = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		final int charWidth = mono.charWidth('0');
		final TimeZone gmt = TimeZone.getTimeZone("GMT");
		// "01  1970 00:00" plus the longest month name "September"
		assertEquals(23 * charWidth, DateFormatUtils.calculateMaxStringWidth(FastDateFormat.getInstance("dd MMMM yyyy HH:mm", gmt, Locale.ENGLISH, null), mono));
		// " 01-01" plus the longest day name "Wednesday"
		assertEquals(15 * charWidth, DateFormatUtils.calculateMaxStringWidth(FastDateFormat.getInstance("EEEE dd-MM", gmt, Locale.ENGLISH, null), mono));

		final RelativeT0DateFormat relative = new RelativeT0DateFormat(DateUtils.getTime(2190, 11, 28, 0, 0));
		// The widest text of this relative T0 format is expected to be 8 characters.
		assertEquals("T0+20:59".length() * charWidth, DateFormatUtils.calculateMaxStringWidth(relative, mono));

		final FastDateFormat format = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss", gmt, Locale.ENGLISH, null);
		// Changes the pattern of this format instance in place, so the next format call shows the
		// effect.
		DateFormatUtils.removeSeconds(format);
		assertEquals("01-01-1970 00:00", format.format(0L));
		DateFormatUtils.removeMinutes(format);
		// Applied after removeSeconds, removeMinutes leaves the hour followed by an H.
		assertEquals("01-01-1970 00H", format.format(0L));
	}
}
