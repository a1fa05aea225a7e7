package nl.ixvodex.util.swing;

import java.awt.AWTEventMulticaster;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nl.ixvodex.util.AutoOff;
import nl.ixvodex.util.Listener;
import nl.ixvodex.util.Listeners;
import nl.ixvodex.util.Selectable;

/**
 * A JTree whose nodes can show a check box. In check box mode, clicking the check box area or
 * pressing space toggles Selectable nodes and fires checkBoxListeners; in JTree mode the tree
 * selection is copied onto Selectable user objects.
 */
public class JCheckBoxTree extends JTree {

    /**
     * Captured during field initialization, before init() replaces the renderer, so it holds the
     * JTree's own default renderer that every CheckBoxTreeCellRenderer wraps.
     */
    protected final DefaultTreeCellRenderer defaultTreeCellRenderer = (DefaultTreeCellRenderer)getCellRenderer();

    /** Saves current cellRenderer to call renderer methods for getCheckBoxWidth(). */
    private CheckBoxTreeCellRenderer checkBoxTreeCellRenderer = null;

    /** Listeners to be notified when a checkbox has been changed state. */
    protected final Listeners<JCheckBoxTree> checkBoxListeners = new Listeners<JCheckBoxTree>();

    /** The external key listener. Receives all key events except the space key, which toggles the
     *  selected check boxes. */
    private KeyListener externalKeyListener = null;

    /**
     * When this AutoOff is set, don't process events. For instance, when changing a tree with many
     * selections and clearing it (deselecting all nodes), we don't want loads of notifications.
     */
    private AutoOff disableEvents = new AutoOff();

    /** Default constructor. Display the check boxes. */
    public JCheckBoxTree() {
        init();
    }

    /** Create a JcheckBoxTree containing the specified root. */
    public JCheckBoxTree(TreeNode root) {
        super(root);
        init();
    }

    protected void init() {
        addMouseListener(mouseListener);
        // super.addKeyListener is used because this class's addKeyListener only stores external
        // listeners and never registers them on the component.
        super.addKeyListener(keyListener);

        setShowsRootHandles(true);

        // Default renderer for check box selection mode.
        setCellRenderer(new CheckBoxTreeCellRenderer(defaultTreeCellRenderer, true));
    }
    @Override
    public void setCellRenderer(TreeCellRenderer treeCellRenderer) {
        if (treeCellRenderer instanceof CheckBoxTreeCellRenderer) {
            this.checkBoxTreeCellRenderer = (CheckBoxTreeCellRenderer)treeCellRenderer;
        }
        super.setCellRenderer(treeCellRenderer);
    }

