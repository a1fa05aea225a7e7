/*
 * Parses content from a StAX XMLStreamReader into a caller-supplied holder.
 */
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamReader;

public interface XmlParser<H> extends Parser<H> {

    void parse(XMLStreamReader reader, String name, H holder) throws Exception;

}
