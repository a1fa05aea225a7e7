package nl.ixvodex.util.swing;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives dialogs from the test thread: a modal call runs on the EDT while the test polls for its
 * window and acts on it.
 */
final class SwingTestUtils {
	private SwingTestUtils() {
	}

	/** Starts the (blocking) call on the EDT; get() the result with a time-out. */
	static <T> FutureTask<T> callLater(final Callable<T> callable) {
		final FutureTask<T> res = new FutureTask<T>(callable);
		// invokeLater, not invokeAndWait: the modal call returns only after the test closes the
		// dialog, so waiting here would never end.
		SwingUtilities.invokeLater(res);
		return res;
	}

	/**
	 * Runs the callable on the EDT and waits; a thrown exception comes back wrapped by get(). Must
	 * not be called from the EDT itself, where invokeAndWait throws.
	 */
	static <T> T onEdt(final Callable<T> callable) throws Exception {
		final FutureTask<T> res = new FutureTask<T>(callable);
		SwingUtilities.invokeAndWait(res);
		return res.get();
	}

	/** The showing window that passes, waiting at most 10 s. */
	static Window awaitWindow(final Predicate<Window> predicate) throws Exception {
		final long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			// The window list is read on the EDT, so windows still being shown are seen in a
			// consistent state.
			final Window res = onEdt(() -> {
				for (final Window window : Window.getWindows()) {
					if (window.isShowing() && predicate.test(window)) return window;
				}
				return null;
			});
			if (res != null) return res;
			// Polls every 50 ms until the deadline.
			Thread.sleep(50);
		}
		fail("window did not show");
		// fail always throws, so this return is never reached.
		return null;
	}

	/**
	 * Depth first in component order; the first match wins and a matching container is returned
	 * before its children are searched. Gives null if nothing matches.
	 */
	static <T extends Component> T find(final Container container, final Class<T> type, final Predicate<T> predicate) {
		for (final Component component : container.getComponents()) {
			if (type.isInstance(component) && predicate.test(type.cast(component))) return type.cast(component);
			if (!(component instanceof Container)) continue;
			final T res = find((Container) component, type, predicate);
			if (res != null) return res;
		}
		return null;
	}

	/** Clicks later, so a modal dialog the click opens does not block the test thread. */
	static void clickLater(final Container container, final String text) throws Exception {
		// The lookup runs on the EDT; text must equal the button text exactly.
		final AbstractButton button = onEdt(() -> find(container, AbstractButton.class, b -> text.equals(b.getText())));
		if (button == null) fail("no button " + text);
		SwingUtilities.invokeLater(button::doClick);
	}

	static void disposeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Disposes hidden windows too, so nothing left by one test stays around for the next.
			for (final Window window : Window.getWindows()) window.dispose();
		});
	}
}
