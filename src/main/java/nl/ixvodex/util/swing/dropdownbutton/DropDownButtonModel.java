/*
 * Holds the state behind a split tool-bar button: a main action plus a popup menu of items that
 * can be plain, checkable or grouped radio items. Each add method puts an item in the popup, wraps
 * the caller's listener so fireActionEvent updates selection before notifying, and registers the
 * same shortcut on the tool bar for the whole focused window. A map keyed by the caller's listener
 * and by its wrappers finds an item's properties. The mouse listener decides per press whether to
 * run the main action or open the popup, using buttonDimension.width as the split point.
 */
package nl.ixvodex.util.swing.dropdownbutton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import nl.ixvodex.util.LeftAndRightIcons;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.swing.JPopupMenuPlus;
import nl.ixvodex.util.swing.JToolBarPlus;

public class DropDownButtonModel
{
    private boolean hideDropDownOptions = false;
    private final JPopupMenuPlus popupMenu = new JPopupMenuPlus();

    /**
     * Several keys can map to one item: the caller's listener, its menu wrapper and, for checkable
     * items, a keyboard wrapper.
     */
    private final Map<ActionListener, DropDownMenuItemProperties> menuItemProperties = new HashMap<>();
    private JToolBarPlus toolBar = null;

    private Dimension arrowDimension = null;
    private Dimension buttonDimension = null;
    private final AbstractButton abstractButton;
    private final ActionListener actionListener;
    /**
     * Holds only the wrapper made by the most recent add call.
     */
    private ActionListener wrapper;

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean showIconSelectedItem = false;

    public void setHideDropDownOptions(boolean hideDropDownOptions)
    {
        this.hideDropDownOptions = hideDropDownOptions;
    }

    public Icon getDisabledIcon()
    {
        // Expects the button's icon to be a LeftAndRightIcons whose left part is an ImageIcon; the
        // grayed left image is paired with a new arrow.
        final LeftAndRightIcons leftAndRightIcons = (LeftAndRightIcons) abstractButton.getIcon();
        final ImageIcon imageIcon = (ImageIcon) leftAndRightIcons.getLeftIcon();
        final Image image = GrayFilter.createDisabledImage(imageIcon.getImage());
        final ImageIcon disableIcon = new ImageIcon(image);
        return new LeftAndRightIcons(disableIcon, new SmallDownArrow(buttonDimension, arrowDimension));
    }

    public ActionListener getActionListener()
    {
        return actionListener;
    }

    @Deprecated
    public ActionListener[] getMenuItemActionListeners()
    {
        // The keys include the wrapper listeners, so one item can appear in the array more than
        // once.
        final Set<ActionListener> listeners = menuItemProperties.keySet();
        return listeners.toArray(new ActionListener[listeners.size()]);
    }

    public void setShowIconSelectedItem(boolean showIconSelectedItem)
    {
        this.showIconSelectedItem = showIconSelectedItem;
    }

    public JPopupMenuPlus getPopupMenu()
    {
        return popupMenu;
    }

    public JMenuItem addRadioButtonMenuItem(String iconName, String toolTipText, String keyStroke, ActionListener listener, boolean selected, String groupId, String name)
    {
        // The menu and the shortcut both call this wrapper, so selection is updated before the
        // caller's listener runs.
        wrapper = e -> fireActionEvent(e, listener);
        final JMenuItem res = popupMenu.add(toolTipText, keyStroke, iconName, selected, wrapper);
        res.setName(name);
        // groupId should be non-empty, since properties treat only an item with a non-empty group
        // id as a radio item.
        final DropDownMenuItemProperties menuItemProperties = new DropDownMenuItemProperties(true, selected, groupId, res);
        this.menuItemProperties.put(listener, menuItemProperties);
        this.menuItemProperties.put(wrapper, menuItemProperties);
        toolBar.registerKeyboardAction(KeyStroke.getKeyStroke(keyStroke), JComponent.WHEN_IN_FOCUSED_WINDOW, wrapper);
        return res;
    }

    public JMenuItem addSelectableMenu(String iconName, String toolTipText, String keyStroke, ActionListener listener, boolean selected, String name)
    {
        wrapper = e -> fireActionEvent(e, listener);
        JMenuItem menuItem = popupMenu.add(toolTipText, keyStroke, iconName, selected, wrapper);
        menuItem.setName(name);

        final DropDownMenuItemProperties menuItemProperties = new DropDownMenuItemProperties(true, selected, "", menuItem);
        this.menuItemProperties.put(listener, menuItemProperties);
        this.menuItemProperties.put(wrapper, menuItemProperties);
        // The shortcut path flips the item's check state itself before notifying, whereas the menu
        // path passes straight to fireActionEvent.
        final ActionListener keyboardWrapper = e -> {
            menuItem.setSelected(!menuItem.isSelected());
            fireActionEvent(e, listener);
        };
        this.menuItemProperties.put(keyboardWrapper, menuItemProperties);
        toolBar.registerKeyboardAction(KeyStroke.getKeyStroke(keyStroke), JComponent.WHEN_IN_FOCUSED_WINDOW, keyboardWrapper);
        return menuItem;
    }

    @Deprecated
    public void setCurrentMenuItem(ActionListener actionListener)
    {
        selectMenuItem(actionListener);
    }

    @Deprecated
    public AbstractButton getMenuItem(ActionListener actionListener)
    {
        // The main button's own listener maps to the button itself; unknown listeners give null.
        if (actionListener == this.actionListener)
        {
            return abstractButton;
        }
        final DropDownMenuItemProperties itemProperties = menuItemProperties.get(actionListener);
        if (itemProperties == null)
        {
            return null;
        }
        return itemProperties.getMenuItem();
    }

