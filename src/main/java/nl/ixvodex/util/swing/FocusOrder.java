/*
 * A focus traversal policy driven by a fixed array of components. Moving forward or back walks the
 * array in a cycle from the current component and skips anything not focusable, while the first,
 * default and last lookups scan from one end. The array must hold at least one component, because
 * several methods read its first or last entry before scanning.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

public class FocusOrder extends FocusTraversalPolicy {

    //Order in which components receive focus.
    private final Component[] order;

    public FocusOrder(Component[] components) {
        // Cloned, so later changes to the caller's array do not alter the order.
        order = components.clone();
    }

    public Component getComponentAfter(Container container, Component component) {
        // A component missing from the array leaves the index at 0, so the search starts after the
        // first entry. Example: with order a, b, c where a is not focusable, moving on from c
        // wraps the index to 0, skips a and returns b.
        int index = 0;
        Component result = component;
        for (int i = 0; i < order.length; i++)
            if (order[i] == component) {
                index = i;
                i = order.length;
            }

        for (int i = 0; i < order.length; i++) {
             if (index == order.length - 1) index = 0;
             else index++;
             if (order[index].isFocusable()) {
                 result = order[index];
                 i = order.length;
             }
        }
        // If nothing in the array is focusable, the given component itself is returned.
        return result;
    }

    public Component getComponentBefore(Container container, Component component) {
        int index = 0;
        Component result = component;
        for (int i = 0; i < order.length; i++)
            if (order[i] == component) {
                index = i;
                i = order.length;
            }
        for (int i = 0; i < order.length; i++) {
             if (index == 0) index = order.length - 1;
             else index--;
             if (order[index].isFocusable()) {
                 result = order[index];
                 i = order.length;
             }
        }
        return result;
    }

    public Component getDefaultComponent(Container container) {
        // Falls back to the first entry when none is focusable; getFirstComponent works the same
        // way.
        Component result = order[0];
        for (int i = 0; i < order.length; i++)
            if (order[i].isFocusable()) {
                result = order[i];
                i = order.length;
            }
        return result;
    }

    public Component getFirstComponent(Container container) {
        Component result = order[0];
        for (int i = 0; i < order.length; i++)
            if (order[i].isFocusable()) {
                result = order[i];
                i = order.length;
            }
        return result;
    }

    public Component getLastComponent(Container container) {
        Component result = order[order.length - 1];
        // Scans from the end and falls back to the last entry when none is focusable.
        for (int i = order.length - 1; i >= 0; i--)
            if (order[i].isFocusable()) {
                result = order[i];
                i = -1;
            }
        return result;
    }
}
