/*
 * A tree node that keeps its user object as a Selectable and forwards every selection read and
 * write to it. The setUserObject override rejects any other type and updates both the typed field
 * and the superclass copy, so the two references stay on the same object.
 */
package nl.ixvodex.util.swing;

import javax.swing.tree.DefaultMutableTreeNode;

import nl.ixvodex.util.Selectable;

public class CheckBoxTreeNode extends DefaultMutableTreeNode implements Selectable {
    private Selectable userObject;

    public CheckBoxTreeNode(Selectable userObject) {
        super(userObject);
        this.userObject = userObject;
    }

    public CheckBoxTreeNode(Selectable userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
        this.userObject = userObject;
    }

    public void setSelected(boolean selected) {
        userObject.setSelected(selected);
    }

    public boolean isSelected() {
        return userObject.isSelected();
    }

    @Override
    public void setUserObject(Object userObject) {
        if (!(userObject instanceof Selectable))
            throw new IllegalArgumentException("!(userObject instanceof Selectable)");
        this.userObject = (Selectable) userObject;
        super.setUserObject(userObject);
    }
}
