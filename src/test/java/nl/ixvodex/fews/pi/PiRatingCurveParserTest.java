/*
 * Checks that PI rating curve XML, once parsed into TimeSeriesArrays, written by
 * PiRatingCurveSerializer and parsed again, describes the same curves, and that a row without a
 * stage is rejected. Input goes through parse, which fills a SimpleTimeSeriesContentHandler.
 * Results are read back by describe through SimpleTimeSeriesContent one time index at a time, the
 * same access the serializer uses, so both sides are compared as plain text lines. A separate test
 * fills the handler directly to check that two curves under one header stay distinct.
 */
package nl.ixvodex.fews.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.ratingcurve.RatingCurveInterpolationMethod;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContent;
import nl.ixvodex.util.timeseries.SimpleTimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.junit.Test;

public class PiRatingCurveParserTest {
	/**
	 * XML prolog and opening root element in the PI namespace; each test appends its own curves
	 * and the closing tag.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RatingCurves xmlns=\"http://www.ixvodex.nl/fews/PI\">\n";
	/**
	 * Two curves under a timeZone of 1.0. The first fills every header element and has a
	 * logarithmic table with an INF maximum, one offset on its first row and a flag on its second.
	 * The second has only the required header fields and no offsets or flags, so it shows the
	 * defaults for missing values.
	 */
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
			+ "<row stage=\"-1\" discharge=\"0\"/><row stage=\"10\" discharge=\"100\"/></table></ratingCurve>\n"
			+ "</RatingCurves>\n";

	@Test
	public void parsedCurvesAreSerializedAndParsedBackEqual() throws Exception {
		final TimeSeriesArrays parsed = parse(CURVES, "curves.xml");
		// Traced values: creation 2019-12-01 12:30 in GMT+1 gives 1575199800000, which is 11:30
		// UTC, and start 2020-01-01 01:00 gives 1577836800000, midnight UTC. The single offset
		// 0.25 is reported for all three rows and INF reads as Infinity. The second curve reports
		// Long.MIN_VALUE for its absent creation time, null for the absent name and comment, and
		// NaN offsets.
		assertEquals("H-1 [q1, q2] Bridge m m3/s 1575199800000 1577836800000 measured logarithmic 0.5 Infinity [1.0, 2.0, 3.5] [2.0, 8.0, 20.0] [0.25, 0.25, 0.25] [0, 1, 0]\n"
				+ "H-2 [] null cm l/s -9223372036854775808 1590966000000 null linear -1.0 10.0 [-1.0, 10.0] [0.0, 100.0] [NaN, NaN] [0, 0]\n", describe(parsed));

		final StringWriter text = new StringWriter();
		final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
		// Writes the parsed content as PI version 1.12; the flush after it pushes buffered output
		// into the StringWriter before its text is read.
		new PiRatingCurveSerializer(PiVersion.VERSION_1_12).serialize(new SimpleTimeSeriesContent(parsed), writer, "out.xml");
		writer.flush();

		// Header fields that describe does not cover, such as long name and region, are checked in
		// the raw XML instead.
		assertTrue(text.toString(), text.toString().contains("<longName>River at the bridge</longName>"));
		assertTrue(text.toString(), text.toString().contains("<region>North</region>"));
		// the curve with offsets writes its first one, the curve without offsets none
		assertTrue(text.toString(), text.toString().contains("<row stage=\"1\" discharge=\"2\" logScaleStageOffset=\"0.25\"/>"));
		// The second curve's rows carry no offset or flag attributes at all.
		assertTrue(text.toString(), text.toString().contains("<row stage=\"-1\" discharge=\"0\"/><row stage=\"10\" discharge=\"100\"/>"));
		// Parsing the written text must give the same description, so nothing that describe covers
		// is lost in the round trip.
		assertEquals(describe(parsed), describe(parse(text.toString(), "out.xml")));
	}