    public AbstractButton getMenuItem(AbstractButton button)
    {
        return button;
    }

    public void addSeparator()
    {
        popupMenu.addSeparator();
    }

    public void fireActionEvent(ActionEvent e, ActionListener listener)
    {
        // Looked up by the caller's listener, which each wrapper passes in; non-selectable items
        // and the main listener skip selection and are only notified.
        final DropDownMenuItemProperties menuItemProperties = this.menuItemProperties.get(listener);
        if (menuItemProperties != null && menuItemProperties.isSelectable())
        {
            selectMenuItem(listener);
        }
        listener.actionPerformed(e);
    }

    public JMenuItem addNonSelectableMenu(final String iconName, String toolTipText, String keyStroke, ActionListener listener)
    {
        wrapper = e -> fireActionEvent(e, listener);
        // Only the caller's listener is stored as a key here, not the wrapper.
        JMenuItem menuItem = popupMenu.add(toolTipText, keyStroke, iconName, wrapper);
        final DropDownMenuItemProperties menuItemProperties = new DropDownMenuItemProperties(false, false, "", menuItem);
        this.menuItemProperties.put(listener, menuItemProperties);
        toolBar.registerKeyboardAction(KeyStroke.getKeyStroke(keyStroke), JComponent.WHEN_IN_FOCUSED_WINDOW, wrapper);
        return menuItem;
    }

    @Deprecated
    public void selectMenuItem(ActionListener listener)
    {
        // The listener must be a key stored by one of the add methods; otherwise the lookup gives
        // null and the next call on it throws.
        final DropDownMenuItemProperties menuItemProperties = this.menuItemProperties.get(listener);
        if (menuItemProperties.isRadioButtonMenuItem())
        {
            // Clears every radio item that shares this group id, including this one, before
            // selecting this one, so one item per group ends up selected.
            for (DropDownMenuItemProperties currentMenuItemProperties : this.menuItemProperties.values())
            {
                if ( !currentMenuItemProperties.isRadioButtonMenuItem())
                {
                    continue;
                }
                if ( !TextUtils.equals(menuItemProperties.getGroupId(), currentMenuItemProperties.getGroupId()))
                {
                    continue;
                }
                currentMenuItemProperties.setSelected(false);
            }
            menuItemProperties.setSelected(true);
            if (showIconSelectedItem)
            {
                // With the option on, the button takes the chosen item's icon, with a fresh arrow
                // on the right, and its text as tool tip.
                final JMenuItem menuItem = menuItemProperties.getMenuItem();
                final LeftAndRightIcons leftAndRightIcons = new LeftAndRightIcons(menuItem.getIcon(), new SmallDownArrow(buttonDimension, arrowDimension));
                abstractButton.setIcon(leftAndRightIcons);
                abstractButton.setToolTipText(menuItem.getText());
            }
        }
        else if (menuItemProperties.isSelectable())
        {
            menuItemProperties.setSelected(menuItemProperties.isSelected());
        }
    }

    public void enableMenuItem(ActionListener listener, boolean enable)
    {
        final DropDownMenuItemProperties menuItemProperties = this.menuItemProperties.get(listener);
        if (menuItemProperties == null)
        {
            return;
        }
        menuItemProperties.getMenuItem().setEnabled(enable);
    }

    public void setIconResource(Class iconResourceClass, String dir)
    {
        try
        {
            // Class.forName loads the class again by its name, which also initialises it; a
            // failure is rethrown unchecked.
            popupMenu.setIconResource(iconResourceClass == null ? null : Class.forName(iconResourceClass.getName()), dir);
            popupMenu.setTextPrefixedWithNumber(false);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("Icon class cannot be initialised", e);
        }
    }

    public DropDownButtonModel(JToolBarPlus toolBar, AbstractButton abstractButton, Dimension buttonDimension, Dimension arrowDimension, ActionListener actionListener)
    {
        this.toolBar = toolBar;
        this.abstractButton = abstractButton;
        this.arrowDimension = arrowDimension;
        this.buttonDimension = buttonDimension;
        this.actionListener = actionListener;
    }

    public MouseListener createPopupMenuButtonMouseListener(final Component parent)
    {
        return new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Presses on a disabled button are ignored completely.
                if ( !abstractButton.isEnabled())
                {
                    return;
                }
                // E.g. with a button width of 24, a press at x = 10 runs the main action and one
                // at x = 30 opens the popup. Showing the selected item's icon sends every press to
                // the popup unless drop-down options are hidden, which sends every press to the
                // main action.
                if ((e.getX() < buttonDimension.width && !showIconSelectedItem) || hideDropDownOptions)
                {
                    fireActionEvent(new ActionEvent(this, 0, "command"), actionListener);
                    return;
                }
                abstractButton.setSelected(!abstractButton.isSelected());
                // Opens the popup directly below the parent, at the height of its preferred size.
                popupMenu.show(parent, 0, parent.getPreferredSize().height);
            }
        };
    }

    public Component getComponent(int index) {
        return popupMenu.getComponent(index);
    }

    public int getComponentCount() {
        return popupMenu.getComponentCount();
    }

    public void setDropDownItemsEnabled(boolean enabled)
    {
        // Applies to every popup child, separators included.
        for (int i = 0; i < popupMenu.getComponentCount(); i++)
        {
            final Component component = popupMenu.getComponent(i);
            component.setEnabled(enabled);
        }
    }

    public void setDropDownItemsVisible(boolean visible)
    {
        for (int i = 0; i < popupMenu.getComponentCount(); i++)
        {
            final Component component = popupMenu.getComponent(i);
            component.setVisible(visible);
        }
    }
}
