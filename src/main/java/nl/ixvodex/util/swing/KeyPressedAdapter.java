/*
 * Adapts a single-method Listener to key events: each key-press event is forwarded to it, and
 * key-released and key-typed events are ignored.
 */
package nl.ixvodex.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import nl.ixvodex.util.Listener;

public class KeyPressedAdapter extends KeyAdapter {

    private final Listener<KeyEvent> listener;

    public KeyPressedAdapter(final Listener<KeyEvent> listener) {
        this.listener = listener;
    }

    @Override
    public void keyPressed(final KeyEvent e) {
        listener.performed(e);
    }

}
