/*
 * Tests MainMethodArgs, which maps command-line arguments to names by position and reads them as
 * typed values. The tests check defaults for missing arguments and the messages of the
 * IllegalArgumentException thrown for a wrong value, which give the argument's index, name and the
 * expected form.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class MainMethodArgsTest {
	@Test
	public void typedValuesByNameAndWrongValueNamesTheArgument() {
		// Four names for three values, so "dir" has no argument.
		final MainMethodArgs args = new MainMethodArgs(new String[]{"12", "run.xml", "2020-01-02"}, new String[]{"count", "config", "start", "dir"});
		assertEquals(12, args.getNonNegativeInt("count"));
		assertEquals(new File("run.xml"), args.getFile("config", "XML"));
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// 2020-01-02 at midnight GMT is 1577923200000 ms since the epoch.
		assertEquals(1577923200000L, args.getDateTime("start", format).getTime());
		// The missing argument falls back to the given default.
		assertEquals(new File("default"), args.getExistingDir("dir", new File("default")));
		assertEquals("args[3] (dir) = [missing]", args.toString(3));

		final MainMethodArgs wrong = new MainMethodArgs(new String[]{"-1", "run.txt", "2 Jan"}, new String[]{"count", "config", "start"});
		try {
			wrong.getNonNegativeInt("count");
			fail();
		} catch (final IllegalArgumentException e) {
			// The message gives the index, the name, what was expected and the value found.
			assertEquals("args[0] (count) should be non negative integer and not -1", e.getMessage());
		}
		try {
			wrong.getDateTime("start", format);
			fail();
		} catch (final IllegalArgumentException e) {
			assertEquals("args[2] (start) should be date time with format yyyy-MM-dd", e.getMessage());
		}
		try {
			wrong.getFile("config", "xml");
			fail();
		} catch (final IllegalArgumentException e) {
			// The file check words its message differently and gives the name but no index.
			assertEquals("Argument config should be a file with extension xml and not run.txt", e.getMessage());
		}
	}
}
