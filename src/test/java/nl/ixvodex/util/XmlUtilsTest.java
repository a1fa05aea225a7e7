/*
 * Tests XmlUtils writing and reading XML: an indenting stream writer whose output is parsed back
 * from a file, a byte stream and a StAX reader with the same handler, and a writer wrapper that
 * turns elements without content into empty elements while keeping namespaces. It also covers a
 * SAX content handler that writes through a StAX writer and schema validation whose errors report
 * line numbers. The Values handler records each value element's unit and all character data, so
 * text and whitespace both show in its result.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlUtilsTest {
	/**
	 * Schema for the urn:t namespace: a values element holding one or more value elements typed as
	 * double, so "high" fails validation.
	 */
	private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:t\" elementFormDefault=\"qualified\">"
			+ "<xs:element name=\"values\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"value\" type=\"xs:double\" maxOccurs=\"unbounded\"/>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects the text of the value elements.
	 */
	private static final class Values extends DefaultHandler {
		/**
		 * Collects unit attributes in brackets and all character data, whitespace included, in
		 * document order.
		 */
		final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
			// A missing unit makes getValue return null, which StringBuilder appends as "null", as
			// in [null] below.
			if (localName.equals("value")) text.append('[').append(attributes.getValue("unit")).append(']');
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			text.append(ch, start, length);
		}
	}

	@Test
	public void writeIndentedThenParseFileStreamAndStaxReader() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final XMLStreamWriter writer = XmlUtils.createStreamWriter(out, "values.xml");
		// ISO-8859-1 is asked for here, yet the assert expects a UTF-8 declaration and four spaces
		// of indentation per level from this writer.
		writer.writeStartDocument("ISO-8859-1", "1.0");
		writer.writeStartElement("values");
		writer.writeStartElement("value");
		writer.writeAttribute("unit", "°C");
		writer.writeCharacters("1.5");
		writer.writeEndElement();
		// writeEndDocument closes the still open values element.
		writer.writeEmptyElement("value");
		writer.writeEndDocument();
		writer.close();
		// Decoded as UTF-8 to match the declaration the writer emits; ° is two bytes there.
		final String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<values>\n    <value unit=\"°C\">1.5</value>\n    <value/>\n</values>", xml);

		final File file = folder.newFile("values.xml");
		Files.write(file.toPath(), out.toByteArray());
		final Values fromFile = new Values();
		XmlUtils.parse(file, fromFile);
		// The indentation newlines and spaces reach characters too, which is why the text starts
		// with a newline and four spaces.
		assertEquals("\n    [°C]1.5\n    [null]\n", fromFile.text.toString());

		// the declared charset is used, not the platform's
		final byte[] latin1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><values><value unit=\"°C\">2</value></values>".getBytes(StandardCharsets.ISO_8859_1);
		final Values fromStream = new Values();
		XmlUtils.parse(new ByteArrayInputStream(latin1), "latin1.xml", fromStream);
		assertEquals("[°C]2", fromStream.text.toString());

		final Values fromStax = new Values();
		// The StAX form must give the handler the same events as the file form, whitespace
		// included.
		XmlUtils.parse(XMLInputFactory.newFactory().createXMLStreamReader(new StringReader(xml)), "values.xml", fromStax);
		assertEquals(fromFile.text.toString(), fromStax.text.toString());
	}

	@Test
	public void autoEmptyElementsKeepTheirNamespaces() throws Exception {
		final StringWriter out = new StringWriter();
		// As the expected output shows, elements closed with only attributes become empty
		// elements, while those with text keep start and end tags.
		final XMLStreamWriter writer = XmlUtils.createAutoEmptyElementDetector(XMLOutputFactory.newFactory().createXMLStreamWriter(out));
		writer.writeStartDocument();
		// Binding t here lets the URI-only writeStartElement calls pick the prefix t.
		writer.setPrefix("t", "urn:t");
		writer.writeStartElement("urn:t", "values");
		writer.writeNamespace("t", "urn:t");
		writer.writeStartElement("urn:t", "value");
		writer.writeAttribute("urn:t", "unit", "m");
		writer.writeEndElement();
		// This overload takes prefix, local name and URI and also gives t:value.
		writer.writeStartElement("t", "value", "urn:t");
		writer.writeAttribute("t", "urn:t", "unit", "cm");
		writer.writeCharacters("1.5");
		writer.writeEndElement();
		writer.writeStartElement("note");
		writer.writeAttribute("lang", "nl");
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.close();
		// xmlns:t appears once, on values, and serves all its children.
		assertEquals("<?xml version=\"1.0\" ?><t:values xmlns:t=\"urn:t\"><t:value t:unit=\"m\"/>"
				+ "<t:value t:unit=\"cm\">1.5</t:value><note lang=\"nl\"/></t:values>", out.toString());
	}

	@Test
	public void prefixedElementsOfAParserThatIsNotNamespaceAwareAreWrittenOnce() throws Exception {
		final StringWriter out = new StringWriter();
		final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// The default SAX parser is not namespace-aware, so names arrive with their prefix, and
		// asContentHandler must write each as t:value only once.
		reader.setContentHandler(XmlUtils.asContentHandler(XMLOutputFactory.newFactory().createXMLStreamWriter(out)));
		reader.parse(new InputSource(new StringReader("<t:values><t:value unit=\"m\"/></t:values>")));
		// Here the empty t:value of the source comes out as a start and end tag pair.
		assertEquals("<?xml version=\"1.0\" ?><t:values><t:value unit=\"m\"></t:value></t:values>", out.toString());
	}

	@Test
	public void validateAgainstSchemaAndReportLine() throws Exception {
		Files.write(folder.getRoot().toPath().resolve("values.xsd"), XSD.getBytes(StandardCharsets.UTF_8));
		// SchemaFactory gets the temporary folder holding values.xsd as its base URL, from which
		// the schema is expected to come.
		final SchemaFactory schemas = new SchemaFactory(folder.getRoot().toURI().toURL());
		final String head = "<values xmlns=\"urn:t\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:t http://x/Values.xsd\">\n";
		XmlUtils.validate("good.xml", head + "<value>1.5</value>\n</values>", schemas);
		try {
			XmlUtils.validate("bad.xml", head + "<value>1.5</value>\n<value>high</value>\n</values>", schemas);
			fail();
		} catch (final Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Xml file bad.xml is not valid"));
			assertTrue(e.getMessage(), e.getMessage().contains("line number = 3"));
		}

		final Values handler = new Values();
		try {
			XmlUtils.parse(new ByteArrayInputStream("<values>\n<value>1</value>\n<value>2</values>".getBytes(StandardCharsets.UTF_8)), "broken.xml", handler);
			fail();
		} catch (final SAXParseException e) {
			assertEquals(3, e.getLineNumber());
		}
	}
}
