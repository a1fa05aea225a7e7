/*
 * Writes content as lines through a LineWriter, given a file name.
 */
package nl.ixvodex.util.io;

public interface TextSerializer<C> extends Serializer<C> {

    void serialize(C content, LineWriter writer, String fileName) throws Exception;

}
