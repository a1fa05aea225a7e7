/*
 * Static helpers for Swing trees: a shared default row height, a search for a node by its user
 * object, recursive expand and collapse of whole subtrees, and walks that make the model
 * re-announce node values or refresh icons. The recursive helpers start at a TreePath or at the
 * model root and descend through TreeNode children. Several of them cast nodes to
 * DefaultMutableTreeNode, so they expect models built from such nodes. Values are re-announced
 * through TreeModel.valueForPathChanged, which a DefaultTreeModel answers by storing the value and
 * firing a node-changed event, so the row is drawn and measured again.
 */
package nl.ixvodex.util.swing;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nl.ixvodex.util.AdapterFactory;
import nl.ixvodex.util.Filter;
import nl.ixvodex.util.IconConsumer;
import nl.ixvodex.util.IconProvider;
import nl.ixvodex.util.ObjectUtils;

public final class JTreeUtils {

    /**
     * Row height that initRowHeight applies. It is one static value shared by every caller. The
     * value 0 means no default, and then initRowHeight leaves the tree's own height alone.
     */
    private static int defaultRowHeight = 0;

    private JTreeUtils() {
        // util
    }

    public static void setDefaultRowHeight(final int defaultRowHeight) {
        JTreeUtils.defaultRowHeight = defaultRowHeight;
    }

    public static int getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public static void initRowHeight(final JTree tree) {
        if (defaultRowHeight == 0)
            return;

        tree.setRowHeight(defaultRowHeight);
    }

    /**
     * Depth-first pre-order search below rootNode. The root itself is never compared, each child
     * is tested before its subtree is searched, and the first match wins. Returns null when
     * nothing matches or when rootNode has no children.
     */
    public static DefaultMutableTreeNode getNodeByUserObject(
            final DefaultMutableTreeNode rootNode, final Object userObject) {

        final int n = rootNode.getChildCount();
        for (int i = 0; i < n; i++) {
            final TreeNode child = rootNode.getChildAt(i);
            // Every descendant must be a DefaultMutableTreeNode, otherwise this cast throws
            // ClassCastException.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) child;

            // check this node
            if (ObjectUtils.equals(node.getUserObject(), userObject))
                return node;

            // check recursively
            DefaultMutableTreeNode res = getNodeByUserObject(node, userObject);
            if (res != null)
                return res;
        }

        return null;
    }

    public static void expandAll(final JTree tree) {
        // The walk starts from the root path, so the root is expanded last, after all its non-leaf
        // descendants.
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        expandAll(tree, new TreePath(root), true);
    }

    public static void collapseAll(final JTree tree) {
        // A DefaultTreeModel collapses in one step: reload fires a structure-changed event for the
        // root, and JTree then drops the expanded state of the nodes below it. Any other model is
        // collapsed path by path, bottom-up.
        if (tree.getModel() instanceof DefaultTreeModel) {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            model.reload();
        } else {
            TreeNode root = (TreeNode) tree.getModel().getRoot();
            expandAll(tree, new TreePath(root), false);
        }
    }

    public static void expand(final JTree tree, final TreePath path) {
        expandAll(tree, path, true);
    }

    public static void collapse(final JTree tree, final TreePath path) {
        expandAll(tree, path, false);
    }

    /**
     * Visits the subtree under parent depth first and handles each path only after its children.
     * Leaf children are skipped because they have no expanded state. Example: root > A > A1
     * (leaf): A is handled first, then root, and A1 is never touched.
     */
    private static void expandAll(final JTree tree, final TreePath parent, final boolean expand) {
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();

        final int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            final TreeNode child = node.getChildAt(i);

            if (!(child.getChildCount() == 0)) {
                TreePath path = parent.pathByAddingChild(child);
                expandAll(tree, path, expand);
            }
        }

        // Expansion or collapse must be done bottom-up

