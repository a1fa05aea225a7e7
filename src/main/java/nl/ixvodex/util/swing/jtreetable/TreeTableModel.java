/*
 * Extends the Swing tree model with table columns, so each tree node supplies a value, an editable
 * flag and an update for each column index.
 */
package nl.ixvodex.util.swing.jtreetable;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class<?> getColumnClass(int column);

    Object getValueAt(final Object node, final int column);

    boolean isCellEditable(final Object node, final int column);

    void setValueAt(final Object aValue, final Object node, final int column);
}
