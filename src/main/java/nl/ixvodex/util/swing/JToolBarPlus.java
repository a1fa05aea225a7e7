/*
 * Builds tool bars whose buttons come from icon names, text or tool tips at a fixed, scalable
 * size, and binds optional key strokes in the input and action maps of a separately supplied root
 * component. The plain button and toggle methods all go through initialize, which sets tool tip,
 * icon or text, listener and size. They then go through the overridden add(Component), which
 * attaches show and hide listeners so every separator is re-evaluated whenever a component's
 * visibility changes. Toggle buttons can be grouped by string id into button groups created on
 * first use, and the selection of storable toggle buttons and drop-down check box items can be
 * read and restored by component name. The static scale is read when a tool bar is constructed,
 * and the icon resource and root component are read when buttons are added, so all three must be
 * set beforehand.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.swing.dropdownbutton.DropDownButtonModel;

import org.apache.log4j.Logger;

/**
 * A {@link javax.swing.JToolBar} with helpers for adding buttons.
 */
public class JToolBarPlus extends JToolBar
    {
    private static final Logger log = Logger.getLogger( JToolBarPlus.class );
    /**
     * Shared by every instance and read only by the field initializers below, so a change affects
     * tool bars constructed afterwards, not existing ones.
     */
    private static int scalePercentage = 100;

    public static void setScalePercentage(int scalePercentage)
        {
        JToolBarPlus.scalePercentage = scalePercentage;
        }


    /**
     * Both stay null until setIconResource is called and are passed to IconUtils.getIcon at each
     * icon lookup, so set them before adding icon buttons.
     */
    private Class<?> iconResourceClass = null;
    private String iconDir = null;
    /**
     * Supplies the input and action maps for key bindings; while it is null registerKeyboardAction
     * does nothing, though initialize still appends the key text to tool tips.
     */
    private JComponent rootPane = null;

    public void setIconResource(Class<?> iconResourceClass, String dir)
        {
        this.iconResourceClass = iconResourceClass;
        this.iconDir = dir;
        }

    /**
     * Fully transparent placeholder (alpha 0), used as both normal and disabled icon for buttons
     * that show their tool tip as text.
     */
    private final Icon dummyIcon = new BlankIcon( new Color(0, true), 16 );
    /**
     * Taken once from the tool bar's font in the constructor; later font changes do not reach the
     * width computed in getButtonDimension.
     */
    private final FontMetrics metrics;
    /**
     * Integer arithmetic truncates: at 150 percent, 25 * 150 / 100 gives a 37 by 37 button, and
     * the drop-down arrow below becomes 15 by 37.
     */
    private final Dimension buttonDimension = new Dimension( 25 * scalePercentage / 100, 25 * scalePercentage / 100 );
    private final Dimension dropDownArrowDimension = new Dimension( 10 * scalePercentage / 100, 25 * scalePercentage / 100 );
    /**
     * Buttons skipped by getSelectionStorableButtons; matched with contains, so by equals, which
     * for components is identity.
     */
    private final ArrayList<AbstractButton> excludeFromToggleStateStorageButtons = new ArrayList<AbstractButton>();

    public JToolBarPlus()
        {
        final Font font = getFont();
        metrics = getFontMetrics( font );
        }

    /**
     * Adds a button to the tool bar. If an {@link ActionListener} is specified,
     * it receives {@link ActionEvent}s when the button is pressed.
     */
    public JButton add(String text, String toolTip, ActionListener listener, String actionCommand)
        {
        // With no icon name, a null text would send initialize down the tool-tip-as-text branch.
        if ( text == null )
            throw new IllegalArgumentException( "text == null" );
        final JButton res = new JButton();
        res.setActionCommand(actionCommand);
        add( (String) null, text, toolTip, null, listener, res );
        return res;
        }

    /**
     * Adds a button to the tool bar. If an {@link ActionListener} is specified,
     * it receives {@link ActionEvent}s when the button is pressed.
     */
    public JButton add(String text, ActionListener listener, String actionCommand)
        {
        if ( text == null )
            throw new IllegalArgumentException( "text == null" );
        final JButton res = new JButton();
        res.setActionCommand(actionCommand);
        add( (String) null, text, null, null, listener, res );
        return res;
        }

    /**
     * Adds a button to the tool bar. If an {@link ActionListener} is specified,
     * it receives {@link ActionEvent}s when the button is pressed.
     */
    public JButton add(String iconName, String toolTip, ActionListener listener)
        {
        // Plain icon button with no key stroke.
        return add( iconName, toolTip, null, listener );
        }

    /**
     * Delegates to the six-argument toggle variant with no key stroke.
     */
    public JToggleButton add(String iconName, String toolTip, ActionListener listener, boolean checked, String name)
        {
        return add(iconName, toolTip, null, listener, checked, name);
        }

    /**
     * Adds a button to the tool bar. If an {@link ActionListener} is specified,
     * it receives {@link ActionEvent}s when the button is pressed.
     */
    public JButton add(String iconName, String toolTip, String keyStroke, ActionListener listener)
        {
        JButton res = new JButton();
        add( iconName, null, toolTip, keyStroke, listener, res );
        return res;
        }

    /**
     * Swing shows selectedIcon while the button is selected and the unselected icon otherwise.
     */
    public JToggleButton add(String selectedIcon, String unSelectedIcon, String toolTip, String keyStroke, ActionListener listener, boolean pressed, String name)
        {
        JToggleButton res = new JToggleButton();
        res.setSelected(pressed);
        res.setName(name);
        add( unSelectedIcon, null, toolTip, keyStroke, listener, res );
        // Set after initialize because initialize assigns only the normal icon, which gets the
        // unselected name.
        res.setSelectedIcon(IconUtils.getIcon( iconResourceClass, iconDir, selectedIcon) );
        return res;
        }

    /**
     * Adds a toggle button to the tool bar. If an {@link ActionListener} is specified,
     * it receives {@link ActionEvent}s when the button is pressed.
     */
    public JToggleButton add(String iconName, String toolTip, String keyStroke, ActionListener listener, boolean pressed, String name)
        {
        JToggleButton res = new JToggleButton();
        res.setSelected(pressed);
        res.setName(name);
        add(iconName, null, toolTip, keyStroke, listener, res );
        return res;
        }

    /**
     * Adds a toggle button to the tool bar. If an {@link ActionListener} is specified,
     * it receives {@link ActionEvent}s when the button is pressed.
     */
    public JToggleButton add(String name, String toolTip, String keyStroke, ActionListener listener, boolean pressed)
        {
        JToggleButton res = new JToggleButton();
        res.setSelected(pressed);
        res.setName( name );
        // The name is used both as the visible text and as the component name that
        // getSelectedButtonNames reports.
        add( (String)null, name, toolTip, keyStroke, listener, res );
        return res;
        }


    public JToggleButton addToGroup(String groupId, String name, String toolTip, String keyStroke, ActionListener listener, boolean pressed)
        {
        if ( groupId == null )
            throw new IllegalArgumentException( "groupId == null" );
        // Ids are checked for blankness but stored untrimmed, so "a" and " a" form two separate
        // groups.
        if ( groupId.trim().isEmpty() )
            throw new IllegalArgumentException( "groupId is empty string" );

        JToggleButton res = new JToggleButton();
        res.setSelected(pressed);
        res.setName( name );
        add( (String)null, name, toolTip, keyStroke, listener, res );
        // The button is grouped only after initialize and add, with its initial selection already
        // set.
        addToGroup( groupId, res );
        return res;
        }

    public JToggleButton addToGroup(String groupId, String iconName, String toolTip, String keyStroke, ActionListener listener, boolean pressed, String name)
        {
        if ( groupId == null )
            throw new IllegalArgumentException( "groupId == null" );
        if ( groupId.trim().isEmpty() )
            throw new IllegalArgumentException( "groupId is empty string" );

        JToggleButton res = new JToggleButton();
        res.setSelected(pressed);
        res.setName(name);
        add( iconName, null, toolTip, keyStroke, listener, res );
        addToGroup( groupId, res );
        return res;
        }

    public JToggleButton addToGroup(String groupId, Icon icon, String toolTip, String keyStroke, ActionListener listener, boolean pressed, String name)
        {
        if ( groupId == null )
            throw new IllegalArgumentException( "groupId == null" );
        if ( groupId.trim().isEmpty() )
            throw new IllegalArgumentException( "groupId is empty string" );

        JToggleButton res = new JToggleButton();
        res.setSelected(pressed);
        res.setName(name);
        // Setting the icon before initialize matters: with icon name and text both null,
        // initialize sees an existing icon and keeps the default square size instead of showing
        // the tool tip as text.
        res.setIcon(icon);
        add((String)null, null, toolTip, keyStroke, listener, res);
        addToGroup( groupId, res );
        return res;
        }

    /**
     * One group per id, created on first use; every group stored here is a ButtonGroupPlus, which
     * setVisible(String, boolean) relies on when it casts.
     */
    private final Map<String, ButtonGroup> buttonGroups = new HashMap<String, ButtonGroup>();
    private void addToGroup(String groupId, AbstractButton button)
        {
        if ( buttonGroups.containsKey( groupId ) )
            {
            buttonGroups.get( groupId ).add( button );
            }
        else
            {
            final ButtonGroup group = new ButtonGroupPlus();
            group.add( button );
            buttonGroups.put( groupId, group );
            }
        }

    /**
     * Lets callers pass their own AbstractButton subclass; it is configured first and then added
     * through the overridden add(Component), so it also gets the visibility listeners.
     */
    public void add(String iconName, String text, String toolTip, String keyStrokeString, ActionListener listener, AbstractButton button)
        {
        initialize( iconName, text, toolTip, keyStrokeString, listener, button );
        add( button );
        }

    /**
     * Precedence is icon name, then text, then tool tip as text; only the text paths can widen the
     * button. Preferred, minimum and maximum size are all set to the same value, which keeps the
     * tool bar layout from stretching or shrinking it.
     */
    private void initialize(String iconName, String text, String toolTip, String keyStrokeString, ActionListener listener, AbstractButton button)
        {
        String toolTipText = toolTip;
        if ( keyStrokeString != null && !keyStrokeString.isEmpty() )
            {
            // KeyStroke.getKeyStroke(String) returns null for a string it cannot parse; "ctrl Q"
            // parses, "Ctrl+Q" does not.
            final KeyStroke keyStroke = KeyStroke.getKeyStroke( keyStrokeString );
            // Register action and add keystroke to tool tip
            if ( keyStroke != null )
                {
                // Bound on the root component with WHEN_IN_FOCUSED_WINDOW, so the shortcut works
                // anywhere in the focused window, not only when the button has focus.
                registerKeyboardAction(keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW, listener);
                toolTipText += " (" + SwingUtils.getKeyStrokeText( keyStroke ) + ')';
                }
            else
                {
                // keyStroke may be null if its string was invalid.
                log.error( "Invalid keyStroke " + keyStrokeString );
                }
            }
        // With a valid key stroke the tool tip has gained the key text in parentheses; otherwise
        // it is the given tool tip unchanged.
        button.setToolTipText( toolTipText );

        // Local copy starts at the scaled square size; only the text branches replace it.
        Dimension buttonDimension = this.buttonDimension;

        if ( iconName != null )
            {
            button.setIcon( IconUtils.getIcon( iconResourceClass, iconDir, iconName ) );
            }
        else if ( text != null )
            {
            button.setText( text );
            // Insets come from the button itself, so its border affects the width.
            buttonDimension = getButtonDimension( text, button.getInsets() );
            }
        else //NOSONAR
            {
            // No icon and no text: the tool tip is used as the button text.
            if (button.getIcon() == null)
                {
                // Reached only when the button has no icon yet; the addToGroup overload taking an
                // Icon skips this branch and keeps its icon.
                button.setIcon( dummyIcon );
                button.setDisabledIcon( dummyIcon );
                button.setText( toolTip );
                buttonDimension = getButtonDimension( toolTip, button.getInsets() );
                }
            }

        // Add listener
        if (listener != null)
            button.addActionListener(listener);

        // Apply dimensions
        button.setPreferredSize( buttonDimension );
        button.setMinimumSize( buttonDimension );
        button.setMaximumSize( buttonDimension );
        }

    private Dimension getButtonDimension(String text, Insets insets)
        {
        // Width is the larger of the scaled base width and the text width plus left and right
        // insets, and height stays the base height. Example: base 25, text 40 pixels wide and
        // insets 2 and 2 give 44 by 25, while text 10 pixels wide gives 25 by 25.
        double width = buttonDimension.getWidth();
        if (text != null)
            {
            final double textWidth = (double)metrics.stringWidth( text ) + insets.left + insets.right;
            if ( textWidth > width )
                width = textWidth;
            }
        // The cast truncates any fractional width.
        return new Dimension( (int) width, (int) buttonDimension.getHeight() );
        }

    public void setIcon(AbstractButton button, String iconName)
        {
        // Null buttons are ignored; the icon is looked up with the icon resource current at call
        // time.
        if ( button == null )
            return;
        button.setIcon( IconUtils.getIcon( iconResourceClass, iconDir, iconName ) );
        }

    /**
     * Returns whether the specified {@link ActionListener} is selected.
     * If no such listener can be found, <code>false</code> is returned.
     */
    @Deprecated
    public boolean isSelected(ActionListener listener)
        {
        final AbstractButton button = get( listener );
        if ( button == null )
            return false;
        return button.isSelected();
        }

    /**
     * Sets the selection of the <code>ActionListener</code>, an invalid
     * <code>listener</code> will be ignored.
     */
    @Deprecated
    public void setSelected(ActionListener listener, boolean selected)
        {
        final AbstractButton button = get( listener );
        if ( button == null )
            return;
        ButtonUtils.setSelected( button, selected );
        }

    /**
     * Returns whether the <code>ActionListener</code> is enabled.
     */
    @Deprecated
    public boolean isEnabled(ActionListener listener)
        {
        return get( listener ).isEnabled();
        }

    /**
     * Enables or disables the <code>ActionListener</code>, an invalid
     * <code>listener</code> will be ignored.
     */
    @Deprecated
    public void setEnabled(ActionListener listener, boolean enabled)
        {
        final AbstractButton button = get( listener );
        if ( button == null )
            return;
        button.setEnabled( enabled );
        }

    /**
     * Returns whether the <code>ActionListener</code> is visible.
     */
    @Deprecated
    public boolean isVisible(ActionListener listener)
        {
        final AbstractButton button = get( listener );
        if ( button == null )
            return false;
        return button.isVisible();
        }

    /**
     * Sets tha tool tip text of the <code>ActionListener</code>, an invalid
     * <code>listener</code> will be ignored.
     */
    @Deprecated
    public void setToolTipText(ActionListener listener, String text)
        {
        final AbstractButton button = get( listener );
        if ( button == null )
            return;
        button.setToolTipText( text );
        }

    /**
     * Sets the visibility of the <code>ActionListener</code>, an invalid
     * <code>listener</code> will be ignored.
     */
    @Deprecated
    public void setVisible(ActionListener listener, boolean visible)
        {
        final AbstractButton button = get( listener );
        if ( button == null )
            return;
        ButtonUtils.setVisible( button, visible );
        }

    public void setVisible(String buttonGroupId, boolean visible)
        {
        // Null ids throw while unknown ids are ignored; the cast holds because addToGroup only
        // creates ButtonGroupPlus groups.
        if ( buttonGroupId == null )
            throw new IllegalArgumentException( "buttonGroupId == null" );
        if ( !buttonGroups.containsKey( buttonGroupId ) )
            return;
        final ButtonGroupPlus buttonGroupPlus =(ButtonGroupPlus) buttonGroups.get( buttonGroupId );
        buttonGroupPlus.setVisible( visible );
        }

    public void hideAll()
        {
        // Only direct AbstractButton children are hidden, through ButtonUtils; items held inside
        // drop-down models are not visited here.
        final int n = getComponentCount();
        for (int i = 0; i < n; i++)
            {
            final Component component = getComponent( i );
            if ( component instanceof AbstractButton )
                {
                ButtonUtils.setVisible( (AbstractButton) component, false );
                }
            }
        }

    @Override
    public Component add(Component comp)
        {
        // Both adapters re-run the separator pass, so any later show or hide of this component
        // re-evaluates every separator on the bar.
        comp.addComponentListener(new ComponentShownAdapter( e -> updateVisibilitySeparators() ));
        comp.addComponentListener(new ComponentHiddenAdapter( e -> updateVisibilitySeparators() ));
        return super.add(comp);
        }

    /**
     * Keeps separators meaningful as buttons are shown or hidden: a separator is visible only if
     * the previous visible component exists and is not a separator and a visible button follows,
     * so leading, doubled and trailing separators are hidden, and a hidden one shows again when
     * its buttons do.
     */
    private void updateVisibilitySeparators()
        {
        // Holds the last visible component seen. A separator hidden in this pass never becomes
        // previous, so with A, S1, S2 and B all visible, S1 stays shown and S2 is hidden because
        // previous is S1.
        Component previous = null;
        final int n = getComponentCount();
        for (int i = 0; i < n; i++)
            {
            Component component = getComponent( i );
            if (component instanceof Separator)
                {
                component.setVisible( previous != null && !( previous instanceof Separator ) && isVisibleButtonAfter( i ) );
                }
            // Checked after a separator's visibility has just been set, so that decision is what
            // counts for the next component.
            if ( component.isVisible() )
                previous = component;
            }
        }

    /**
     * Looking ahead sets a trailing separator hidden at once; showing it first would post an event
     * that runs this update again, without end.
     */
    private boolean isVisibleButtonAfter(int index)
        {
        // Any visible non-separator counts as a follower, not only buttons.
        for (int i = index + 1, n = getComponentCount(); i < n; i++)
            {
            final Component component = getComponent( i );
            if ( component.isVisible() && !( component instanceof Separator ) )
                return true;
            }
        return false;
        }

    /**
     * Returns the {@link AbstractButton} of the specified {@link ActionListener}. If no such
     * listener can be found, <code>null</code> is returned.
     * Multiple actionListeners per button are not supported, nor is this method able to retrieve them.
     */
    @Deprecated
    public AbstractButton get(ActionListener listener)
        {
        // Scans in component order and returns the first match; a drop-down's menu items are
        // checked before the component's own listeners.
        final int n = getComponentCount();
        for (int i = 0; i < n; i++)
            {
            final Component component = getComponent( i );
            // If arrow button: check
            if ( component instanceof JDropDownButton )
                {
                final JDropDownButton dropDownArrowButton = (JDropDownButton) component;
                final AbstractButton abstractButton = dropDownArrowButton.getDropDownButtonModel().getMenuItem( listener );
                if ( abstractButton != null )
                    return abstractButton;
                }
            if ( component instanceof JDropDownToggleButton )
                {
                final JDropDownToggleButton dropDownArrowButton = (JDropDownToggleButton) component;
                final AbstractButton abstractButton = dropDownArrowButton.getDropDownButtonModel().getMenuItem( listener );
                if ( abstractButton != null )
                    return abstractButton;
                }

            // If half-decent button, check first action listener (short-cuts from registerKeyboardAction are
            // added to the root pane)
            if ( component instanceof AbstractButton )
                {
                final AbstractButton button = (AbstractButton) component;
                // Matching is by identity on the first registered listener only, so a button whose
                // listener was added second is not found.
                final EventListener[] listeners = button.getListeners( ActionListener.class );
                if ( listeners.length != 0 && listeners[0] == listener )
                    return button;
                }
            }
        return null;
        }

    public void registerKeyboardAction(KeyStroke keyStroke, int condition, final ActionListener actionListener)
        {
        // Without a root component key strokes are silently dropped, so setRootPane must come
        // before any add call with a key stroke.
        if ( rootPane == null )
            return;

        // Clears any existing binding of this key stroke, in all three input maps, from the root
        // and all its JComponent descendants, so the binding below is the only one.
        removeKeyStroke( rootPane, keyStroke );

        // Register action on input map
        rootPane.getInputMap( condition ).put( keyStroke, actionListener );

        // Create action that executes actionListener
        // The actionListener itself is used as the key.
        Action action = new AbstractAction()
            {
            // Mimics a click: a toggle button is flipped before its listener runs, so the listener
            // sees the new state; if no button is found the listener still runs.
            public void actionPerformed(ActionEvent e)
                {
                // If we can identify button, select button if it is a toggle button.
                final AbstractButton button = get( actionListener );
                // A disabled or hidden button keeps its selection, as its listener is not called.
                if (button != null && !button.isEnabled())
                    return;
                if (button != null && !button.isVisible())
                    return;
                if ( button != null && button instanceof JToggleButton )
                    button.setSelected( !button.isSelected() );
                actionListener.actionPerformed(e);
                }
            };
        // The listener object is the key joining the input map entry to this action, so
        // registering one listener for two key strokes leaves a single shared action.
        rootPane.getActionMap().put(actionListener, action);
        }

    /**
     * Recurses over JComponent children only; plain AWT components are skipped. The first binding
     * found, checking the focused-window, focused and ancestor maps in that order, is kept only
     * for the debug message.
     */
    private static void removeKeyStroke(JComponent component, KeyStroke keyStroke)
        {
        // Remove keyStroke
        Object dupeKeyStroke = null;
        dupeKeyStroke = (keyStroke == null) ? dupeKeyStroke: component.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW          ).get( keyStroke );
        component.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW          ).remove( keyStroke );
        dupeKeyStroke = (dupeKeyStroke == null && keyStroke != null) ? component.getInputMap( JComponent.WHEN_FOCUSED                   ).get( keyStroke ): dupeKeyStroke;
        component.getInputMap( JComponent.WHEN_FOCUSED                   ).remove( keyStroke );
        dupeKeyStroke = (dupeKeyStroke == null && keyStroke != null) ? component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT       ).get( keyStroke ): dupeKeyStroke;
        component.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT       ).remove( keyStroke );

        if (dupeKeyStroke != null && log.isDebugEnabled())
            log.debug( "duplicate key binding found in " + component + " for: " + keyStroke );

        // Do the same for all JComponents in component
        final int n = component.getComponentCount();
        for (int i = 0; i < n; i++)
            {
            final Component comp = component.getComponent( i );
            if ( comp instanceof JComponent )
                {
                final JComponent child = (JComponent) comp;
                removeKeyStroke( child, keyStroke );
                }
            }
        }

    /**
     * Existing buttons are not re-registered when this changes; only later key stroke
     * registrations use the new component.
     */
    public void setRootPane(JComponent rootPane)
        {
        this.rootPane = rootPane;
        }

    public JDropDownToggleButton addToggleDropDownToggleButton(String iconName, String toolTipText, String keyStrokeText, ActionListener listener, boolean pressed, String name)
        {

        // Parsed once for both the tool tip and the binding; a null keyStrokeText leaves the tool
        // tip unchanged.
        final KeyStroke keyStroke = KeyStroke.getKeyStroke( keyStrokeText );
        if ( keyStrokeText != null )
            toolTipText += " (" + SwingUtils.getKeyStrokeText( keyStroke ) + ')';
        final JDropDownToggleButton toggleDropDownArrowButton = new JDropDownToggleButton( IconUtils.getIcon( iconResourceClass, iconDir, iconName ), dropDownArrowDimension, buttonDimension, listener, toolTipText, this, pressed );
        toggleDropDownArrowButton.setName( name );

        // Hands the same icon source on to the drop-down model.
        toggleDropDownArrowButton.getDropDownButtonModel().setIconResource(iconResourceClass, iconDir);
        add( toggleDropDownArrowButton );
        // The shortcut fires through the model first and flips the toggle selection afterwards.
        final ActionListener wrapper = e -> {
            toggleDropDownArrowButton.getDropDownButtonModel().fireActionEvent( e, listener );
            toggleDropDownArrowButton.setSelected( !toggleDropDownArrowButton.isSelected() );
        };
        registerKeyboardAction( keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW, wrapper );
        return toggleDropDownArrowButton;
        }

    public JDropDownButton addRadioButtonDropDownButton(String iconName, String toolTipText, String keyStrokeText, ActionListener listener, String groupId, String name)
        {
        final KeyStroke keyStroke = KeyStroke.getKeyStroke( keyStrokeText );
        if ( keyStrokeText != null )
            toolTipText += " (" + SwingUtils.getKeyStrokeText( keyStroke ) + ')';
        final JDropDownButton dropDownArrowButton = new JDropDownButton( IconUtils.getIcon( iconResourceClass, iconDir, iconName ), dropDownArrowDimension, buttonDimension, listener, toolTipText, this,true );

        dropDownArrowButton.getDropDownButtonModel().setIconResource(iconResourceClass, iconDir);
        add( dropDownArrowButton );
        final ActionListener wrapper = e -> {
            dropDownArrowButton.getDropDownButtonModel().fireActionEvent( e, listener );
        };
        // Here the key stroke text goes to the model's radio menu item, together with the group
        // id, instead of to registerKeyboardAction.
        dropDownArrowButton.getDropDownButtonModel().addRadioButtonMenuItem( iconName, toolTipText, keyStrokeText, listener, true, groupId, name );
        return dropDownArrowButton ;
        }

    /**
     * Add dropdown button to self.
     */
    public JDropDownButton addDropDownButton(String iconName, String toolTipText, String keyStrokeText, ActionListener listener)
        {
        // As in the toggle variant, a null keyStrokeText leaves the tool tip unchanged.
        KeyStroke keyStroke = KeyStroke.getKeyStroke( keyStrokeText );
        if ( keyStrokeText != null )
            toolTipText += " (" + SwingUtils.getKeyStrokeText( keyStroke ) + ')';
        final JDropDownButton dropDownArrowButton = new JDropDownButton( IconUtils.getIcon( iconResourceClass, iconDir, iconName ), dropDownArrowDimension, buttonDimension, listener, toolTipText, this,false );

        dropDownArrowButton.getDropDownButtonModel().setIconResource(iconResourceClass, iconDir);
        add( dropDownArrowButton );
        final ActionListener wrapper = e -> {
            dropDownArrowButton.getDropDownButtonModel().fireActionEvent( e, listener );
        };
        registerKeyboardAction( keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW, wrapper );
        return dropDownArrowButton;
        }

    /**
     * Collects top-level toggle buttons and the check box items in each drop-down toggle button's
     * model, minus excluded ones, in component order; this is the set whose selection is saved and
     * restored by name.
     */
    private AbstractButton[] getSelectionStorableButtons()
        {
        final ArrayList<AbstractButton> res = new ArrayList<AbstractButton>();
        final int n = getComponentCount();
        for (int i = 0; i < n; i++)
            {
            final Component component = getComponent( i );
            if (component instanceof JToggleButton && !excludeFromToggleStateStorageButtons.contains( component ))
                res.add( (AbstractButton) component );
            if (component instanceof JDropDownToggleButton)
                {
                DropDownButtonModel model = ((JDropDownToggleButton)component).getDropDownButtonModel();
                int m = model.getComponentCount();
                for (int j = 0; j < m; j++)
                    {
                    Component comp = model.getComponent( j );
                    if (comp instanceof JCheckBoxMenuItem && !excludeFromToggleStateStorageButtons.contains( comp ))
                        res.add( (AbstractButton) comp );
                    }
                }
            }
        return res.toArray( new AbstractButton[res.size()] );
        }

    public String[] getSelectedButtonNames()
        {
        // Pairs with selectButtons and deselectButtons: names read from these two lists can be fed
        // back later to restore the same state.
        return ButtonUtils.getNames( ButtonUtils.getButtons( getSelectionStorableButtons(), true ) );
        }

    public String[] getDeselectedButtonNames()
        {
        return ButtonUtils.getNames( ButtonUtils.getButtons( getSelectionStorableButtons(), false ) );
        }

    public void selectButtons(String[] buttonNames)
        {
        // The lookup runs over storable buttons only, so an excluded button is never changed even
        // if its name is listed.
        ButtonUtils.setSelected( ButtonUtils.getButtons( getSelectionStorableButtons(), buttonNames ), true );
        }

    public void deselectButtons(String[] buttonNames)
        {
        ButtonUtils.setSelected( ButtonUtils.getButtons( getSelectionStorableButtons(), buttonNames ), false );
        }

    public void excludeFromToggleStatusStorage(AbstractButton button)
        {
        // Null is ignored; exclusions must be registered before names are read or restored, and
        // adding a button twice is harmless because only contains is used.
        if (button != null)
            excludeFromToggleStateStorageButtons.add( button );
        }
    }
