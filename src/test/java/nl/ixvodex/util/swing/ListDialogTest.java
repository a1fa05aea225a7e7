/*
 * Shows ListDialog calls on the EDT through callLater, waits for the dialog by title, and acts on
 * it through onEdt and clickLater. Each result is then read from the call's future. The tests
 * cover one pick, an error on an empty selection, several picks returned as a String array, and
 * Cancel returning null.
 */
package nl.ixvodex.util.swing;

import static nl.ixvodex.util.swing.SwingTestUtils.awaitWindow;
import static nl.ixvodex.util.swing.SwingTestUtils.callLater;
import static nl.ixvodex.util.swing.SwingTestUtils.clickLater;
import static nl.ixvodex.util.swing.SwingTestUtils.find;
import static nl.ixvodex.util.swing.SwingTestUtils.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class ListDialogTest {
	private static final String[] VALUES = {"alpha", "beta", "gamma"};

	/**
	 * The dialogs must really show, so a display is needed.
	 */
	@Before
	public void needsDisplay() {
		// run under xvfb-run
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void tearDown() throws Exception {
		SwingTestUtils.disposeAll();
	}

	private static Window awaitDialog(final String title) throws Exception {
		// Matching by title tells the list dialog apart from the error dialog that shows over it.
		return awaitWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
	}

	@Test(timeout = 30000)
	public void pickOneAndSeveralValues() throws Exception {
		final FutureTask<String> one = callLater(() -> ListDialog.showListDialog(null, "Pick", "Value", "Cancel", "Ok", VALUES, "beta"));
		final Window dialog = awaitDialog("Pick");
		// nothing selected: the error shows and the list dialog stays open
		onEdt(() -> {
			// Clearing the preselected "beta" makes Ok take the empty-selection path.
			find(dialog, JList.class, l -> true).clearSelection();
			return null;
		});
		clickLater(dialog, "Ok");
		final Window error = awaitDialog("Error");
		assertTrue(dialog.isShowing());
		// The error dialog's button reads "OK" while the list dialog's reads "Ok"; button text is
		// matched exactly.
		clickLater(error, "OK");
		onEdt(() -> {
			find(dialog, JList.class, l -> true).setSelectedIndex(2);
			return null;
		});
		clickLater(dialog, "Ok");
		// Index 2 selected above is "gamma".
		assertEquals("gamma", one.get(10, TimeUnit.SECONDS));

		// Multiple-interval selection with String.class returns a String array, with no initial
		// selection.
		final FutureTask<String[]> several = callLater(() -> ListDialog.showListDialog(null, "Pick", "Value", "Cancel", "Ok", VALUES, null,
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, String.class));
		final Window dialog2 = awaitDialog("Pick");
		onEdt(() -> {
			find(dialog2, JList.class, l -> true).setSelectedIndices(new int[] {0, 2});
			return null;
		});
		clickLater(dialog2, "Ok");
		// Indices 0 and 2 give alpha and gamma, in list order.
		assertArrayEquals(new String[] {"alpha", "gamma"}, several.get(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 30000)
	public void cancelGivesNull() throws Exception {
		final FutureTask<String> task = callLater(() -> ListDialog.showListDialog(null, "Pick", "Value", "Cancel", "Ok", VALUES, "beta"));
		clickLater(awaitDialog("Pick"), "Cancel");
		// Cancel gives null even though "beta" was preselected.
		assertNull(task.get(10, TimeUnit.SECONDS));
	}
}
