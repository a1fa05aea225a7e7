/*
 * Supplies a Font, which IconTreeCellRenderer applies to tree cells whose value implements this
 * interface.
 */
package nl.ixvodex.util;

import java.awt.Font;

public interface FontProvider
{
    public Font getFont();
}
