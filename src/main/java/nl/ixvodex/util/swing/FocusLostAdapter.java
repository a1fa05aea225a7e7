/*
 * Forwards each focus-lost event to the given Listener; focus-gained events fall through to
 * FocusAdapter's empty default.
 */
package nl.ixvodex.util.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import nl.ixvodex.util.Listener;

public class FocusLostAdapter extends FocusAdapter {
    private final Listener<FocusEvent> listener;

    public FocusLostAdapter(Listener<FocusEvent> listener) {
        this.listener = listener;
    }

    public void focusLost(FocusEvent e) {
        listener.performed(e);
    }
}
