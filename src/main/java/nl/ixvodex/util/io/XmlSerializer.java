/*
 * Writes content through a StAX XMLStreamWriter, given a file name.
 */
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamWriter;

public interface XmlSerializer<C> extends Serializer<C> {

    void serialize(C content, XMLStreamWriter writer, String fileName) throws Exception;

}
