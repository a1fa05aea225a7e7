/*
 * Converts StAX pull events into SAX push calls for one element and everything inside it. bridge
 * first skips the prolog when the reader is at the document start, then gives the handler a
 * Locator that reads the reader's current position on each call. It then walks events, counting
 * element depth until the starting element closes. startElement and endElement turn names,
 * namespace declarations and attributes into SAX form, and qName rebuilds prefixed names. The
 * reader is shared with the caller and moved forward, so it must be at START_DOCUMENT or
 * START_ELEMENT when bridge is called.
 */
package nl.ixvodex.util;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import static nl.ixvodex.util.TextUtils.defaultIfNull;

/**
 * Pulls one element (the document element when the reader is at the start of the document) from a
 * StAX reader and fires it as SAX events at a content handler.
 */
public class XMLStreamReaderToContentHandler {
	private final XMLStreamReader reader;
	private final ContentHandler handler;
	private final boolean eagerQuit;
	private final boolean fragment;

	/**
	 * @param eagerQuit true to leave the reader on the END_ELEMENT of the element, false to move it
	 *                  one event further
	 * @param fragment  true to leave out startDocument and endDocument
	 */
	public XMLStreamReaderToContentHandler(final XMLStreamReader reader, final ContentHandler handler, final boolean eagerQuit, final boolean fragment) {
		if (reader == null) throw new IllegalArgumentException("reader == null");
		if (handler == null) throw new IllegalArgumentException("handler == null");
		this.reader = reader;
		this.handler = handler;
		this.eagerQuit = eagerQuit;
		this.fragment = fragment;
	}

	/**
	 * The handler first gets setDocumentLocator and then startDocument, which is the order SAX
	 * expects. Every SAX call happens while the reader sits on the matching event.
	 */
	public void bridge() throws XMLStreamException, SAXException {
		int event = reader.getEventType();
		if (event == XMLStreamConstants.START_DOCUMENT) {
			// the prolog (comments, processing instructions, doctype) is not passed on
			while (event != XMLStreamConstants.START_ELEMENT) {
				event = reader.next();
			}
		}
		// Reached when the reader was at neither the document start nor an element, for example at
		// CHARACTERS or END_ELEMENT. Nothing has been sent to the handler yet at this point.
		if (event != XMLStreamConstants.START_ELEMENT) throw new IllegalStateException("Reader is not at a start element but at event " + event);

		// No position is copied here. Each getter asks the reader again, so the handler sees the
		// location of the event being delivered at that moment.
		handler.setDocumentLocator(new Locator() {
			@Override
			public String getPublicId() {
				return reader.getLocation().getPublicId();
			}

			@Override
			public String getSystemId() {
				return reader.getLocation().getSystemId();
			}

			@Override
			public int getLineNumber() {
				return reader.getLocation().getLineNumber();
			}

			@Override
			public int getColumnNumber() {
				return reader.getLocation().getColumnNumber();
			}
		});
		if (!fragment) handler.startDocument();

		// Counts the open elements of the subtree. For <a><b/></a> it goes 1, 2, 1, 0, and the
		// loop stops on the END_ELEMENT of a.
		int depth = 0;
		while (true) {
			switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					depth++;
					startElement();
					break;
				case XMLStreamConstants.END_ELEMENT:
					endElement();
					depth--;
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.CDATA:
					// The reader's own buffer is passed with an offset and length. A handler that
					// keeps the text must copy it, because the reader may reuse the buffer on
					// next().
					handler.characters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
					break;
				case XMLStreamConstants.SPACE:
					handler.ignorableWhitespace(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
					break;
				case XMLStreamConstants.PROCESSING_INSTRUCTION:
					handler.processingInstruction(reader.getPITarget(), reader.getPIData());
					break;
				case XMLStreamConstants.ENTITY_REFERENCE:
					// For an unexpanded entity reference, getLocalName gives the entity name.
					handler.skippedEntity(reader.getLocalName());
					break;
				case XMLStreamConstants.END_DOCUMENT:
					// The input ran out before the starting element closed.
					throw new XMLStreamException("Document ends inside an element", reader.getLocation());
				default:
					// comments, DTD and others have no SAX content event
					break;
			}
			// This is checked after the event is handled, so the closing END_ELEMENT is still
			// delivered before the loop ends.
			if (depth == 0) break;
			event = reader.next();
		}
		// The reader is moved only when events remain. endDocument comes after this move.
		if (!eagerQuit && reader.hasNext()) reader.next();
		if (!fragment) handler.endDocument();
	}

	/**
	 * Prefix mappings are reported before startElement, as SAX requires. A null prefix or URI
	 * becomes "", and an attribute without a type is reported as "CDATA".
	 */
	private void startElement() throws SAXException {
		for (int i = 0, n = reader.getNamespaceCount(); i < n; i++) {
			handler.startPrefixMapping(defaultIfNull(reader.getNamespacePrefix(i), ""), defaultIfNull(reader.getNamespaceURI(i), ""));
		}
		final AttributesImpl attributes = new AttributesImpl();
		for (int i = 0, n = reader.getAttributeCount(); i < n; i++) {
			final String type = reader.getAttributeType(i);
			attributes.addAttribute(defaultIfNull(reader.getAttributeNamespace(i), ""), reader.getAttributeLocalName(i),
					qName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)), type == null ? "CDATA" : type, reader.getAttributeValue(i));
		}
		handler.startElement(defaultIfNull(reader.getNamespaceURI(), ""), reader.getLocalName(), qName(reader.getPrefix(), reader.getLocalName()), attributes);
	}

	/**
	 * The mappings are ended after endElement, in reverse order of declaration.
	 */
	private void endElement() throws SAXException {
		handler.endElement(defaultIfNull(reader.getNamespaceURI(), ""), reader.getLocalName(), qName(reader.getPrefix(), reader.getLocalName()));
		for (int i = reader.getNamespaceCount() - 1; i >= 0; i--) {
			handler.endPrefixMapping(defaultIfNull(reader.getNamespacePrefix(i), ""));
		}
	}

	/**
	 * Prefix "x" with local name "item" gives "x:item". A null or empty prefix gives just "item".
	 */
	private static String qName(final String prefix, final String localName) {
		return prefix == null || prefix.isEmpty() ? localName : prefix + ':' + localName;
	}
}
