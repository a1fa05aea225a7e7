package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public final class MenuUtils {

    private MenuUtils() {
        // util
    }

    /**
     * Updates the visibility of all separators below the given <code>menu</code> component. A separator is set
     * visible only if the previous visible component is not a separator, and a separator that ends up as the last
     * visible component is hidden. This way, no two separators are displayed next to each other nor any separators
     * above or below all menu items.
     *
     * @param menu
     *            the (parent) menu component whose separator's visibility is to be updated
     */
    public static void updateVisibilityOfSeparators(final JComponent menu) {
        // A null here means no visible component has been seen yet, so leading separators are
        // hidden.
        Component previousVisibleComponent = null;
        final int n = menu.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component component = menu.getComponent(i);
            if (component instanceof JSeparator)
                // visible only if preceded by a visible component that is not a separator
                component.setVisible(previousVisibleComponent != null && !(previousVisibleComponent instanceof JSeparator));
            if (component.isVisible())
                // keep track of the last visible component
                previousVisibleComponent = component;
        }
        // also hide the last separator if it is visible
        if (previousVisibleComponent instanceof JSeparator)
            previousVisibleComponent.setVisible(false);
    }

    /**
     * Makes the menu item's accelerator also work on invoker. This applies only when an
     * accelerator is set, invoker is a JComponent, and the item has exactly one action listener;
     * otherwise nothing is done.
     */
    public static void registerKeyboardAction(final Component invoker, final JMenuItem menuItem, final boolean global) {
        if (menuItem.getAccelerator() == null)
            return;
        if (invoker == null)
            return;

        // get the menu item's single action listener
        final ActionListener[] actionListeners = menuItem.getActionListeners();
        if (actionListeners == null || actionListeners.length != 1)
            return;
        final ActionListener actionListener = actionListeners[0];
        if (!(invoker instanceof JComponent))
            return;

        // register keyboard action
        KeyboardUtils.registerKeyboardAction((JComponent) invoker, menuItem.getAccelerator(), actionListener, menuItem,
                global);
    }
}
