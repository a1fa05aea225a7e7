/*
 * Supplies an Icon, which the list and tree renderers in this package show for values that
 * implement this interface.
 */
package nl.ixvodex.util;

import javax.swing.Icon;

public interface IconProvider
{
    public Icon getIcon();
}
