/*
 * Passes window-gained-focus events to the listener; being a focus callback, it only runs when
 * added with addWindowFocusListener.
 */
package nl.ixvodex.util.swing;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import nl.ixvodex.util.Listener;

public class WindowGainedFocusAdapter extends WindowAdapter{
    private final Listener<WindowEvent> listener;

    public WindowGainedFocusAdapter(Listener<WindowEvent> listener) {
        this.listener = listener;
    }

    public void windowGainedFocus(WindowEvent e) {
        listener.performed(e);
    }
}
