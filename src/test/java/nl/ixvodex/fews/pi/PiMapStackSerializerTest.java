/*
 * Checks how the map stack serializer names and lists grid files, for a series lacking one of the
 * content times and for a series left out because no grid file name is mapped to its location.
 * Both tests reuse the helpers of PiMapStackParserTest.
 */
package nl.ixvodex.fews.pi;

import static nl.ixvodex.fews.pi.PiMapStackParserTest.assertGridsEqual;
import static nl.ixvodex.fews.pi.PiMapStackParserTest.header;
import static nl.ixvodex.fews.pi.PiMapStackParserTest.series;
import static nl.ixvodex.fews.pi.PiMapStackParserTest.writeAndParse;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PiMapStackSerializerTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gridFilesAreNumberedByTheListedTimes() throws Exception {
		// L1 lacks the second content time
		final TimeSeriesArray l1 = series(header("L1", null, 0), 1, 0, 2);
		// L2 has all three hourly times, so the content times are T0, T0 + 1 h and T0 + 2 h, while
		// L1 skips the middle one.
		final TimeSeriesArray l2 = series(header("L2", null, 0), 2, 0, 1, 2);
		final File dir = tmp.newFolder();
		final TimeSeriesArrays readBack = writeAndParse(new File(dir, "stack.xml"), new TimeSeriesArrays(l1, l2), new PiMapStackSerializer(PiGridFileType.ASCII));
		assertGridsEqual(l1, readBack.get(0));
		assertGridsEqual(l2, readBack.get(1));
		assertEquals(true, new File(dir, "L10000.002").isFile());
		assertEquals(false, new File(dir, "L10000.003").exists());
		// L1 lists its own two times, L2 follows from its time step
		assertEquals(2, Files.readAllLines(new File(dir, "stack.xml").toPath()).get(0).split("<time ").length - 1);
	}

	@Test
	public void seriesWithoutGridNameIsLeftOut() throws Exception {
		final TimeSeriesArray l1 = series(header("L1", null, 0), 1, 0, 1);
		final TimeSeriesArray l2 = series(header("L2", null, 0), 2, 0, 1);
		final PiMapStackSerializer serializer = new PiMapStackSerializer(PiGridFileType.ASCII);
		// Only L2 has a grid file name, so L1 is not written and only L2 reads back.
		serializer.setLocationGridFileNames(Collections.singletonMap("L2", "grid"));
		final TimeSeriesArrays readBack = writeAndParse(new File(tmp.newFolder(), "stack.xml"), new TimeSeriesArrays(l1, l2), serializer);
		assertEquals(1, readBack.size());
		assertGridsEqual(l2, readBack.get(0));
	}
}
