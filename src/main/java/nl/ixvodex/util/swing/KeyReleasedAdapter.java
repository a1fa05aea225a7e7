/*
 * Adapts a single-method Listener to key events: each key-release event is forwarded to it, and
 * key-pressed and key-typed events are ignored.
 */
package nl.ixvodex.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import nl.ixvodex.util.Listener;

public class KeyReleasedAdapter extends KeyAdapter {

    private final Listener<KeyEvent> listener;

    public KeyReleasedAdapter(final Listener<KeyEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        listener.performed(e);
    }

}
