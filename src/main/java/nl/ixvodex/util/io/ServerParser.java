/*
 * Contract for parsing a named resource on a server into a holder.
 */
package nl.ixvodex.util.io;

import java.net.URL;

public interface ServerParser<H> extends Parser<H> {
	void parse(URL serverURL, String domainName, String resourceName, H holder) throws Exception;
}
