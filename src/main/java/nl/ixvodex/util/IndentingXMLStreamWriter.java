/*
 * Adds line breaks and indentation around each element. Depth counts the open elements and sets
 * the indentation; state records what the current element holds so far. The stack keeps that state
 * for each enclosing element while a child is open. The end tag of an element that holds child
 * elements goes on its own line. After text or CDATA, the end tag stays on the same line. For
 * example, the calls that write a, b, the text x, end b and end a give "<a>", a line "  <b>x</b>"
 * and a line "</a>".
 */
package nl.ixvodex.util;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes every element on its own line, indented by one step per nesting level. An element that
 * holds text keeps its text and end tag on the line of its start tag, so no white space is added
 * to text.
 */
public class IndentingXMLStreamWriter extends XmlStreamWrapper {
	private static final Object SEEN_NOTHING = "nothing";
	private static final Object SEEN_ELEMENT = "element";
	private static final Object SEEN_DATA = "data";

	/**
	 * Starts as SEEN_NOTHING for each new element. It becomes SEEN_DATA after text and
	 * SEEN_ELEMENT after a child element.
	 */
	private Object state = SEEN_NOTHING;
	private final Deque<Object> stateStack = new ArrayDeque<Object>();
	private String indentStep = "  ";
	private int depth = 0;

	public IndentingXMLStreamWriter(final XMLStreamWriter writer) {
		super(writer);
	}

	public void setIndentStep(final String indentStep) {
		this.indentStep = indentStep;
	}

	private void onStartElement() throws XMLStreamException {
		// SEEN_ELEMENT is pushed for the parent, not its current state. So once this child ends,
		// the parent counts as holding elements and its end tag goes on a new line.
		stateStack.push(SEEN_ELEMENT);
		state = SEEN_NOTHING;
		// The root element gets no leading line break, since the document start already wrote one.
		if (depth > 0) super.writeCharacters("\n");
		indent();
		depth++;
	}

	private void onEndElement() throws XMLStreamException {
		depth--;
		// Only an element with child elements breaks before its end tag. After text or CDATA, or
		// when the element is empty, the end tag follows directly.
		if (state == SEEN_ELEMENT) {
			super.writeCharacters("\n");
			indent();
		}
		// If this writer saw no matching start, the stack is empty and SEEN_ELEMENT is assumed.
		state = stateStack.isEmpty() ? SEEN_ELEMENT : stateStack.pop();
	}

	private void onEmptyElement() throws XMLStreamException {
		state = SEEN_ELEMENT;
		if (depth > 0) super.writeCharacters("\n");
		indent();
	}

	private void indent() throws XMLStreamException {
		for (int i = 0; i < depth; i++) {
			// Calling super.writeCharacters, not this class's override, keeps indentation from
			// setting state to SEEN_DATA.
			super.writeCharacters(indentStep);
		}
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		super.writeStartDocument();
		// Puts the first element on a new line after the XML declaration.
		super.writeCharacters("\n");
	}

	@Override
	public void writeStartDocument(final String version) throws XMLStreamException {
		super.writeStartDocument(version);
		super.writeCharacters("\n");
	}

	@Override
	public void writeStartDocument(final String encoding, final String version) throws XMLStreamException {
		super.writeStartDocument(encoding, version);
		super.writeCharacters("\n");
	}

	@Override
	public void writeStartElement(final String localName) throws XMLStreamException {
		onStartElement();
		super.writeStartElement(localName);
	}

	@Override
	public void writeStartElement(final String namespaceURI, final String localName) throws XMLStreamException {
		onStartElement();
		super.writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeStartElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException {
		onStartElement();
		super.writeStartElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(final String namespaceURI, final String localName) throws XMLStreamException {
		onEmptyElement();
		super.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException {
		onEmptyElement();
		super.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(final String localName) throws XMLStreamException {
		onEmptyElement();
		super.writeEmptyElement(localName);
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		onEndElement();
		super.writeEndElement();
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		// closes the elements still open, each on its own line
		while (depth > 0) {
			writeEndElement();
		}
		super.writeEndDocument();
	}

	@Override
	public void writeCharacters(final String text) throws XMLStreamException {
		state = SEEN_DATA;
		super.writeCharacters(text);
	}

	@Override
	public void writeCharacters(final char[] text, final int start, final int len) throws XMLStreamException {
		state = SEEN_DATA;
		super.writeCharacters(text, start, len);
	}

	@Override
	public void writeCData(final String data) throws XMLStreamException {
		state = SEEN_DATA;
		super.writeCData(data);
	}
}
