/*
 * Empty marker type, generic in a content type, extended by ServerSerializer.
 */
package nl.ixvodex.util.io;

public interface Serializer<C> {
}
