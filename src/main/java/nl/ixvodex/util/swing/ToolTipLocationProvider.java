/*
 * Lets a component choose where its tooltip appears for a given mouse event.
 */
package nl.ixvodex.util.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

public interface ToolTipLocationProvider {

	public Point getToolTipLocation(MouseEvent event);

}
