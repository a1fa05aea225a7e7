/*
 * Forwards each focus-gained event to the given Listener; focus-lost events fall through to
 * FocusAdapter's empty default.
 */
package nl.ixvodex.util.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import nl.ixvodex.util.Listener;

public class FocusGainedAdapter extends FocusAdapter {
    private final Listener<FocusEvent> listener;

    public FocusGainedAdapter(Listener<FocusEvent> listener) {
        this.listener = listener;
    }

    public void focusGained(FocusEvent e) {
        listener.performed(e);
    }
}
