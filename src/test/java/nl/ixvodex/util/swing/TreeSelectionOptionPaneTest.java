/*
 * Checks that typing a wildcard pattern into the tree selection dialog and pressing OK selects
 * exactly the check box nodes whose items match. The test builds a small tree, starts the dialog
 * through a FutureTask, waits for the input dialog window, fills in its text field on the event
 * dispatch thread, clicks OK and then reads the task's result. Windows left open are disposed
 * after each test.
 */
package nl.ixvodex.util.swing;

import static nl.ixvodex.util.swing.SwingTestUtils.awaitWindow;
import static nl.ixvodex.util.swing.SwingTestUtils.callLater;
import static nl.ixvodex.util.swing.SwingTestUtils.clickLater;
import static nl.ixvodex.util.swing.SwingTestUtils.find;
import static nl.ixvodex.util.swing.SwingTestUtils.onEdt;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;

import nl.ixvodex.util.swing.JCheckBoxTreeTest.Item;
import nl.ixvodex.util.swing.TreeSelectionOptionPane.SelectionMode;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class TreeSelectionOptionPaneTest {
	@After
	public void tearDown() throws Exception {
		// Guarded by the headless check, because the test is skipped without a display and no
		// windows can be open then.
		if (!GraphicsEnvironment.isHeadless()) SwingTestUtils.disposeAll();
	}

	@Test(timeout = 30000)
	public void typedWildcardSelectsMatchingNodes() throws Exception {
		// run under xvfb-run
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		final CheckBoxGroupTreeNode group = new CheckBoxGroupTreeNode("group");
		final CheckBoxTreeNode alpha = new CheckBoxTreeNode(new Item("Alpha 1"));
		final CheckBoxTreeNode alpine = new CheckBoxTreeNode(new Item("alpine"));
		final CheckBoxTreeNode beta = new CheckBoxTreeNode(new Item("beta"));
		group.add(alpha);
		group.add(alpine);
		group.add(beta);
		root.add(group);
		final JCheckBoxTree tree = new JCheckBoxTree(root);
		final TreeSelectionOptionPane pane = new TreeSelectionOptionPane(null, tree, true, "Pattern");

		// callLater wraps the call in a FutureTask, so this thread stays free to drive the dialog
		// while the call waits for it.
		final FutureTask<Boolean> task = callLater(() -> pane.openSelectionOption(SelectionMode.EXPAND));
		final String title = UIManager.getString("OptionPane.inputDialogTitle");
		// The title comes from UIManager, so the lookup matches the text the option pane itself
		// uses under the current look and feel.
		final Window dialog = awaitWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
		onEdt(() -> {
			// As a wildcard, "al?*" needs "al", one more character, then anything: "alpine" and
			// "Alpha 1" fit but "beta" does not, and "Alpha 1" only fits if case is ignored.
			find(dialog, JTextField.class, f -> true).setText("al?*");
			return null;
		});
		clickLater(dialog, UIManager.getString("OptionPane.okButtonText"));
		// The 10-second bound stays inside the 30-second test timeout; true means the dialog was
		// confirmed.
		assertTrue(task.get(10, TimeUnit.SECONDS));
		assertTrue(alpha.isSelected());
		assertTrue(alpine.isSelected());
		assertFalse(beta.isSelected());
	}
}
