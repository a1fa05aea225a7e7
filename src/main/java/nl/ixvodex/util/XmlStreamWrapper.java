/*
 * Forwards every XMLStreamWriter call, with its arguments and exceptions unchanged, to one writer
 * fixed at construction. Each overload calls the matching overload of the wrapped writer directly
 * and never another method of this class. So a subclass that wants to change, for example, how
 * text is written must override each writeCharacters overload, and writeCData too, separately.
 * Namespace state such as prefixes, the default namespace and the context lives only in the
 * wrapped writer, which answers both the set and the get calls.
 */
package nl.ixvodex.util;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XMLStreamWriter that hands every call on to the writer it wraps. Subclasses override the calls
 * they change and reach the wrapped writer through super.
 */
public class XmlStreamWrapper implements XMLStreamWriter {
	/**
	 * The field is private, so subclasses can reach the wrapped writer only through the super
	 * calls of these methods.
	 */
	private final XMLStreamWriter writer;

	/**
	 * Null is refused here, so none of the forwarding methods has to check for it.
	 */
	public XmlStreamWrapper(final XMLStreamWriter writer) {
		if (writer == null) throw new IllegalArgumentException("writer == null");
		this.writer = writer;
	}

	@Override
	public void writeStartElement(final String localName) throws XMLStreamException {
		writer.writeStartElement(localName);
	}

	@Override
	public void writeStartElement(final String namespaceURI, final String localName) throws XMLStreamException {
		writer.writeStartElement(namespaceURI, localName);
	}

	/**
	 * The namespace URI comes last in this overload. The arguments are passed in the interface's
	 * order, and an override must keep that order.
	 */
	@Override
	public void writeStartElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException {
		writer.writeStartElement(prefix, localName, namespaceURI);
	}

	/**
	 * Unlike the three-argument overload, this one takes the namespace URI first.
	 */
	@Override
	public void writeEmptyElement(final String namespaceURI, final String localName) throws XMLStreamException {
		writer.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(final String prefix, final String localName, final String namespaceURI) throws XMLStreamException {
		writer.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(final String localName) throws XMLStreamException {
		writer.writeEmptyElement(localName);
	}

	/**
	 * The wrapped writer decides which element is closed, so overrides of the start calls and this
	 * call must stay balanced.
	 */
	@Override
	public void writeEndElement() throws XMLStreamException {
		writer.writeEndElement();
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		writer.writeEndDocument();
	}

	@Override
	public void close() throws XMLStreamException {
		writer.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		writer.flush();
	}

	@Override
	public void writeAttribute(final String localName, final String value) throws XMLStreamException {
		writer.writeAttribute(localName, value);
	}

	/**
	 * The order here is prefix, namespace URI, local name, value, which differs from
	 * writeStartElement.
	 */
	@Override
	public void writeAttribute(final String prefix, final String namespaceURI, final String localName, final String value) throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceURI, localName, value);
	}

	/**
	 * The namespace URI comes first and there is no prefix. The wrapped writer looks the prefix up
	 * in its own namespace context.
	 */
	@Override
	public void writeAttribute(final String namespaceURI, final String localName, final String value) throws XMLStreamException {
		writer.writeAttribute(namespaceURI, localName, value);
	}

	/**
	 * This writes a declaration on the current start element. setPrefix only binds the prefix and
	 * writes nothing.
	 */
	@Override
	public void writeNamespace(final String prefix, final String namespaceURI) throws XMLStreamException {
		writer.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeDefaultNamespace(final String namespaceURI) throws XMLStreamException {
		writer.writeDefaultNamespace(namespaceURI);
	}

	@Override
	public void writeComment(final String data) throws XMLStreamException {
		writer.writeComment(data);
	}

	@Override
	public void writeProcessingInstruction(final String target) throws XMLStreamException {
		writer.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(final String target, final String data) throws XMLStreamException {
		writer.writeProcessingInstruction(target, data);
	}

	@Override
	public void writeCData(final String data) throws XMLStreamException {
		writer.writeCData(data);
	}

	@Override
	public void writeDTD(final String dtd) throws XMLStreamException {
		writer.writeDTD(dtd);
	}

	@Override
	public void writeEntityRef(final String name) throws XMLStreamException {
		writer.writeEntityRef(name);
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		writer.writeStartDocument();
	}

	@Override
	public void writeStartDocument(final String version) throws XMLStreamException {
		writer.writeStartDocument(version);
	}

	/**
	 * Encoding comes before version in this overload.
	 */
	@Override
	public void writeStartDocument(final String encoding, final String version) throws XMLStreamException {
		writer.writeStartDocument(encoding, version);
	}

	@Override
	public void writeCharacters(final String text) throws XMLStreamException {
		writer.writeCharacters(text);
	}

	/**
	 * The slice is passed on without copying. An override of writeCharacters(String) does not see
	 * text that arrives through this overload.
	 */
	@Override
	public void writeCharacters(final char[] text, final int start, final int len) throws XMLStreamException {
		writer.writeCharacters(text, start, len);
	}

	/**
	 * Answers from the wrapped writer, so bindings made directly on it are included.
	 */
	@Override
	public String getPrefix(final String uri) throws XMLStreamException {
		return writer.getPrefix(uri);
	}

	@Override
	public void setPrefix(final String prefix, final String uri) throws XMLStreamException {
		writer.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(final String uri) throws XMLStreamException {
		writer.setDefaultNamespace(uri);
	}

	/**
	 * Replaces the context of the wrapped writer itself, which is shared with anyone else using
	 * that writer.
	 */
	@Override
	public void setNamespaceContext(final NamespaceContext context) throws XMLStreamException {
		writer.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return writer.getNamespaceContext();
	}

	/**
	 * Properties are those of the wrapped writer. This class adds none.
	 */
	@Override
	public Object getProperty(final String name) {
		return writer.getProperty(name);
	}
}
