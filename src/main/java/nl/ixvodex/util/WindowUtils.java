package nl.ixvodex.util;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.SwingUtilities;

import com.sun.jna.Native;

/**
 * Finding and placing the application's windows.
 */
public final class WindowUtils {
	private WindowUtils() {
	}

	/**
	 * Every window of this application, also the hidden and disposed ones that are still referenced.
	 */
	public static Window[] getWindows() {
		return Window.getWindows();
	}

	/**
	 * The active window, otherwise the last opened showing window without an owner, null when no
	 * window shows.
	 */
	public static Window findTopWindow() {
		final Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (active != null) return active;
		// Scanned from the end, so a later entry of the array is preferred over an earlier one.
		final Window[] windows = Window.getOwnerlessWindows();
		for (int i = windows.length - 1; i >= 0; i--) {
			if (windows[i].isShowing()) return windows[i];
		}
		return null;
	}

	/**
	 * The window the component is in, the component itself when it is a window, null for null or a
	 * component not (yet) in a window.
	 */
	public static Window getContainingWindow(final Component component) {
		if (component == null) return null;
		if (component instanceof Window) return (Window) component;
		return SwingUtilities.getWindowAncestor(component);
	}

	/**
	 * Places the window in the middle of the usable part (without task bars) of its screen.
	 */
	public static void centerToScreen(final Window window) {
		// The window must not be null; it is centred on the screen it is currently on, not on the
		// primary screen.
		final GraphicsConfiguration configuration = window.getGraphicsConfiguration();
		final Rectangle bounds = configuration.getBounds();
		final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
		final int width = bounds.width - insets.left - insets.right;
		final int height = bounds.height - insets.top - insets.bottom;
		// Example: a 1920x1080 screen at (0,0) with a 40 pixel task bar at the bottom and an
		// 800x600 window gives x = 560, y = 220. A window larger than the usable area gets a
		// negative offset and sticks out at the top left.
		window.setLocation(bounds.x + insets.left + (width - window.getWidth()) / 2, bounds.y + insets.top + (height - window.getHeight()) / 2);
	}

	/**
	 * The native handle of the window (HWND on Windows, the X window id elsewhere); the window must be
	 * displayable. Only the low 32 bits are kept.
	 */
	public static int getHWnd(final Window window) {
		// A handle above Integer.MAX_VALUE comes out negative after the cast.
		return (int) Native.getComponentID(window);
	}
}
