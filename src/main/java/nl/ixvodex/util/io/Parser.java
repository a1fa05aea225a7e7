/*
 * Empty marker type, generic in a holder type, extended by ServerParser.
 */
package nl.ixvodex.util.io;

public interface Parser<H> {
}
