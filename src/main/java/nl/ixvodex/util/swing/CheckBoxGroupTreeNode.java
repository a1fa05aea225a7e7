/*
 * A tree node whose check state comes only from its children, since it stores none of its own. It
 * pushes a selection down to each Selectable child and reports itself selected when any of them
 * is. All three methods ignore children that are not Selectable.
 */
package nl.ixvodex.util.swing;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import nl.ixvodex.util.Selectable;

public class CheckBoxGroupTreeNode extends DefaultMutableTreeNode implements Selectable {

    public CheckBoxGroupTreeNode(Object userObject) {
        super(userObject, true);
    }

    public void setSelected(boolean selected) {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof Selectable) {
                Selectable selectable = (Selectable) child;
                selectable.setSelected(selected);
            }
        }
    }

    public boolean isSelected() {
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof Selectable) {
                Selectable selectable = (Selectable) child;
                if (selectable.isSelected())
                    return true;
            }
        }
        return false;
    }


    /**
     * Compares each Selectable child with the first one found. It returns true when there are none
     * or when all agree; for example, one selected and one deselected child give false.
     */
    public boolean isEveryChildSelectedOrDeselected() {
        Selectable firstSelectable = null;
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof Selectable) {
                Selectable selectable = (Selectable) child;
                if (firstSelectable == null)
                    firstSelectable = selectable;
                if (selectable.isSelected() != firstSelectable.isSelected())
                    return false;
            }
        }
        
        return true;
    }

}
