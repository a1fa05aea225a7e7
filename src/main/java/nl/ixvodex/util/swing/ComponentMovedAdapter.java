/*
 * Adapts the four-method ComponentListener interface to a single Listener callback. Only
 * componentMoved passes its event on, unchanged; resize, show and hide events are dropped.
 */
package nl.ixvodex.util.swing;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import nl.ixvodex.util.Listener;

public class ComponentMovedAdapter implements ComponentListener {
    private final Listener<ComponentEvent> listener;

    public ComponentMovedAdapter(Listener<ComponentEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void componentResized(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        listener.performed(e);
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
}
