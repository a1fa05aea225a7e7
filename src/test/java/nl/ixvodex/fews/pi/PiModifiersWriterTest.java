/*
 * Writes modifiers of each kind with PiModifiersWriter, reads the file back with PiModifiersReader
 * and checks that every field survives. Each addModifier call starts a modifier that the add calls
 * after it fill in, so the order of the calls decides which modifier gets which content. close
 * comes before the read, so the reader sees the whole file. The other tests cover periods
 * unbounded on one or both sides and a time-value modifier without values.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nl.ixvodex.fews.castor.pi.ModelParameterComplexType;
import nl.ixvodex.fews.pi.modelparameters.PiModelParameterGroup;
import nl.ixvodex.fews.pi.modifiers.PiConstantValueTimeSeriesModifier;
import nl.ixvodex.fews.pi.modifiers.PiLocationAttributeModifier;
import nl.ixvodex.fews.pi.modifiers.PiModifier;
import nl.ixvodex.fews.pi.modifiers.PiModuleParameterModifiers;
import nl.ixvodex.fews.pi.modifiers.PiTableRatingCurveModifier;
import nl.ixvodex.fews.pi.modifiers.PiTimeValueTimeSeriesModifier;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PiModifiersWriterTest {
	private static final long HOUR = 3_600_000L;
	private static final long T0 = 1_577_836_800_000L; // 2020-01-01 00:00 GMT

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachModifierKindIsReadBackAsWritten() throws Exception {
		final File file = folder.newFile("modifiers.xml");
		final TimeStep hourly = SimpleEquidistantTimeStep.getInstance("ETS_1");
		final PiModifiersWriter writer = new PiModifiersWriter(file);

		final Properties descriptions = new Properties.Builder().addString("reason", "dam repair").addString("by", "team").build();
		// The arguments in order: id 7, system activity descriptor, name, descriptions, mod type,
		// user, creation time T0, a period from T0 + 1 h to T0 + 48 h, and valid time T0 + 72 h,
		// as the checks on m0 below show.
		writer.addModifier(7, "sad-7", "parameters", descriptions, "moduleParameters", "anna", T0, T0 + HOUR, T0 + 48 * HOUR, T0 + 72 * HOUR);
		// These three calls fill modifier 7: config file and location, then a model parameter
		// group snow holding the parameter melt.
		writer.addModuleParameterModifier(new String[]{"snow.xml"}, "L1");
		final ModelParameterComplexType parameter = new ModelParameterComplexType();
		parameter.setId("melt");
		parameter.setDblValue(2.5);
		writer.addModelParameter("snow", parameter);

		// A null descriptor, null descriptions and a valid time of Long.MAX_VALUE, all expected
		// back unchanged.
		writer.addModifier(8, null, "constant", null, "constantValue", "anna", T0, T0, T0 + 24 * HOUR, Long.MAX_VALUE);
		// The constant 3.5 over one day, for one qualifier and two locations, with a daily step.
		writer.addConstantValueTimeSeriesModifier(new Period(T0, T0 + 24 * HOUR), 3.5f, "import", "H.obs", new String[]{"q1"}, new String[]{"L1", "L2"}, "external historical", SimpleEquidistantTimeStep.DAY, null);

		writer.addModifier(9, null, "series", null, "timeValue", "anna", T0, T0, T0 + 2 * HOUR, Long.MAX_VALUE);
		// Three times with values, null qualifiers, an hourly step and ensemble ens.
		writer.addTimeValueTimeSeriesModifier(new long[]{T0, T0 + HOUR, T0 + 2 * HOUR}, new float[]{1f, 2f, 4f}, "import", "Q.obs", null, new String[]{"L1"}, "simulated forecasting", hourly, "ens");

		writer.addModifier(10, null, "curve", null, "ratingCurve", "anna", T0, T0, T0 + 2 * HOUR, Long.MAX_VALUE);
		// Three table rows; the second array holds the discharges and the third the flags, as
		// getDischarge(2) = 40 and getFlag(2) = 2 show below.
		writer.addTableRatingCurveModifier("new curve", new float[]{1f, 2f, 3f}, new float[]{10f, 20f, 40f}, new byte[]{0, 1, 2}, "L1", new String[]{"q1"});

		writer.addModifier(11, null, "attributes", null, "locationAttributes", "anna", T0, T0, T0 + 2 * HOUR, Long.MAX_VALUE);
		// Attribute values of three types, text, boolean and number, each read back through its
		// own getter.
		writer.addLocationAttributeModifier("L1", "owner", "city");
		writer.addLocationAttributeModifier("L1", "active", true);
		writer.addLocationAttributeModifier("L2", "level", 12.25);
		writer.close();

		final PiModifier[] modifiers = new PiModifiersReader(file).read();
		// One modifier for each addModifier call, in the order written.
		assertEquals(5, modifiers.length);

		final PiModifier m0 = modifiers[0];
		assertEquals("parameters", m0.getName());
		assertEquals(7, m0.getModifierId());
		assertEquals("sad-7", m0.getSystemActivityDescriptor());
		assertEquals("moduleParameters", m0.getModType());
		assertEquals("anna", m0.getUserId());
		assertEquals(T0, m0.getCreationTime());
		assertEquals(T0 + HOUR, m0.getPeriod().getStartTime());
		assertEquals(T0 + 48 * HOUR, m0.getPeriod().getEndTime());
		assertEquals(T0 + 72 * HOUR, m0.getValidTime());
		assertEquals(2, m0.getUserDefinedDescriptions().size());
		// The descriptions keep their insertion order: reason first, by second.
		assertEquals("reason", m0.getUserDefinedDescriptions().getKey(0));
		assertEquals("dam repair", m0.getUserDefinedDescriptions().getString(0));
		assertEquals("team", m0.getUserDefinedDescriptions().getString(1));
		final PiModuleParameterModifiers moduleParameters = m0.getPiModuleParameterModifiers();
		assertEquals("L1", moduleParameters.getLocationId());
		assertArrayEquals(new String[]{"snow.xml"}, moduleParameters.getConfigFiles());
		final PiModelParameterGroup group = moduleParameters.getPiModelParameterGroup(0);
		assertEquals("snow", group.getId());
		assertEquals("melt", group.getParameters().get(0).getName());

		final PiModifier m1 = modifiers[1];
		assertNull(m1.getSystemActivityDescriptor());
		assertNull(m1.getUserDefinedDescriptions());
		assertEquals(Long.MAX_VALUE, m1.getValidTime());
		final PiConstantValueTimeSeriesModifier constant = m1.getPiConstantValueTimeSeriesModifier(0);
		assertEquals(3.5f, constant.getValue(), 0f);
		assertEquals(T0 + 24 * HOUR, constant.getPeriod().getEndTime());
		assertEquals("H.obs", constant.getParameterId());
		assertEquals("q1", constant.getQualifier(0));
		assertEquals("L2", constant.getLocation(1));
		assertEquals("external historical", constant.getTimeSeriesType());
		assertEquals(SimpleEquidistantTimeStep.DAY, constant.getTimeStep());

		final PiTimeValueTimeSeriesModifier timeValue = modifiers[2].getPiTimeValueTimeSeriesModifier(0);
		assertEquals(3, timeValue.getValueCount());
		assertEquals(T0 + 2 * HOUR, timeValue.getTime(2));
		assertEquals(4f, timeValue.getValue(2), 0f);
		// The null qualifiers given to the writer read back as none.
		assertEquals(0, timeValue.getQualifierCount());
		assertEquals("simulated forecasting", timeValue.getTimeSeriesType());
		assertEquals(hourly, timeValue.getTimeStep());
		assertEquals("ens", timeValue.getEnsembleId());

		final PiTableRatingCurveModifier curve = modifiers[3].getPiTableRatingCurveModifier();
		assertEquals("new curve", curve.getComment());
		assertEquals(3, curve.getSize());
		assertEquals(40f, curve.getDischarge(2), 0f);
		assertEquals(2, curve.getFlag(2));
		assertArrayEquals(new String[]{"q1"}, curve.getQualifierIds());

		final PiModifier m4 = modifiers[4];
		assertEquals(3, m4.getLocationAttributeModifiersCount());
		final PiLocationAttributeModifier text = m4.getPiLocationAttributeModifier(0);
		assertEquals("owner", text.getAttributeId());
		assertEquals("city", text.getText());
		// The boolean true of the second attribute.
		assertTrue(m4.getPiLocationAttributeModifier(1).isValue());
		assertEquals("L2", m4.getPiLocationAttributeModifier(2).getLocationId());
		assertEquals(12.25, m4.getPiLocationAttributeModifier(2).getNumber(), 0);
	}

	@Test
	public void openEndedPeriodsKeepTheirBoundedSide() throws Exception {
		final File file = folder.newFile("periods.xml");
		final PiModifiersWriter writer = new PiModifiersWriter(file);
		// Start T0 + 1 h and end Long.MAX_VALUE: open at the end only.
		writer.addModifier(1, null, "from", null, "locationAttributes", "anna", T0, T0 + HOUR, Long.MAX_VALUE, Long.MAX_VALUE);
		writer.addLocationAttributeModifier("L1", "active", false);
		// Start Long.MIN_VALUE: open at the start only.
		writer.addModifier(2, null, "until", null, "locationAttributes", "anna", T0, Long.MIN_VALUE, T0 + HOUR, Long.MAX_VALUE);
		writer.addLocationAttributeModifier("L1", "active", true);
		// Open at both ends.
		writer.addModifier(3, null, "always", null, "locationAttributes", "anna", T0, Long.MIN_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
		writer.addLocationAttributeModifier("L1", "active", true);
		writer.close();

		final PiModifier[] modifiers = new PiModifiersReader(file).read();
		assertEquals(T0 + HOUR, modifiers[0].getPeriod().getStartTime());
		assertEquals(Long.MAX_VALUE, modifiers[0].getPeriod().getEndTime());
		assertEquals(Long.MIN_VALUE, modifiers[1].getPeriod().getStartTime());
		assertEquals(T0 + HOUR, modifiers[1].getPeriod().getEndTime());
		// Unbounded on both sides, the period reads back as the shared Period.ANY_TIME instance
		// itself.
		assertSame(Period.ANY_TIME, modifiers[2].getPeriod());
		// The value false survives as well as true.
		assertFalse(modifiers[0].getPiLocationAttributeModifier(0).isValue());
	}

	@Test
	public void emptyTimeValueModifierIsReadBack() throws Exception {
		final File file = folder.newFile("empty.xml");
		final PiModifiersWriter writer = new PiModifiersWriter(file);
		writer.addModifier(1, null, "empty", null, "timeValue", "anna", T0, T0, T0 + HOUR, Long.MAX_VALUE);
		// Empty time and value arrays, null qualifiers and no ensemble id.
		writer.addTimeValueTimeSeriesModifier(new long[0], new float[0], "import", "Q.obs", null, new String[]{"L1"}, "external historical", SimpleEquidistantTimeStep.DAY, null);
		writer.close();

		final PiModifier[] modifiers = new PiModifiersReader(file).read();
		assertEquals(1, modifiers.length);
		final PiTimeValueTimeSeriesModifier timeValue = modifiers[0].getPiTimeValueTimeSeriesModifier(0);
		// No values, yet the daily time step still reads back.
		assertEquals(0, timeValue.getValueCount());
		assertEquals(SimpleEquidistantTimeStep.DAY, timeValue.getTimeStep());
	}
}
