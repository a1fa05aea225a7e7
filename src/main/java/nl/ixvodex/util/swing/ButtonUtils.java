/*
 * Null-tolerant helpers for filtering, querying and changing Swing buttons and components. The
 * setters do nothing when the state already matches, and they tie selection to visibility: hiding
 * a button deselects it, and a hidden button cannot be switched on here.
 */
package nl.ixvodex.util.swing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Simple JButton utility functions.
 */
public final class ButtonUtils {
    private ButtonUtils() {
    }

    /**
     * Keeps the input order. A button is returned when its selected flag equals the argument or
     * when it is hidden, so invisible buttons appear in both the selected and the deselected
     * result.
     */
    public static AbstractButton[] getButtons(AbstractButton[] buttons, boolean selected) {
        final List<AbstractButton> res = new ArrayList<>();
        for (final AbstractButton button : buttons)
            if (!button.isVisible() || button.isSelected() == selected) res.add(button);
        return res.toArray(new AbstractButton[res.size()]);
    }

    /**
     * Matching uses a HashSet of the names, so duplicate names do no harm and the result follows
     * the order of buttons, not of names. A button with a null name matches only if names holds
     * null.
     */
    public static AbstractButton[] getButtons(AbstractButton[] buttons, String[] names) {
        final List<AbstractButton> res = new ArrayList<>(names.length);
        final Set<String> set = new HashSet<>(Arrays.asList(names));
        for (final AbstractButton button : buttons)
            if (set.contains(button.getName())) res.add(button);
        return res.toArray(new AbstractButton[res.size()]);
    }

    /**
     * The result has one entry per component, in the same order, and holds null for unnamed
     * components.
     */
    public static String[] getNames(JComponent[] components) {
        final List<String> res = new ArrayList<>();
        for (final JComponent component : components)
            res.add(component.getName());
        return res.toArray(new String[res.size()]);
    }

    public static void setSelected(AbstractButton[] buttons, boolean selected) {
        for (final AbstractButton button : buttons) setSelected(button, selected);
    }

    public static void toggle(AbstractButton button) {
        if (button == null) return;
        button.setSelected(!button.isSelected());
    }

    public static void setSelected(AbstractButton button, boolean selected) {
        if (button == null) return;
        if (button.isSelected() == selected) return; // already correct state
        // Deselecting always goes through, but selecting is applied only to a visible button.
        if (button.isVisible() || !selected) button.setSelected(selected);
    }

    public static void setEnabled(JComponent component, boolean enabled) {
        if (component == null) return;
        if (component.isEnabled() == enabled) return; // already correct state
        // Same rule as for selection: enabling needs a visible component, but disabling does not.
        if (component.isVisible() || !enabled) component.setEnabled(enabled);
    }

    public static void setVisible(AbstractButton button, boolean visible) {
        if (button == null) return;
        if (button.isVisible() == visible) return; // nothing to do
        // Clearing the selection before hiding keeps a hidden button from staying selected.
        if (!visible && button.isSelected()) button.setSelected(false);
        button.setVisible(visible);
    }

    public static void setToolTipText(JComponent component, String text) {
        if (component == null) return;
        component.setToolTipText(text);
    }

    public static boolean isSelected(AbstractButton button) {
        if (button == null) return false;
        return button.isSelected();
    }

    public static boolean isEnabled(JComponent component) {
        if (component == null) return false;
        return component.isEnabled();
    }

    public static boolean isVisible(AbstractButton button) {
        if (button == null) return false;
        return button.isVisible();
    }
}
