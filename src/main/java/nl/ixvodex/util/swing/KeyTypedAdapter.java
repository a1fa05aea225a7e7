/*
 * Adapts a single-method Listener to key events: each key-typed event is forwarded to it, and
 * key-pressed and key-released events are ignored.
 */
package nl.ixvodex.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import nl.ixvodex.util.Listener;

public class KeyTypedAdapter extends KeyAdapter {

    private final Listener<KeyEvent> listener;

    public KeyTypedAdapter(final Listener<KeyEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void keyTyped(final KeyEvent e) {
        listener.performed(e);
    }

}
