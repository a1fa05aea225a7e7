/*
 * Receives an Icon through a single setter.
 */
package nl.ixvodex.util;

import javax.swing.Icon;

public interface IconConsumer
{
	public void setIcon(Icon icon);
}
