/*
 * Passes only window-closing events to the given listener; every other window callback keeps
 * WindowAdapter's empty behaviour.
 */
package nl.ixvodex.util.swing;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nl.ixvodex.util.Listener;

public class WindowClosingAdapter extends WindowAdapter{
    private final Listener<WindowEvent> listener;

    public WindowClosingAdapter(Listener<WindowEvent> listener) {
        this.listener = listener;
    }

    public void windowClosing(WindowEvent e) {
        listener.performed(e);
    }
}