    /** Toggles the check boxes of the selected nodes with the space key and passes other keys to the
     *  external key listener. */
    protected final KeyListener keyListener = new KeyListener() {

        @Override
        public void keyTyped(KeyEvent e) {
            if (disableEvents.isSet()) return;
            // Space is handled by keyPressed as a toggle and is never forwarded to external
            // listeners.
            if (e.getKeyChar() == KeyEvent.VK_SPACE) return;
            if (externalKeyListener==null) return;
            externalKeyListener.keyTyped(e);
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if (disableEvents.isSet()) return;

            if (e.getKeyChar() != KeyEvent.VK_SPACE) {
                if (externalKeyListener!=null)
                    externalKeyListener.keyPressed(e);
                return;
            }

            // Consumed so the JTree's own key handling does not also act on space.
            e.consume();

            TreePath[] paths = getSelectionPaths();
            if (paths == null)
                return;

            boolean repaintRequired = false;
            for (TreePath path : paths) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)path.getLastPathComponent();
                // Nodes that are not Selectable are skipped; a mixed selection toggles only the
                // Selectable ones.
                if (treeNode == null || !(treeNode instanceof Selectable)) continue;

                Selectable selectable = (Selectable)treeNode;
                boolean selected = !selectable.isSelected();
                selectable.setSelected(selected);
                // Fired once for each toggled node, so listeners may get several events for one
                // key press.
                checkBoxListeners.fire(JCheckBoxTree.this);

                //TODO Only have to repaint if the selected cell is a Selectable and in the visible tree.
                repaintRequired = true;
            }
            if (repaintRequired) repaint();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            if (disableEvents.isSet()) return;
            if (e.getKeyChar() == KeyEvent.VK_SPACE) return;
            if (externalKeyListener==null) return;
            externalKeyListener.keyReleased(e);
        }
    };

    protected final MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (disableEvents.isSet()) return;
            if (SwingUtilities.isRightMouseButton(e)) return;

            int x = e.getX();
            int y = e.getY();
            // getRowForLocation returns -1 outside any row; getPathForRow then yields null and the
            // click is ignored.
            int row = getRowForLocation(x, y);
            TreePath path = getPathForRow(row);
            if (path==null) return;
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)path.getLastPathComponent();
            Rectangle rowBounds = getRowBounds(row);

            // Update the checkBox state only if they click directly on the checkBox.
            if (x > rowBounds.getMinX() + checkBoxTreeCellRenderer.getCheckBoxWidth()) return;
            
            if (!(treeNode instanceof Selectable)) return;
            Selectable selectable = (Selectable)treeNode;
            boolean selected = !selectable.isSelected();
            selectable.setSelected(selected);
            checkBoxListeners.fire(JCheckBoxTree.this);
            repaint();
        }

    };

    /** @return default leaf icon for this tree. (from the tree's cell renderer) */
    public Icon getLeafIcon() {
        return checkBoxTreeCellRenderer.getLeafIcon();
    }

    /** @return default open icon for this tree. (from the tree's cell renderer) */
    public Icon getOpenIcon() {
        return checkBoxTreeCellRenderer.getOpenIcon();
    }

    /**
     * Sets closed icon for this tree on the tree's cell renderer. The renderer is only called for
     * visible cells, so icons of nodes that are not visible are only updated when they are rendered.
     */
    public void setClosedIcon(Icon newIcon) {
        checkBoxTreeCellRenderer.setClosedIcon(newIcon);
    }

    /**
     * Sets leaf icon for this tree on the tree's cell renderer. The renderer is only called for
     * visible cells, so icons of nodes that are not visible are only updated when they are rendered.
     */
    public void setLeafIcon(Icon newIcon) {
        checkBoxTreeCellRenderer.setLeafIcon(newIcon);
    }

    /**
     * Sets open icon for this tree on the tree's cell renderer. The renderer is only called for
     * visible cells, so icons of nodes that are not visible are only updated when they are rendered.
     */
    public void setOpenIcon(Icon newIcon) {
        checkBoxTreeCellRenderer.setOpenIcon(newIcon);
    }

    /** Add a listener to receive change events if the check box selection is changed. */
    public void addCheckBoxListener(Listener<JCheckBoxTree> listener) {
        checkBoxListeners.add(listener);
    }

    /** Remove the listener from this CheckBoxTree. */
    public void removeCheckBoxListener(Listener<JCheckBoxTree> listener) {
        checkBoxListeners.remove(listener);
    }

    /** Adds the listener to the external key listener, which receives the key events that are not
     *  handled by the tree itself. */
    @Override
    public synchronized void addKeyListener(KeyListener l) {
        if (l == null)
            return;
        // External listeners are combined into one multicaster, so keyListener can forward to all
        // of them through a single reference.
        externalKeyListener = AWTEventMulticaster.add(externalKeyListener, l);
    }

    public double getCheckBoxWidth() {
        return checkBoxTreeCellRenderer.getCheckBoxWidth();
    }

    /**
     * Changes the way the tree selection is handled between CheckBoxSelection and JTree selection
     * through a tree selection listener. Only one way is possible due to event-conflicts.
     * <br><br>
     * In CheckBoxSelection mode each item can be checked on or off through its check box.
     * 
     * @param usingCheckBoxSelection
     *            If true it changes the treeSelection to checkBox mode. If false it changes it to
     *            JTree mode. By default, a JCheckBoxTree is in checkBox mode.
     */
    public void setCheckBoxSelection(boolean usingCheckBoxSelection) {
        // Returns early when the mode is unchanged, so listeners are never added twice.
        if (isCurrentlyUsingCheckBoxSelection() == usingCheckBoxSelection)
            return;
        if (usingCheckBoxSelection) {
            addMouseListener(mouseListener);
            removeTreeSelectionListener(selectionListener);
            setCellRenderer(new CheckBoxTreeCellRenderer(defaultTreeCellRenderer, true));
        } else {
            removeMouseListener(mouseListener);
            addTreeSelectionListener(selectionListener);
            setCellRenderer(new CheckBoxTreeCellRenderer(defaultTreeCellRenderer, false));
        }
        // Re-applies the Selectable states as the tree selection under the new renderer.
        updateTreeUI();
    }

    private boolean isCurrentlyUsingCheckBoxSelection() {
        // Check box mode is detected by the absence of selectionListener, so that listener must be
        // registered only in JTree mode.
        return !Arrays.asList(getTreeSelectionListeners()).contains(selectionListener);
    }

    /**
     * Listens to selection changes in the tree. If tree is displayed in CheckBoxSelection mode,
     * then changes in checkbox selections will not get handled correctly since this is a
     * selectionListener. If one wants to get a notification of checkBoxSelection changes one should
     * instead add a new CheckBoxListener: addCheckBoxListener(Listener<JCheckBoxTree> listener);
     */
    private final TreeSelectionListener selectionListener = new TreeSelectionListener() {

        /** Method is called when any selection change is made in the tree. */
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            if (disableEvents.isSet()) return;
            // Every Selectable user object is deselected first, then only the currently selected
            // paths are marked, so the user objects mirror the tree selection exactly.
            applyTreeSelectionToUserObjects(getModel());
            setLeadSelectionPath(e.getNewLeadSelectionPath());

            // Fire event to all listeners.
            checkBoxListeners.fire(JCheckBoxTree.this);
        }
    };

    /** Update the complete tree. */
    public void loadTree(DefaultMutableTreeNode rootNode) {
        // Remembers whether the selected path was expanded so it can be expanded again after the
        // model is replaced.
        TreePath selectionPath = getSelectionPath();
        boolean expanded = isExpanded(selectionPath);

        DefaultTreeModel model = new DefaultTreeModel(rootNode);
        setModel(model);
        // Root handles are hidden when the root has no children with children of their own, since
        // there is nothing to expand.
        setShowsRootHandles(!containsOnlyLeafs(rootNode));
        updateTreeUI();

        if (expanded) expandPath(selectionPath);
    }

    /** Update the tree when a value of the user object has changed but the tree structure itself
     *  has not changed. */
    public void updateTreeUI() {
        setLeadSelectionAndUpdateTreeUI(null);
    }

    /** @param leadSelectedUserObject The user object that has the focus. Is not required. */
    public void setLeadSelectionAndUpdateTreeUI(Object leadSelectedUserObject) {
        TreePath[] selectionPaths = getUserObjectSelectionPaths(getModel());
        TreePath leadPath;
        // Without an explicit lead object the first selected path becomes the lead.
        if (leadSelectedUserObject == null && selectionPaths.length > 0)
            leadPath = selectionPaths[0];
        else
            leadPath = getTreePath(leadSelectedUserObject); // Fine if null.

        setSelectionPaths(selectionPaths, leadPath);
        checkBoxListeners.fire(this);
    }

    /** Apply the selection of the tree onto the user objects.
     * 
     * @param model The tree model of the current JCheckBoxTree. */
    private void applyTreeSelectionToUserObjects(TreeModel model) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
        deselectUserObjects(rootNode); // Changes in the tree need to be propagated to the user objects.

        TreePath[] paths;
        if ((paths=getSelectionPaths())==null) return;
        for (TreePath treePath : paths) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
            // The Selectable here is the user object, whereas the key and mouse handlers toggle
            // the node itself.
            if (!(treeNode.getUserObject() instanceof Selectable)) continue;
            Selectable selectable = (Selectable)treeNode.getUserObject();
            selectable.setSelected(true);
        }
    }

    /** Deselect all user object that are a Selectable. */
    private void deselectUserObjects(DefaultMutableTreeNode node) {
        // Only descendants are visited; the root's own user object is never changed.
        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
            deselectUserObjects(child);

            if (!(child.getUserObject() instanceof Selectable)) continue;
            Selectable selectable = (Selectable)child.getUserObject();
            selectable.setSelected(false);
        }
    }

    /** Gather all tree paths of which the user node has the Selectable.isSelected state of true.
     *
     * @param model The treeModel of the current JCheckBoxTree. */
    private TreePath[] getUserObjectSelectionPaths(TreeModel model) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
        if (rootNode == null) return new TreePath[0];

        List<TreePath> res = new ArrayList<>();
        findUserObjectSelectionPaths(rootNode, res);
        return res.toArray(new TreePath[res.size()]);
    }

    /**
     * Depth first: a child's descendants are added before the child itself.
     */
    private void findUserObjectSelectionPaths(DefaultMutableTreeNode node, List<TreePath> res) {
        int n = node.getChildCount();
        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
            findUserObjectSelectionPaths(child, res);
            if (!(child.getUserObject() instanceof Selectable)) continue;

            Selectable selectable = (Selectable)child.getUserObject();
            if (!selectable.isSelected()) continue;
            res.add(new TreePath(child.getPath()));
        }
    }

    @Override
    public void setModel(TreeModel model) {
        // setModel can be called by the JTree super constructor before this class's field
        // initializers run, so disableEvents may still be null here.
        if (disableEvents == null) disableEvents = new AutoOff();
        // Events raised while the model is swapped are ignored, so listeners do not react to a
        // half-replaced tree.
        try (AutoOff ignored = disableEvents.set()) {
            super.setModel(model);
        }
    }

    /** Manually select a tree paths.
     * 
     * @param leadSelectionPath The path that becomes focussed. Is not required.
     * @param selectionPaths    The tree paths to select.   */
    private void setSelectionPaths(TreePath[] selectionPaths, TreePath leadSelectionPath) {
        // An empty selection changes nothing: the current tree selection is kept and nothing
        // scrolls.
        if (selectionPaths.length == 0)
            return;

        // A single selected path becomes the lead selection path.
        if (leadSelectionPath == null && selectionPaths.length == 1)
            leadSelectionPath = selectionPaths[0];

        // The JTree is in checkBoxSelection mode. Here, the 'selection paths' are all checkBoxes
        // checked. There is no focus possible. Focus in a JTree represents the active position
        // for all versions that are not multiselect. The selectionPaths are all the rows that are
        // modified but this modification of a valueChange does not have the same function as the
        // JTree focus in non-multi select is supposed to have. So don't set it.
        if (isCurrentlyUsingCheckBoxSelection()) {
            //  do nothing
        } else {
            // The JTree is in standard mode (so not checkBoxSelection mode).
            try (AutoOff ignored = disableEvents.set()) {
                setSelectionPaths(selectionPaths);
                if (leadSelectionPath == null)
                    return;
                setLeadSelectionPath(leadSelectionPath);
            }
        }

        // In check box mode the JTree selection is left untouched but the lead path is still
        // scrolled into view.
        scrollPathToVisible(leadSelectionPath);
    }

    /** @return The tree path of the given object. Can be null if the object cannot be found in the
     *          tree. */
    public TreePath getTreePath(Object userObject) {
        if (userObject == null) return null;
        DefaultMutableTreeNode node = getNode(userObject);
        if (node==null) return null;
        return new TreePath(node.getPath());
    }

    /** @return The tree node of the given object. Can be null if the object cannot be found in the
     * tree. */
    public DefaultMutableTreeNode getNode(Object userObject) {
        DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
        return JTreeUtils.getNodeByUserObject((DefaultMutableTreeNode)treeModel.getRoot(), userObject);
    }

    public static boolean containsOnlyLeafs(MutableTreeNode rootNode) {
        int n = rootNode.getChildCount();
        for (int i = 0; i < n; i++)
            if (!rootNode.getChildAt(i).isLeaf()) return false;

        return true;
    }

    //
    // BEGIN tooltip management
    //

    private ToolTipTextProvider toolTipTextProvider = null;
    private ToolTipProvider toolTipProvider = null;
    private ToolTipLocationProvider toolTipLocationProvider = null;

    public void setToolTipTextProvider(ToolTipTextProvider toolTipTextProvider) { this.toolTipTextProvider = toolTipTextProvider; }

    @Override
    public void scrollPathToVisible(TreePath path) {
        // Skipped while events are disabled, for instance when called during a model change.
        if (disableEvents.isSet()) return;

        final Container parent = getParent();

        // If JCheckboxTree is used without scrollpane in the enclosing container then do not perform any difficult procedure with
        // scrolling.
        if (parent == null || !(parent.getParent() instanceof JScrollPane)) {
            super.scrollPathToVisible(path);
            return;
        }

        final JScrollBar horizontalScrollBar = ((JScrollPane)parent.getParent()).getHorizontalScrollBar();
        // The horizontal position is saved because scrollPathToVisible may scroll sideways; it is
        // restored afterwards so only the vertical position changes.
        final int savedPosition = horizontalScrollBar == null ? 0 : horizontalScrollBar.getValue();

        super.scrollPathToVisible(path);

        // scrollRowToVisible() and nestedly scrollRectToVisible() changes horizontal scroll bar position by default.
        // The horizontal scroll bar position is stored before and restored after scrolling the path to visible.
        if (horizontalScrollBar != null) horizontalScrollBar.setValue(savedPosition);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // An empty string keeps tooltip handling going, as the trailing comment notes; null would
        // end it.
        if (disableEvents.isSet()) return ""; // Do not return null, it will prevent being called back.
        // The text provider is called through its getToolTipLocation method, which here returns
        // the tooltip text.
        if (toolTipTextProvider != null) return toolTipTextProvider.getToolTipLocation(event);
        return super.getToolTipText(event);
    }

    public void setToolTipLocationProvider(ToolTipLocationProvider toolTipLocationProvider) { this.toolTipLocationProvider = toolTipLocationProvider; }

    @Override
    public JToolTip createToolTip() {
        if (disableEvents.isSet()) return null;
        if (toolTipProvider != null) return toolTipProvider.createToolTip();
        return super.createToolTip();
    }
    
    @Override
    public Point getToolTipLocation(MouseEvent event) {
        if (disableEvents.isSet()) return null;
        if (toolTipLocationProvider != null) return toolTipLocationProvider.getToolTipLocation(event);
        return super.getToolTipLocation(event);
    }

    public void setToolTipProvider(ToolTipProvider toolTipProvider) { this.toolTipProvider = toolTipProvider; }

    //
    // END tooltip management
    //
}
