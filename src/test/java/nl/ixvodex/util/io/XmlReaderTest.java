/*
 * Checks that an XmlReader subclass, which sets its own SAX content handler and then calls parse,
 * receives the start-element events of a file. Namespace URIs must be resolved in those events.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects the namespace URI and id of every station element. The names field is initialised
	 * right after super(file) returns, so it already exists when parse() runs in the constructor.
	 */
	private static final class StationReader extends XmlReader {
		final List<String> names = new ArrayList<>();

		StationReader(final File file) throws Exception {
			super(file);
			setContentHandler(new DefaultHandler() {
				@Override
				public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
					// Matching on localName rather than qName ("s:station") needs namespace-aware
					// parsing, and the expected "urn:x" prefix in the result proves the URI was
					// resolved.
					if (localName.equals("station")) names.add(uri + ' ' + attributes.getValue("id"));
				}
			});
			parse();
		}
	}

	@Test
	public void subclassReceivesTheSaxEventsOfTheFile() throws Exception {
		final File file = new File(folder.getRoot(), "stations.xml");
		Files.write(file.toPath(), ("<s:stations xmlns:s=\"urn:x\"><s:station id=\"A\"/><s:station id=\"B\"/></s:stations>")
				.getBytes(StandardCharsets.UTF_8));
		assertEquals(List.of("urn:x A", "urn:x B"), new StationReader(file).names);
	}
}
