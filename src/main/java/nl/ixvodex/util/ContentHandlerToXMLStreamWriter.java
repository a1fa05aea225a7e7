/*
 * Passes SAX events on to a StAX XMLStreamWriter and wraps each XMLStreamException in a
 * SAXException. Namespace declarations are gathered in pendingNamespaces by startPrefixMapping and
 * by the xmlns attributes of startElement. They are written right after the next writeStartElement
 * and then cleared, so they depend on SAX calling startPrefixMapping before its element.
 * endDocument also flushes the writer.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX content handler that writes the events to a StAX writer. Namespace declarations come from
 * startPrefixMapping and from xmlns attributes (a parser that is not namespace aware), each written
 * once.
 */
public class ContentHandlerToXMLStreamWriter implements ContentHandler {
	private final XMLStreamWriter writer;
	// prefix, uri pairs declared for the next start element
	private final List<String> pendingNamespaces = new ArrayList<String>();

	public ContentHandlerToXMLStreamWriter(final XMLStreamWriter writer) {
		if (writer == null) throw new IllegalArgumentException("writer == null");
		this.writer = writer;
	}

	@Override
	public void setDocumentLocator(final Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
		try {
			writer.writeStartDocument();
		} catch (final XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			writer.writeEndDocument();
			writer.flush();
		} catch (final XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void startPrefixMapping(final String prefix, final String uri) {
		// A null prefix or URI becomes "", and "" is how addNamespace and startElement mark the
		// default namespace.
		addNamespace(TextUtils.defaultIfNull(prefix, ""), TextUtils.defaultIfNull(uri, ""));
	}

	@Override
	public void endPrefixMapping(final String prefix) {
	}

	/**
	 * Scans the even indices of the flat prefix and URI list, so the first declaration of a prefix
	 * wins. With ["", u1, "a", u2] stored, adding "a" again leaves the list unchanged.
	 */
	private void addNamespace(final String prefix, final String uri) {
		for (int i = 0; i < pendingNamespaces.size(); i += 2) {
			if (pendingNamespaces.get(i).equals(prefix)) return;
		}
		pendingNamespaces.add(prefix);
		pendingNamespaces.add(uri);
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		try {
			// This first pass must run before writeStartElement, because the writer only takes
			// namespace declarations directly after a start element.
			for (int i = 0, n = attributes.getLength(); i < n; i++) {
				final String name = attributes.getQName(i);
				if (name.equals("xmlns")) addNamespace("", attributes.getValue(i));
				else if (name.startsWith("xmlns:")) addNamespace(name.substring("xmlns:".length()), attributes.getValue(i));
			}
			// Without a local name, the text after the first colon of qName is used: "p:item"
			// gives "item", and "item" gives substring(0), which is "item".
			writer.writeStartElement(getPrefix(qName), localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName, TextUtils.defaultIfNull(uri, ""));
			for (int i = 0; i < pendingNamespaces.size(); i += 2) {
				final String prefix = pendingNamespaces.get(i);
				if (prefix.isEmpty()) writer.writeDefaultNamespace(pendingNamespaces.get(i + 1));
				else writer.writeNamespace(prefix, pendingNamespaces.get(i + 1));
			}
			// After clearing, the next start element begins with an empty list and does not repeat
			// these declarations.
			pendingNamespaces.clear();
			for (int i = 0, n = attributes.getLength(); i < n; i++) {
				final String name = attributes.getQName(i);
				// These were already written as namespace declarations above.
				if (name.equals("xmlns") || name.startsWith("xmlns:")) continue;
				final String attributeUri = attributes.getURI(i);
				final String attributeLocalName = attributes.getLocalName(i);
				final String local = attributeLocalName == null || attributeLocalName.isEmpty() ? name : attributeLocalName;
				// An attribute without a namespace URI is written by its local name alone, or by
				// its qName when the local name is empty.
				if (attributeUri == null || attributeUri.isEmpty()) writer.writeAttribute(local, attributes.getValue(i));
				else writer.writeAttribute(getPrefix(name), attributeUri, local, attributes.getValue(i));
			}
		} catch (final XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Returns "" when the name has no colon.
	 */
	private static String getPrefix(final String qName) {
		final int colon = qName.indexOf(':');
		return colon == -1 ? "" : qName.substring(0, colon);
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		try {
			writer.writeEndElement();
		} catch (final XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		try {
			writer.writeCharacters(ch, start, length);
		} catch (final XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
		// Ignorable whitespace is written like normal text, so it stays in the output.
		characters(ch, start, length);
	}

	@Override
	public void processingInstruction(final String target, final String data) throws SAXException {
		try {
			writer.writeProcessingInstruction(target, data);
		} catch (final XMLStreamException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void skippedEntity(final String name) throws SAXException {
		try {
			// A skipped entity is written back as an entity reference such as &name;.
			writer.writeEntityRef(name);
		} catch (final XMLStreamException e) {
			throw new SAXException(e);
		}
	}
}
