/*
 * Checks that an uncaught exception in a thread, once ErrorDisplayer.init has run, is logged
 * through log4j, copied to the clipboard and shown in a dialog, and that answering "No" closes the
 * dialog. The test changes global state, the default uncaught exception handler and a logger
 * appender, and restores both in finally.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.StringWriter;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Assume;
import org.junit.Test;

public class ErrorDisplayerTest {
	@Test(timeout = 30000)
	public void uncaughtExceptionIsLoggedCopiedAndShown() throws Exception {
		// needs a display, e.g. xvfb-run
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Captures the ErrorDisplayer logger output in memory; SimpleLayout writes each event as
		// "LEVEL - message".
		final StringWriter logged = new StringWriter();
		final WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
		Logger.getLogger(ErrorDisplayer.class).addAppender(appender);
		// Saved because init replaces the JVM-wide handler, which is put back in finally.
		final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		ErrorDisplayer.setContinueAllowed(true);
		ErrorDisplayer.init();
		try {
			final Thread thread = new Thread(() -> {
				throw new IllegalStateException("disk full");
			});
			thread.start();
			// join makes sure the handler has run before the log is checked.
			thread.join();
			assertTrue(logged.toString(), logged.toString().startsWith("ERROR - disk full"));

			JDialog dialog = null;
			// The dialog appears asynchronously, so windows are polled every 50 ms; the 30 s test
			// timeout bounds this loop.
			while (dialog == null) {
				Thread.sleep(50);
				for (final Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle().equals("Exception detected")) dialog = (JDialog) window;
				}
			}
			final String clipboard = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			// The copied text carries the message followed by the exception's class and message.
			assertTrue(clipboard, clipboard.contains("disk full, java.lang.IllegalStateException: disk full"));

			// "No": keep the application running
			final AbstractButton no = findButton(dialog.getContentPane(), "No");
			assertNotNull(no);
			// The click runs on the event dispatch thread, as Swing requires.
			EventQueue.invokeAndWait(no::doClick);
			// The empty task runs only after events already queued, such as those posted by the
			// click, so the dialog state is settled before the check.
			EventQueue.invokeAndWait(() -> {
			});
			assertFalse(dialog.isShowing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(oldHandler);
			Logger.getLogger(ErrorDisplayer.class).removeAppender(appender);
		}
	}

	/**
	 * Depth-first search through nested containers; returns the first button with exactly this
	 * text, or null when there is none.
	 */
	private static AbstractButton findButton(final Container container, final String text) {
		for (final Component component : container.getComponents()) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) return (AbstractButton) component;
			if (component instanceof Container) {
				final AbstractButton res = findButton((Container) component, text);
				if (res != null) return res;
			}
		}
		return null;
	}
}
