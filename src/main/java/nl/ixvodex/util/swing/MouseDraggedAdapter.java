/*
 * Adapts a single-method Listener to mouse motion: each drag event is forwarded to it and plain
 * moves are dropped, so only motion with a button held down reaches it.
 */
package nl.ixvodex.util.swing;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import nl.ixvodex.util.Listener;

public class MouseDraggedAdapter implements MouseMotionListener {

    private final Listener<MouseEvent> listener;

    public MouseDraggedAdapter(final Listener<MouseEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
        listener.performed(e);
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
        // ignore
    }

}
