package nl.ixvodex.util.swing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import nl.ixvodex.util.Listener;

/**
 * Forwards only componentShown to the listener. Resize, move and hide events are ignored. The
 * listener must be non-null.
 */
public class ComponentShownAdapter implements ComponentListener {
	private final Listener<ComponentEvent> listener;

	/**
	 * The listener is not checked for null here; a null one fails only at the first
	 * componentShown.
	 */
	public ComponentShownAdapter(final Listener<ComponentEvent> listener) {
		this.listener = listener;
	}

	@Override
	public void componentResized(final ComponentEvent e) {
	}

	@Override
	public void componentMoved(final ComponentEvent e) {
	}

	@Override
	public void componentShown(final ComponentEvent e) {
		// This runs each time the component becomes visible, not only the first time.
		listener.performed(e);
	}

	@Override
	public void componentHidden(final ComponentEvent e) {
	}
}
