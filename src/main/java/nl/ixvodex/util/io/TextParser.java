/*
 * Parses line-oriented text from a LineReader into a caller-supplied holder.
 */
package nl.ixvodex.util.io;

public interface TextParser<H> extends Parser<H> {

    void parse(LineReader reader, String fileName, H holder) throws Exception;

}
