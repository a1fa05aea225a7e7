/*
 * Builds a tree of root, a group node, and two check-box nodes holding Item values, then loads it
 * into a JCheckBoxTree. It toggles nodes with mouse clicks and the space key and checks the
 * selected state of the children and the group. It also counts the check-box events, one for each
 * toggle.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import nl.ixvodex.util.Selectable;

import org.junit.Test;

public class JCheckBoxTreeTest {
	/** A user object for the check-box nodes. */
	static final class Item implements Selectable {
		private final String name;
		private boolean selected = false;

		Item(final String name) {
			this.name = name;
		}

		@Override
		public boolean isSelected() { return selected; }

		@Override
		public void setSelected(final boolean selected) { this.selected = selected; }

		@Override
		public String toString() { return name; }
	}

	/** As the component delivers a key event (dispatchEvent needs a showing component). */
	private static void pressSpace(final JCheckBoxTree tree) {
		final KeyEvent event = new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' ');
		// Each registered key listener is called directly with the event.
		for (final KeyListener listener : tree.getKeyListeners()) listener.keyPressed(event);
	}

	@Test
	public void clickAndSpaceToggleNodesAndGroup() {
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		final CheckBoxGroupTreeNode group = new CheckBoxGroupTreeNode("group");
		final CheckBoxTreeNode alpha = new CheckBoxTreeNode(new Item("alpha"));
		final CheckBoxTreeNode beta = new CheckBoxTreeNode(new Item("beta"));
		group.add(alpha);
		group.add(beta);
		root.add(group);
		final JCheckBoxTree tree = new JCheckBoxTree();
		tree.loadTree(root);
		// The group is expanded so that alpha and beta have rows; getPathBounds gives null for a
		// path under a collapsed parent.
		tree.expandPath(new TreePath(group.getPath()));
		final AtomicInteger events = new AtomicInteger();
		tree.addCheckBoxListener(t -> events.incrementAndGet());
		// The count is reset so it only counts the toggles below.
		events.set(0);

		// a click on the text does nothing, a click on the check box toggles
		final Rectangle alphaRow = tree.getPathBounds(new TreePath(alpha.getPath()));
		// Two pixels from the right edge of the row lies on the label text, so nothing toggles.
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, alphaRow.x + alphaRow.width - 2, alphaRow.y + 2, 1, false, MouseEvent.BUTTON1));
		assertFalse(alpha.isSelected());
		// Five pixels from the left of the row lies on the check box.
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, alphaRow.x + 5, alphaRow.y + 2, 1, false, MouseEvent.BUTTON1));
		assertTrue(alpha.isSelected());
		assertTrue(group.isSelected());
		// With alpha selected and beta not, the group counts as selected but its children are
		// mixed.
		assertFalse(group.isEveryChildSelectedOrDeselected());
		assertEquals(1, events.get());

		tree.setSelectionPath(new TreePath(beta.getPath()));
		pressSpace(tree);
		assertTrue(beta.isSelected());
		// With both children selected, all children are in the same state again.
		assertTrue(group.isEveryChildSelectedOrDeselected());
		assertEquals(2, events.get());

		// space on the group node switches all its children
		tree.setSelectionPath(new TreePath(group.getPath()));
		// The group and both children are selected, so space on the group deselects both children
		// with a single event.
		pressSpace(tree);
		assertFalse(alpha.isSelected());
		assertFalse(beta.isSelected());
		assertEquals(3, events.get());
	}
}
