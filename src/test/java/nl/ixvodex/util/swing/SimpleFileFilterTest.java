/*
 * Writes files into a temporary folder and checks a SimpleFileFilter for the XML and csv
 * extensions. It checks the description, matching without regard to case, acceptance of
 * directories, and rejection of names without the dot and of empty files.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleFileFilterTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private File file(final String name, final String content) throws Exception {
		final File res = new File(folder.getRoot(), name);
		Files.write(res.toPath(), content.getBytes("UTF-8"));
		return res;
	}

	@Test
	public void acceptsByExtensionAndLeavesOutEmptyFiles() throws Exception {
		final SimpleFileFilter filter = new SimpleFileFilter(new String[] {"XML", "csv"}, null, true);
		// The description lists the extensions in lower case, in the order given.
		assertEquals("*.xml; *.csv files", filter.getDescription());
		assertTrue(filter.accept(file("a.Xml", "x")));
		// A directory is accepted whatever its name ends with.
		assertTrue(filter.accept(folder.newFolder("dir.txt")));
		// "fooxml" ends in xml but has no dot before it, so it does not match.
		assertFalse(filter.accept(file("fooxml", "x")));
		// The extension matches, but a file with no content is left out.
		assertFalse(filter.accept(file("empty.csv", "")));
	}
}