        if (expand)
            tree.expandPath(parent);
        else
            tree.collapsePath(parent);
    }

    /**
     * Makes the model re-announce the current user object of the root and of every descendant the
     * filter accepts, so the tree redraws them without replacing anything. The root is passed over
     * if it is not a DefaultMutableTreeNode. Its descendants must be DefaultMutableTreeNode or the
     * cast at the loop fails.
     */
    public static void valueForPathsChanged(final JTree tree, final Filter<Object> userObjectFilter) {
        valueForPathsChanged(tree.getModel(), (TreeNode) tree.getModel().getRoot(), userObjectFilter);
    }

    private static void valueForPathsChanged(final TreeModel model, final TreeNode node,
            final Filter<Object> userObjectFilter) {

        valueForPathChanged(model, node, userObjectFilter);
        final int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            valueForPathChanged(model, child, userObjectFilter);

            valueForPathsChanged(model, child, userObjectFilter);
        }
    }

    private static void valueForPathChanged(final TreeModel model, final TreeNode node,
            final Filter<Object> userObjectFilter) {

        if (!(node instanceof DefaultMutableTreeNode)) {
            return;
        }

        DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) node;
        final Object userObject = defaultMutableTreeNode.getUserObject();
        // A node without a user object is never handed to the filter.
        if (userObject == null) {
            return;
        }

        if (!userObjectFilter.accept(userObject)) {
            return;
        }

        // The node's own object is passed back, so a DefaultTreeModel stores the same value and
        // fires nodeChanged, and the tree uses that event to refresh the row.
        model.valueForPathChanged(new TreePath(defaultMutableTreeNode.getPath()), userObject);
    }

    /**
     * Get the user object associated with the lead selection path in the specified <code>tree</code>.
     * 
     * @param tree
     *            the JTree to get the lead selected user object from
     * 
     * @return the user object associated with the lead selection path in the <code>tree</code> or
     *         <code>null</code> if there is no selection
     * 
     * @see JTree#getLeadSelectionPath()
     * @see TreePath#getLastPathComponent()
     */
    public static Object getLeadSelectedUserObject(final JTree tree) {
        TreePath leadSelectionPath = tree.getLeadSelectionPath();
        if (leadSelectionPath == null) {
            return null;
        }
        // The lead node is assumed to be a DefaultMutableTreeNode. Any other node type throws
        // ClassCastException here.
        final DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) leadSelectionPath
                .getLastPathComponent();
        if (treeNode == null) {
            return null;
        }
        return treeNode.getUserObject();
    }

    /**
     * Asks the factory for a fresh icon for each node's user object and stores it when it differs
     * from the current one. If any change can alter a row's height, the row height is reset so the
     * layout is computed again. The tree is repainted in every case.
     */
    public static <T> void updateIcons(final JTree tree,
            final AdapterFactory<T, Icon> factory) {
        boolean rowHeightChanged = updateIcons(tree.getModel(),
                (DefaultMutableTreeNode) tree.getModel().getRoot(),
                factory);
        if (rowHeightChanged) {
            // Setting 10 first makes the switch to 0 a real change even when the height was
            // already 0. A height of 0 makes JTree ask the renderer for each row's height again.
            // This also replaces any fixed height set by initRowHeight.
            tree.setRowHeight(10);
            tree.setRowHeight(0);
        }
        tree.repaint();
    }

    /**
     * Post-order walk: children are updated before their parent. Returns true if any icon went
     * from null to non-null or back, or changed its height.
     */
    private static <T> boolean updateIcons(final TreeModel model, final DefaultMutableTreeNode node,
            final AdapterFactory<T, Icon> factory) {
        boolean rowHeightChanged = false;
        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            final DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);

            // The subtree is processed before this child, and its flag is combined with OR, so a
            // change anywhere below makes the result true.
            rowHeightChanged |= updateIcons(model, child, factory);

            Object userObject = child.getUserObject();
            // Only user objects that implement IconConsumer are updated. All other objects are
            // left as they are.
            if (!(userObject instanceof IconConsumer))
                continue;

            final Icon icon;
            try {
                // The cast is unchecked and erased, so no type check happens here, and an object
                // of the wrong type can only fail inside the factory. Any exception the factory
                // throws is rethrown wrapped in a RuntimeException.
                @SuppressWarnings("unchecked")
                final T t = (T) userObject;
                icon = factory.create(t);
            } catch (Exception e) {
                throw new RuntimeException(e); // NOSONAR
            }

            final IconProvider provider = (IconProvider) userObject;
            Icon oldIcon = provider.getIcon();

            // This compares identity, not equals: the same Icon instance means there is nothing to
            // do, while an equal but distinct icon still counts as a change.
            if (oldIcon == icon)
                continue;

            IconConsumer consumer = (IconConsumer) userObject;
            consumer.setIcon(icon);

            // Going from no icon to an icon, or back, always changes the row layout. A change in
            // size only also makes the model fire a node-changed event so the row is laid out again.
            if (oldIcon == null || icon == null)
                rowHeightChanged = true;
            else {
                if (oldIcon.getIconHeight() != icon.getIconHeight()) {
                    rowHeightChanged = true;
                }
                // Example: 16x16 to 16x24 sets the flag and fires a node change. 16x16 to 24x16
                // leaves the flag as it was but still fires the node change so the wider row is
                // laid out again. Two different 16x16 icons fire nothing and rely on the final
                // repaint.
                if (oldIcon.getIconHeight() != icon.getIconHeight()
                        || oldIcon.getIconWidth() != icon.getIconWidth()) {
                    model.valueForPathChanged(new TreePath(child.getPath()), userObject);
                }
            }

        }
        return rowHeightChanged;
    }
}
