/*
 * Reads a PI model parameter document both from a file and from a string and checks group and
 * parameter lookups. It then copies the groups, writes them with PiModelParametersWriter in GMT+1
 * and reads them back. The XML lists the soil group twice, the second time marked modified, to
 * exercise how a modified group replaces its default.
 */
package nl.ixvodex.fews.pi.modelparameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import nl.ixvodex.fews.castor.pi.DateTimeComplexType;
import nl.ixvodex.fews.castor.pi.types.VersionString;
import nl.ixvodex.fews.pi.PiPeriodCondition;
import nl.ixvodex.util.TimeZoneUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PiModelParametersReaderTest {
	private static final TimeZone GMT = TimeZoneUtils.GMT;
	/**
	 * Three group elements but only two ids. The modified soil group holds conductivity 0.75
	 * instead of 0.5, so the tests can tell which one was kept.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<parameters xmlns=\"http://www.ixvodex.nl/fews/PI\" version=\"1.2\">\n"
			+ "  <group id=\"soil\"><name>Soil</name>\n"
			+ "    <parameter id=\"k\" name=\"Conductivity\"><dblValue>0.5</dblValue></parameter>\n"
			+ "    <parameter id=\"n\"><intValue>3</intValue></parameter>\n"
			+ "  </group>\n"
			+ "  <group id=\"snow\"><name>Snow</name><locationId>L1</locationId>\n"
			+ "    <validPeriod><startDate date=\"2020-01-01\" time=\"00:00:00\"/></validPeriod>\n"
			+ "    <parameter id=\"melt\"><boolValue>true</boolValue></parameter>\n"
			+ "    <parameter id=\"since\"><dateTimeValue date=\"2020-03-01\" time=\"06:00:00\"/></parameter>\n"
			+ "  </group>\n"
			+ "  <group id=\"soil\" modified=\"true\"><name>Soil</name>\n"
			+ "    <parameter id=\"k\" name=\"Conductivity\" modified=\"true\"><dblValue>0.75</dblValue></parameter>\n"
			+ "    <parameter id=\"n\"><intValue>3</intValue></parameter>\n"
			+ "  </group>\n"
			+ "</parameters>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsFileAndTextAndQueriesGroupsAndParameters() throws Exception {
		final File file = folder.newFile("parameters.xml");
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		// The File and String constructors must give identical results, so one loop body checks
		// both readers.
		for (PiModelParametersReader reader : new PiModelParametersReader[]{new PiModelParametersReader(file, GMT), new PiModelParametersReader(XML, GMT)}) {
			final PiModelParameterGroups groups = reader.getModelParameterGroups();
			assertEquals("1.2", groups.getVersion());
			// the modified soil group has replaced its default
			assertEquals(2, groups.size());
			assertTrue(groups.getParameterGroup("soil").isModified());
			// Finds parameter id k through its name "Conductivity" written in lower case; the
			// value 0.75 shows that the modified group is the one kept.
			assertEquals(0.75, groups.getParameter("soil", "conductivity").getCastorObject(GMT).getDblValue(), 0);
			// The group is found by its name "Soil" ignoring case, and the parameter by its id n,
			// which has no name.
			assertTrue(groups.getParameterByGroupName("SOIL", "n").getCastorObject(GMT).getIntValue() == 3);
			// Snow is still at index 1, so the modified soil group took the place of the one it
			// replaced instead of being appended.
			assertSame(groups.get(1), groups.getParameterGroupByName("snow"));
			assertEquals("L1", groups.getAllParameterGroupsByName("Snow").get(0).getLocationId());
			// A group with a start date has a bounded valid period rather than ANY_PERIOD.
			assertFalse(groups.getParameterGroup("snow").getValidPeriod().equals(PiPeriodCondition.ANY_PERIOD));
			assertEquals("melt", groups.getFirstOccurrence("melt").getName());
			// getFirstOccurrence matches case-sensitively; the IgnoreCase variant on the next line
			// finds the very same object.
			assertNull(groups.getFirstOccurrence("MELT"));
			assertSame(groups.getFirstOccurrence("melt"), groups.getFirstOccurrenceIgnoreCase("MELT"));
		}
	}

	@Test
	public void writtenGroupsAreReadBack() throws Exception {
		final PiModelParameterGroups read = new PiModelParametersReader(XML, GMT).getModelParameterGroups();
		// The new collection keeps the version read from the document.
		final PiModelParameterGroups groups = new PiModelParameterGroups(VersionString.valueOf(read.getVersion()));
		for (PiModelParameterGroup group : read.toArray()) {
			// Each group is copied together with its own parameters, in the order they were read.
			groups.add(group.createCopyNewParameters(group.getParameters()));
		}
		final File file = folder.newFile("written.xml");
		// Writer and reader share GMT+1, so date values are shifted on write and back again on
		// read.
		final TimeZone gmtPlus1 = TimeZoneUtils.createTimeZoneFromDouble(1);
		final PiModelParametersWriter writer = new PiModelParametersWriter(file, gmtPlus1);
		writer.setModelParameterGroups(groups);
		// The writer is closed before the file is read back.
		writer.close();

		final PiModelParameterGroups back = new PiModelParametersReader(file, gmtPlus1).getModelParameterGroups();
		assertEquals(2, back.size());
		assertEquals("Soil", back.get(0).getName());
		// The modified flag on a parameter survives writing and reading.
		assertTrue(back.getFirstOccurrence("k").isModified());
		assertEquals(0.75, back.getFirstOccurrence("k").getCastorObject(GMT).getDblValue(), 0);
		// The valid period must come back as the same condition, despite the GMT+1 shift.
		assertEquals(read.getParameterGroup("snow").getValidPeriod(), back.getParameterGroup("snow").getValidPeriod());
		// written as 07:00 in GMT+1
		final DateTimeComplexType since = back.getFirstOccurrence("since").getCastorObject(GMT).getDateTimeValue();
		// Read with GMT, the value is the original 06:00 again.
		assertEquals("2020-03-01 06:00:00", since.getDate() + " " + since.getTime());
	}
}
