/*
 * Lets an object report the Charset it uses.
 */
package nl.ixvodex.util.io;

import java.nio.charset.Charset;

public interface CharsetProvider {
    Charset getCharset();
}
