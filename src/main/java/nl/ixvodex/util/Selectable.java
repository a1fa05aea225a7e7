package nl.ixvodex.util;

/**
 * An object with a selected / not selected state, e.g. the node of a check-box tree.
 */
public interface Selectable {
	/**
	 * setSelected changes what this returns.
	 */
	boolean isSelected();

	void setSelected(boolean selected);
}
