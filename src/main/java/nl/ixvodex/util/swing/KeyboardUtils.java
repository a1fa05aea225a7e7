/*
 * Binds a key stroke on a component to an ActionListener through the component's input and action
 * maps. Any earlier binding for that stroke is first removed from the component and from all of
 * its JComponent descendants. The listener is wrapped in an Action that can be blocked by an
 * optional button's state. It is then registered under the focused and ancestor-of-focused
 * conditions, and also under the focused-window condition when global is set.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class KeyboardUtils {

    private KeyboardUtils() {
        // util
    }

    public static void registerKeyboardAction(
            final JComponent component, final String keyStroke, final ActionListener actionListener) {
        // KeyStroke.getKeyStroke(String) returns null when the text cannot be parsed, and that
        // null is passed straight on.
        registerKeyboardAction(component, KeyStroke.getKeyStroke(keyStroke), actionListener);
    }

    public static void registerKeyboardAction(
            final JComponent component, final KeyStroke keyStroke, final ActionListener actionListener) {
        registerKeyboardAction(component, keyStroke, actionListener, null, false);
    }

    /**
     * @param button
     *            optional button to check whether enabled and visible before dispatching event
     */
    public static void registerKeyboardAction(
            final JComponent component, final KeyStroke keyStroke, final ActionListener actionListener,
            final AbstractButton button, final boolean global) {
        // Without this step, a descendant that still binds the same stroke would handle it first
        // while it has focus, and the new binding would never fire.
        unregisterKeyStrokeIncludingChildren(component, keyStroke);

        // create an AbstractAction which filters whether actionListener should be called
        final Action action = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The button is checked each time the key is pressed, not at registration, so
                // hiding or disabling the button later silences the key without registering it
                // again.
                if (button != null && !button.isVisible())
                    return;
                if (button != null && !button.isEnabled())
                    return;

                actionListener.actionPerformed(e);
            }
        };

        // register action
        registerKeyboardAction(keyStroke, actionListener, component, action,
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // register action
        registerKeyboardAction(keyStroke, actionListener, component, action, JComponent.WHEN_FOCUSED);

        // WHEN_IN_FOCUSED_WINDOW makes the stroke fire whenever any component in the same window
        // has focus, not only this component or its descendants.
        if (global) {
            // register action
            registerKeyboardAction(keyStroke, actionListener, component, action, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
    }

    private static void registerKeyboardAction(
            final KeyStroke keyStroke, final ActionListener actionListener,
            final JComponent component, final Action action, final int condition) {
        // The ActionListener object itself is the key that links the input map to the action map.
        // Registering the same listener again under another condition reuses that key and replaces
        // its action.
        component.getInputMap(condition).put(keyStroke, actionListener);
        component.getActionMap().put(actionListener, action);
    }

    public static void unregisterKeyStrokeIncludingChildren(final JComponent component, final KeyStroke keyStroke) {
        // JComponent.unregisterKeyboardAction clears the stroke from all three input maps of the
        // component before its children are visited.
        component.unregisterKeyboardAction(keyStroke);
        final int n = component.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component comp = component.getComponent(i);
            if (comp instanceof JComponent) {
                JComponent child = (JComponent) comp;
                unregisterKeyStrokeIncludingChildren(child, keyStroke);
            }
        }
    }
}
