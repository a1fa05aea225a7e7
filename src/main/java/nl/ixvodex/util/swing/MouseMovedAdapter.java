package nl.ixvodex.util.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import nl.ixvodex.util.Listener;

/**
 * Adapts a single-method Listener to mouse motion: each plain move is forwarded to it and drags
 * are dropped, so motion with a button held down never reaches it.
 */
public class MouseMovedAdapter implements MouseMotionListener {

    private final Listener<MouseEvent> listener;

    public MouseMovedAdapter(final Listener<MouseEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
        listener.performed(e);
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
        // ignore
    }

}
