/*
 * Lets a component supply tooltip text per mouse event; the method is named getToolTipLocation.
 */
package nl.ixvodex.util.swing;

import java.awt.event.MouseEvent;

public interface ToolTipTextProvider {

	public String getToolTipLocation(MouseEvent event);

}
