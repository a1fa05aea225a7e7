package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.Test;

public class PiRatingCurveParserTest {
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RatingCurves xmlns=\"http://www.ixvodex.nl/fews/PI\">\n";
	private static final String CURVES = HEAD + "<timeZone>1.0</timeZone>\n"
			+ "<ratingCurve><header><locationId>H-1</locationId><qualifierId>q1</qualifierId><qualifierId>q2</qualifierId>\n"
			+ "<startDate date=\"2020-01-01\" time=\"01:00:00\"/><longName>River at the bridge</longName><stationName>Bridge</stationName>\n"
			+ "<stageUnit>m</stageUnit><dischargeUnit>m3/s</dischargeUnit><sourceOrganisation>Water board</sourceOrganisation>\n"
			+ "<sourceSystem>Gauge</sourceSystem><comment>measured</comment><creationDate>2019-12-01</creationDate><creationTime>12:30:00</creationTime>\n"
			+ "<region>North</region></header>\n"
			+ "<table><interpolationMethod>logarithmic</interpolationMethod><minStage>0.5</minStage><maxStage>INF</maxStage>\n"
			+ "<row stage=\"1\" discharge=\"2\" logScaleStageOffset=\"0.25\"/><row stage=\"2\" discharge=\"8\" flag=\"1\"/><row stage=\"3.5\" discharge=\"20\"/></table></ratingCurve>\n"
			+ "<ratingCurve><header><locationId>H-2</locationId><startDate date=\"2020-06-01\" time=\"00:00:00\"/><stageUnit>cm</stageUnit><dischargeUnit>l/s</dischargeUnit></header>\n"
			+ "<table><interpolationMethod>linear</interpolationMethod><minStage>-1</minStage><maxStage>10</maxStage>\n"
			+ "<row stage=\"-1\" discharge=\"0\" logScaleStageOffset=\"-1.5\"/><row stage=\"10\" discharge=\"100\"/></table></ratingCurve>\n"
			+ "</RatingCurves>\n";

	@Test
	public void parsedCurvesAreSerializedAndParsedBackEqual() throws Exception {
		final RatingCurves parsed = parse(CURVES, "curves.xml");
		assertEquals(2, parsed.curves.size());
		final String first = parsed.curves.get(0).toString();
		assertTrue(first, first.startsWith("H-1 [q1, q2] 1577836800000 River at the bridge Bridge m m3/s Water board Gauge curves.xml North 1575199800000 measured logarithmic 0.5 Infinity"));
		assertTrue(first, first.endsWith("[1.0, 2.0, 3.5] [2.0, 8.0, 20.0] [0.25, 0.25, 0.25] [0, 1, 0]"));

		final StringWriter text = new StringWriter();
		final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
		new PiRatingCurveSerializer(PiVersion.VERSION_1_12).serialize(parsed, writer, "out.xml");
		writer.flush();

		final RatingCurves back = parse(text.toString(), "out.xml");
		assertEquals(parsed.curves.toString(), back.curves.toString());
	}

	@Test
	public void rowWithoutStageIsReported() throws Exception {
		final String curve = HEAD + "<ratingCurve><header><locationId>H-1</locationId><startDate date=\"2020-01-01\" time=\"00:00:00\"/><stageUnit>m</stageUnit><dischargeUnit>m3/s</dischargeUnit></header>\n"
				+ "<table><interpolationMethod>linear</interpolationMethod><minStage>0</minStage><maxStage>10</maxStage>\n"
				+ "<row discharge=\"1\"/><row stage=\"2\" discharge=\"8\"/></table></ratingCurve></RatingCurves>\n";
		try {
			parse(curve, "curve.xml");
			fail();
		} catch (Exception e) {
			assertEquals("Required stage attribute missing in ratingCurveTableRecord", e.getMessage());
		}
	}

