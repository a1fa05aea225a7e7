/*
 * Enumerates the vertical positions TOP, BOTTOM and CENTER, plus a NONE value.
 */
package nl.ixvodex.util.swing;

public enum VerticalAlignment {
	TOP, BOTTOM, CENTER, NONE
}