	@Test
	public void curvesOfOneSeriesKeepTheirOwnTimeAndComment() throws Exception {
		final SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
		final PiTimeSeriesHeader header = new PiTimeSeriesHeader();
		header.setLocationId("H-1");
		header.setRatingCurveStageUnit("m");
		header.setRatingCurveDischargeUnit("m3/s");
		handler.setTimeSeriesHeader(header);
		handler.setRatingCurveInterpolationMethod(RatingCurveInterpolationMethod.LINEAR);
		// Stage values are set only here, before the first curve.
		handler.setRatingCurveStageValues(new float[]{0, 1});
		handler.setRatingCurveDischargeValues(new float[]{0, 5});
		handler.setTime(0L);
		handler.setComment("old");
		handler.applyCurrentFields();
		handler.setTimeSeriesHeader(header);
		handler.setTime(86400000L);
		// The second curve gets no comment, which must not overwrite the first curve's "old".
		handler.setComment(null);
		// Only discharges are replaced; the expected stages [0.0, 1.0] on the second line show
		// that stage values carry over to the next applyCurrentFields.
		handler.setRatingCurveDischargeValues(new float[]{0, 7});
		handler.applyCurrentFields();
		// Both curves share one header, so they land in one series with two times rather than in
		// two series.
		assertEquals(1, handler.getTimeSeriesArrays().size());

		final StringWriter text = new StringWriter();
		final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
		new PiRatingCurveSerializer(PiVersion.VERSION_1_12).serialize(new SimpleTimeSeriesContent(handler.getTimeSeriesArrays()), writer, "out.xml");
		writer.flush();
		// The first curve's start is followed by an end date equal to the next curve's time;
		// 86400000 ms is one day after the epoch.
		assertTrue(text.toString(), text.toString().contains("<startDate date=\"1970-01-01\" time=\"00:00:00\"/><endDate date=\"1970-01-02\" time=\"00:00:00\"/>"));
		// Each time keeps its own comment and discharges; min and max stage were never set, so
		// they read as NaN.
		assertEquals("H-1 [] null m m3/s -9223372036854775808 0 old linear NaN NaN [0.0, 1.0] [0.0, 5.0] [NaN, NaN] [0, 0]\n"
				+ "H-1 [] null m m3/s -9223372036854775808 86400000 null linear NaN NaN [0.0, 1.0] [0.0, 7.0] [NaN, NaN] [0, 0]\n", describe(handler.getTimeSeriesArrays()));
	}

	@Test
	public void rowWithoutStageIsReported() throws Exception {
		// The first row has a discharge but no stage attribute.
		final String curve = HEAD + "<ratingCurve><header><locationId>H-1</locationId><startDate date=\"2020-01-01\" time=\"00:00:00\"/><stageUnit>m</stageUnit><dischargeUnit>m3/s</dischargeUnit></header>\n"
				+ "<table><interpolationMethod>linear</interpolationMethod><minStage>0</minStage><maxStage>10</maxStage>\n"
				+ "<row discharge=\"1\"/><row stage=\"2\" discharge=\"8\"/></table></ratingCurve></RatingCurves>\n";
		try {
			parse(curve, "curve.xml");
			fail();
		} catch (Exception e) {
			// The parser's message names both the missing attribute and the record element.
			assertEquals("Required stage attribute missing in ratingCurveTableRecord", e.getMessage());
		}
	}

	/**
	 * Uses a fresh handler for each call, so the returned arrays hold only the series from this
	 * xml.
	 */
	private static TimeSeriesArrays parse(final String xml, final String virtualFileName) throws Exception {
		final SimpleTimeSeriesContentHandler handler = new SimpleTimeSeriesContentHandler();
		new PiRatingCurveParser().parse(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)), virtualFileName, handler);
		return handler.getTimeSeriesArrays();
	}

	/**
	 * One line per curve, read the way the serializer reads the content.
	 */
	private static String describe(final TimeSeriesArrays arrays) {
		final SimpleTimeSeriesContent content = new SimpleTimeSeriesContent(arrays);
		final StringBuilder res = new StringBuilder();
		// Walks every series and, within it, every time; each non-missing time is one curve and
		// gives one line.
		for (int i = 0; i < content.getTimeSeriesCount(); i++) {
			content.setTimeSeriesIndex(i);
			final TimeSeriesHeader header = content.getTimeSeriesHeader();
			final String[] qualifiers = new String[header.getQualifierCount()];
			for (int j = 0; j < qualifiers.length; j++) qualifiers[j] = header.getQualifierId(j);
			for (int j = 0; j < content.getContentTimeCount(); j++) {
				content.setContentTimeIndex(j);
				// Times without a value carry no curve and produce no line.
				if (content.isValueMissing()) continue;
				// Arrays are sized to the current curve's row count before the read methods fill
				// them.
				final int n = content.getRatingCurveTableRowCount();
				final float[] stages = new float[n];
				final float[] discharges = new float[n];
				final float[] offsets = new float[n];
				final int[] flags = new int[n];
				content.readRatingCurveTableStageValues(stages);
				content.readRatingCurveTableDischargeValues(discharges);
				content.readRatingCurveTableLogScaleStageOffsetValues(offsets);
				content.readRatingCurveTableFlags(flags);
				// Fields are space-separated in a fixed order; null strings append as "null" and
				// unset times as Long.MIN_VALUE.
				res.append(header.getLocationId()).append(' ').append(Arrays.toString(qualifiers)).append(' ').append(header.getLocationName())
						.append(' ').append(header.getRatingCurveStageUnit()).append(' ').append(header.getRatingCurveDischargeUnit())
						.append(' ').append(header.getCreationTime()).append(' ').append(content.getTime()).append(' ').append(content.getComment())
						.append(' ').append(content.getRatingCurveTableInterpolationMethod()).append(' ').append(content.getRatingCurveTableMinStage())
						.append(' ').append(content.getRatingCurveTableMaxStage()).append(' ').append(Arrays.toString(stages))
						.append(' ').append(Arrays.toString(discharges)).append(' ').append(Arrays.toString(offsets)).append(' ').append(Arrays.toString(flags)).append('\n');
			}
		}
		return res.toString();
	}
}
