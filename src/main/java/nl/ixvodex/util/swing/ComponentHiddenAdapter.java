package nl.ixvodex.util.swing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import nl.ixvodex.util.Listener;

/**
 * Forwards only componentHidden to the listener. Resize, move and show events are ignored. The
 * listener must be non-null.
 */
public class ComponentHiddenAdapter implements ComponentListener {
	private final Listener<ComponentEvent> listener;

	public ComponentHiddenAdapter(final Listener<ComponentEvent> listener) {
		this.listener = listener;
	}

	/**
	 * ComponentListener requires all four methods. Only componentHidden forwards, so these stay
	 * empty.
	 */
	@Override
	public void componentResized(final ComponentEvent e) {
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
	}

	@Override
	public void componentShown(final ComponentEvent e) {
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
		// The constructor does not check for null, so a null listener fails only here, on the
		// first hide.
		listener.performed(e);
	}
}