	private static RatingCurves parse(final String xml, final String virtualFileName) throws Exception {
		final RatingCurves res = new RatingCurves();
		new PiRatingCurveParser().parse(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)), virtualFileName, res);
		return res;
	}

	private static final class Curve {
		final PiTimeSeriesHeader header = new PiTimeSeriesHeader();
		long time;
		String comment;
		RatingCurveInterpolationMethod method;
		float minStage;
		float maxStage;
		float[] stages;
		float[] discharges;
		float[] offsets;
		int[] flags;

		@Override
		public String toString() {
			final String[] qualifiers = new String[header.getQualifierCount()];
			for (int i = 0; i < qualifiers.length; i++) qualifiers[i] = header.getQualifierId(i);
			return header.getLocationId() + ' ' + Arrays.toString(qualifiers) + ' ' + time + ' ' + header.getLongName() + ' ' + header.getLocationName()
					+ ' ' + header.getRatingCurveStageUnit() + ' ' + header.getRatingCurveDischargeUnit() + ' ' + header.getSourceOrganisation()
					+ ' ' + header.getSourceSystem() + ' ' + header.getFileDescription() + ' ' + header.getRegion() + ' ' + header.getCreationTime()
					+ ' ' + comment + ' ' + method + ' ' + minStage + ' ' + maxStage + ' ' + Arrays.toString(stages) + ' ' + Arrays.toString(discharges)
					+ ' ' + Arrays.toString(offsets) + ' ' + Arrays.toString(flags);
		}
	}

	/**
	 * Stand-in for the program's store of rating curves: each curve is one series with one time.
	 */
	private static final class RatingCurves implements TimeSeriesContentHandler, TimeSeriesContent {
		final List<Curve> curves = new ArrayList<>();
		private Curve current = new Curve();

		@Override public TimeZone getDefaultTimeZone() { return TimeZoneUtils.GMT; }
		@Override public GeoDatum getDefaultGeoDatum() { return null; }
		@Override public Geometry getOverrulingGeometry() { return null; }
		@Override public void setTimeSeriesHeader(final TimeSeriesHeader header) { setNewTimeSeriesHeader(header); }

		@Override
		public void setNewTimeSeriesHeader(final TimeSeriesHeader header) {
			final PiTimeSeriesHeader from = (PiTimeSeriesHeader) header;
			final PiTimeSeriesHeader to = current.header;
			to.setLocationId(from.getLocationId());
			final String[] qualifiers = new String[from.getQualifierCount()];
			for (int i = 0; i < qualifiers.length; i++) qualifiers[i] = from.getQualifierId(i);
			to.setQualifierIds(qualifiers);
			to.setCreationTime(from.getCreationTime());
			to.setLongName(from.getLongName());
			to.setLocationName(from.getLocationName());
			to.setRatingCurveStageUnit(from.getRatingCurveStageUnit());
			to.setRatingCurveDischargeUnit(from.getRatingCurveDischargeUnit());
			to.setSourceOrganisation(from.getSourceOrganisation());
			to.setSourceSystem(from.getSourceSystem());
			to.setFileDescription(from.getFileDescription());
			to.setRegion(from.getRegion());
		}
		@Override public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() { return false; }
		@Override public void setTime(final long time) { current.time = time; }
		@Override public void addMissingValue(final float missingValue) { throw new UnsupportedOperationException(); }
		@Override public void setValueResolution(final float valueResolution) { throw new UnsupportedOperationException(); }
		@Override public void setGeometry(final Geometry geometry) { throw new UnsupportedOperationException(); }
		@Override public void setCoverageValues(final float[] values) { throw new UnsupportedOperationException(); }
		@Override public void setComment(final String comment) { current.comment = comment; }
		@Override public void setRatingCurveInterpolationMethod(final RatingCurveInterpolationMethod interpolationMethod) { current.method = interpolationMethod; }
		@Override public void setRatingCurveMinStageValue(final float minStage) { current.minStage = minStage; }
		@Override public void setRatingCurveMaxStageValue(final float maxStage) { current.maxStage = maxStage; }
		@Override public void setRatingCurveStageValues(final float[] stages) { current.stages = stages.clone(); }
		@Override public void setRatingCurveDischargeValues(final float[] discharges) { current.discharges = discharges.clone(); }
		@Override public void setRatingCurveLogScaleStraightLineStageOffsets(final float[] offsets) { current.offsets = offsets == null ? null : offsets.clone(); }
		@Override public void setRatingCurveFlags(final int[] flags) { current.flags = flags == null ? null : flags.clone(); }
		@Override public void applyCurrentFields() { curves.add(current); current = new Curve(); }
		@Override public int getTimeSeriesCount() { return curves.size(); }
		@Override public void setTimeSeriesIndex(final int index) { current = curves.get(index); }
		@Override public TimeSeriesHeader getTimeSeriesHeader() { return current.header; }
		@Override public Period getTimeSeriesPeriod() { return new Period(current.time, current.time); }
		@Override public int getContentTimeCount() { return 1; }
		@Override public void setContentTimeIndex(final int index) { }
		@Override public boolean isTimeAvailable() { return true; }
		@Override public long getTime() { return current.time; }
		@Override public boolean isValueMissing() { return false; }
		@Override public String getComment() { return current.comment; }
		@Override public float getDefaultMissingValue() { return Float.NaN; }
		@Override public String getDefaultMissingValue(final char decimalSeparator) { return "NaN"; }
		@Override public void setMissingValue(final float missingValue) { throw new UnsupportedOperationException(); }
		@Override public float getValueResolution() { return Float.NaN; }
		@Override public Geometry getGeometry() { return null; }
		@Override public void readCoverageValues(final float[] buffer) { throw new UnsupportedOperationException(); }
		@Override public RatingCurveInterpolationMethod getRatingCurveTableInterpolationMethod() { return current.method; }
		@Override public float getRatingCurveTableMinStage() { return current.minStage; }
		@Override public float getRatingCurveTableMaxStage() { return current.maxStage; }
		@Override public int getRatingCurveTableRowCount() { return current.stages.length; }
		@Override public void readRatingCurveTableStageValues(final float[] buffer) { System.arraycopy(current.stages, 0, buffer, 0, buffer.length); }
		@Override public void readRatingCurveTableDischargeValues(final float[] buffer) { System.arraycopy(current.discharges, 0, buffer, 0, buffer.length); }
		@Override public void readRatingCurveTableLogScaleStageOffsetValues(final float[] buffer) { if (current.offsets == null) Arrays.fill(buffer, Float.NaN); else System.arraycopy(current.offsets, 0, buffer, 0, buffer.length); }
		@Override public void readRatingCurveTableFlags(final int[] buffer) { if (current.flags == null) Arrays.fill(buffer, 0); else System.arraycopy(current.flags, 0, buffer, 0, buffer.length); }
	}
}
