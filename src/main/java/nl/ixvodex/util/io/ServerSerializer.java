/*
 * Contract for writing content to a named resource on a server.
 */
package nl.ixvodex.util.io;

import java.net.URL;

public interface ServerSerializer<C> extends Serializer<C> {
	void serialize(C content, URL serverURL, String domainName, String resourceName) throws Exception;
}
