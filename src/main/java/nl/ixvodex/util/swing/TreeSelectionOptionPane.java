/*
 * Selects or deselects entries of a JTree by wildcard pattern. openSelectionOption asks for a
 * pattern in an input dialog, then matchSelection walks the whole tree model in preorder. Each
 * node whose user object is Selectable is tested against the pattern using its toString. EXPAND
 * selects matching unselected entries, SHRINK deselects matching selected ones, and both report
 * whether any entry changed. The model's root must be a DefaultMutableTreeNode, or the cast fails.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import nl.ixvodex.util.Selectable;
import nl.ixvodex.util.WildcardPattern;

public class TreeSelectionOptionPane {
	private final JTree tree;
	private final Component parentComponent;
	private final boolean ignoreCase;
	private final String message;

	public static enum SelectionMode {EXPAND, SHRINK}

	public TreeSelectionOptionPane(final Component parentComponent, final JTree tree, final boolean ignoreCase, final String message) {
		this.tree = tree;
		this.parentComponent = parentComponent;
		this.ignoreCase = ignoreCase;
		this.message = message;
	}

	public boolean openSelectionOption(final SelectionMode selectionType) {
		boolean changesApplied = false;
		// A null answer skips matching and the method returns false.
		final String selection = JOptionPanePlus.showInputDialog(parentComponent, message, null, 3);
		if (selection != null) {
			changesApplied = matchSelection(new WildcardPattern(selection, ignoreCase), selectionType);
		}
		return changesApplied;
	}

	public boolean matchSelection(final WildcardPattern wildcardPattern, final SelectionMode selectionType) {
		boolean changesApplied = false;
		final DefaultMutableTreeNode root = (DefaultMutableTreeNode)tree.getModel().getRoot();
		// The preorder walk includes the root itself and every descendant, visiting parents before
		// their children.
		for (final Enumeration treeNodes = root.preorderEnumeration(); treeNodes.hasMoreElements(); ) {
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeNodes.nextElement();
			if (node.getUserObject() instanceof Selectable) {
				final Selectable selectableNode = (Selectable)node.getUserObject();
				// applySelection runs before the OR, so every matching node is updated. Writing
				// changesApplied || applySelection(...) would stop applying changes after the
				// first one.
				final boolean changes = applySelection(selectableNode, wildcardPattern, selectionType);
				changesApplied = changesApplied || changes;
			}
		}
		return changesApplied;
	}

	/**
	 * The two checks require different modes, so at most one applies. In EXPAND mode with pattern
	 * "a*", an unselected "apple" becomes selected and true is returned. An already selected
	 * "apple" is left as it is and false is returned.
	 */
	private static boolean applySelection(final Selectable selectableNode, final WildcardPattern wildcardPattern, final SelectionMode selectionType) {
		if (isExpandable(selectableNode, wildcardPattern, selectionType)) {
			selectableNode.setSelected(true);
			return true;
		}
		else if (isShrinkable(selectableNode, wildcardPattern, selectionType)) {
			selectableNode.setSelected(false);
			return true;
		}
		else return false;
	}

	private static boolean isShrinkable(final Selectable selectableNode, final WildcardPattern wildcardPattern, final SelectionMode selectionType) {
		return selectionType == SelectionMode.SHRINK && selectableNode.isSelected() &&
				wildcardPattern.matches(selectableNode.toString());
	}

	private static boolean isExpandable(final Selectable selectableNode, final WildcardPattern wildcardPattern, final SelectionMode selectionType) {
		return selectionType == SelectionMode.EXPAND && !selectableNode.isSelected() &&
				wildcardPattern.matches(selectableNode.toString());
	}
}
