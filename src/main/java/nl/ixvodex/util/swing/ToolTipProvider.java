/*
 * Lets a component supply its own JToolTip instance for display.
 */
package nl.ixvodex.util.swing;

import javax.swing.JToolTip;

public interface ToolTipProvider {

	public JToolTip createToolTip();

}
