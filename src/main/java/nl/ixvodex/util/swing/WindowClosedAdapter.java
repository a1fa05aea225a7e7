/*
 * Passes only window-closed events to the given listener; every other window callback keeps
 * WindowAdapter's empty behaviour.
 */
package nl.ixvodex.util.swing;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nl.ixvodex.util.Listener;

public class WindowClosedAdapter extends WindowAdapter{
    private final Listener<WindowEvent> listener;

    public WindowClosedAdapter(Listener<WindowEvent> listener) {

        this.listener = listener;
    }

    public void windowClosed(WindowEvent e) {
        listener.performed(e);
    }
}
