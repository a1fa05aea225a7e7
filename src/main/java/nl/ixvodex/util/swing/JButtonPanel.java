/*
 * Builds a right-aligned row of dialog buttons and checkboxes, and binds keyboard shortcuts for
 * them on a given root component. Standard Yes, No, OK and Cancel buttons read their text and
 * mnemonic from the UIManager OptionPane keys. Close, Help and Apply use static, settable text and
 * mnemonics that every instance shares. Every add method ends in addAbstractButton, which enforces
 * a minimum size and places the control. Buttons given a keystroke also register their single
 * listener in the root's input and action maps. That same listener later identifies the button
 * again so setEnabled can toggle it.
 */
package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.EventListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import nl.ixvodex.util.WindowUtils;

public class JButtonPanel extends JPanel {

    private final JComponent rootPane;
    private final JPanel panel;

    /**
     * Shared by every instance; set it before building panels, because existing buttons keep the
     * text they were created with.
     */
    private static String closeText = "Close";

    public static String getCloseText() {
        return closeText;
    }

    public static void setCloseText(String closeText) {
        JButtonPanel.closeText = closeText;
    }

    private static char closeMnemonic = 'C';

    public static char getCloseMnemonic() {
        return closeMnemonic;
    }

    public static void setCloseMnemonic(char closeMnemonic) {
        JButtonPanel.closeMnemonic = closeMnemonic;
    }

    private static String helpText = "Help";

    public static String getHelpText() {
        return helpText;
    }

    public static void setHelpText(String helpText) {
        JButtonPanel.helpText = helpText;
    }

    private static char helpMnemonic = 'H';

    public static char getHelpMnemonic() {
        return helpMnemonic;
    }

    public static void setHelpMnemonic(char helpMnemonic) {
        JButtonPanel.helpMnemonic = helpMnemonic;
    }

    private static String applyText = "Apply";

    public static String getApplyText() {
        return applyText;
    }

    public static void setApplyText(String applyText) {
        JButtonPanel.applyText = applyText;
    }

    private static char applyMnemonic = 'A';

    public static char getApplyMnemonic() {
        return applyMnemonic;
    }

    public static void setApplyMnemonic(char applyMnemonic) {
        JButtonPanel.applyMnemonic = applyMnemonic;
    }

    public JButtonPanel(JComponent rootPane) {
        super(new BorderLayout());
        panel = new JPanel(new BorderLayout());
        // Replaces the BorderLayout just given with ButtonAreaLayout: syncAllWidths true gives all
        // buttons the same width, with 6 pixels between them.
        panel.setLayout(new BasicOptionPaneUI.ButtonAreaLayout(true, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // EAST keeps the button row against the right edge.
        add(panel, BorderLayout.EAST);

        // rootPane may be null, in which case no keystrokes are bound. Default-button handling
        // happens only when it is a JRootPane.
        this.rootPane = rootPane;
    }

    public JButton addYesButton(ActionListener actionListener) {
        final JButton res = addJdkButton(actionListener, "OptionPane.yesButton", null);
        // Yes becomes the root pane's default button, so Enter triggers it.
        if (rootPane instanceof JRootPane)
            ((JRootPane) rootPane).setDefaultButton(res);
        return res;
    }

    public JButton addNoButton(ActionListener actionListener) {
        // No is bound to Escape.
        return addJdkButton(actionListener, "OptionPane.noButton", "ESCAPE");
    }

    public JButton addOkButton(ActionListener actionListener) {
        final JButton res = addJdkButton(actionListener, "OptionPane.okButton", null);
        if (rootPane instanceof JRootPane)
            ((JRootPane) rootPane).setDefaultButton(res);
        return res;
    }

    public JButton addCloseButton(final WindowListener windowListener) {
        // Converts the click into a WINDOW_CLOSING event for the window containing rootPane, so
        // windowListener handles both the button and the window's close box.
        final ActionListener actionListener = e -> {
            Window window = WindowUtils.getContainingWindow(rootPane);
            WindowEvent event = new WindowEvent(window, WindowEvent.WINDOW_CLOSING);
            windowListener.windowClosing(event);
        };
        return addCloseButton(actionListener);
    }

    public JButton addCloseButton(ActionListener actionListener) {
        // With a JRootPane, Close is both the default button and the Escape action, so Enter and
        // Escape both close; otherwise it gets no keystroke and is not made default.
        if (rootPane instanceof JRootPane) {
            final JButton res = addButton(actionListener, closeText, closeMnemonic, "ESCAPE");
            ((JRootPane)rootPane).setDefaultButton(res);
            return res;
        } else
            return addButton(actionListener, closeText, closeMnemonic, null);
    }

    public JButton addCancelButton(final WindowListener windowListener) {
        final ActionListener actionListener = e -> {
            // The event source is rootPane's direct parent cast to Window, so rootPane must sit
            // directly inside a window, as a JRootPane does.
            WindowEvent event = new WindowEvent((Window) rootPane.getParent(), WindowEvent.WINDOW_CLOSING);
            windowListener.windowClosing(event);
        };
        return addCancelButton(actionListener);
    }

    public JButton addCancelButton(ActionListener actionListener) {
        return addJdkButton(actionListener, "OptionPane.cancelButton", "ESCAPE");
    }

    public JButton addApplyButton(ActionListener actionListener) {
        return addButton(actionListener, applyText, applyMnemonic);
    }

    public JButton addHelpButton(ActionListener actionListener) {
        // Help is bound to F1.
        return addButton(actionListener, helpText, helpMnemonic, "F1");
    }

    /**
     * For example, the key "OptionPane.okButton" reads "OptionPane.okButtonText" and
     * "OptionPane.okButtonMnemonic".
     */
    private JButton addJdkButton(ActionListener actionListener, String uiManagerKey, String keyStroke) {
        String text = UIManager.getString(uiManagerKey + "Text");
        char mnemonic = getMnemonic(uiManagerKey + "Mnemonic");
        return addButton(actionListener, text, mnemonic, keyStroke);
    }

    public JButton addButton(ActionListener actionListener, String text, char mnemonic, String keyStroke) {
        JButton res = new JButton(text);
        // The value '\0' means no mnemonic.
        if (mnemonic != '\0') res.setMnemonic(mnemonic);
        res.addActionListener(actionListener);
        addAbstractButton(res);
        // Runs after addActionListener, so addKeyStroke finds exactly one listener.
        addKeyStroke(res, keyStroke);
        return res;
    }

    /**
     * Binds keyStroke in the WHEN_IN_FOCUSED_WINDOW map, so it works wherever focus is in the
     * window. The listener object itself is the action-map key, and the action calls the listener
     * directly rather than clicking the button.
     */
    private void addKeyStroke(AbstractButton res, String keyStroke) {
        if (keyStroke == null)
            return;
        if (rootPane == null)
            return;
        ActionListener[] actionListeners = res.getActionListeners();
        // Only a button with exactly one listener gets a shortcut, because the binding targets
        // that single listener.
        if (actionListeners == null || actionListeners.length != 1)
            return;
        final ActionListener actionListener = actionListeners[0];
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyStroke),
                                                                                            actionListener);
        Action action = new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                actionListener.actionPerformed(e);
            }
        };
        rootPane.getActionMap().put(actionListener, action);
    }

    public JCheckBox addCheckBox(ActionListener actionListener, String text, char mnemonic, boolean checked) {
        JCheckBox res = new JCheckBox(text);
        if (mnemonic != '\0') res.setMnemonic(mnemonic);
        res.setSelected(checked);
        res.addActionListener(actionListener);
        addAbstractButton(res);
        return res;
    }

    private void addAbstractButton(AbstractButton res) {
        final Dimension preferredSize = res.getPreferredSize();
        // Enforces a minimum of 90x27 pixels: a 60x22 preferred size becomes 90x27, while 120x30
        // stays as it is.
        res.setPreferredSize(new Dimension(Math.max(preferredSize.width, 90),Math.max(preferredSize.height, 27)));
        panel.add(res);
    }

    public JButton addButton(ActionListener actionListener, String text, char mnemonic) {
        return addButton(actionListener, text, mnemonic, null);
    }

    public JButton addButton(ActionListener actionListener, String text) {
        return addButton(actionListener, text, '\0');
    }

    /**
     * An unknown listener is silently ignored.
     */
    public void setEnabled(ActionListener listener, boolean enabled) {
        final AbstractButton abstractButton = get(listener);
        if (abstractButton == null)
            return;
        abstractButton.setEnabled(enabled);
    }

    private static char getMnemonic(String key) {
        String value = (String) UIManager.get(key);
        if (value == null)
            return '\0';
        try {
            // The UIManager value is a numeric string, and the parsed int is used as the character
            // code. A missing or non-numeric value gives '\0', so no mnemonic is set.
            return (char)Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return '\0';
        }
    }

    /**
     * Checks the menu items of drop-down buttons first, then plain buttons. The first match in
     * panel order wins, and null means nothing matched.
     */
    private AbstractButton get(ActionListener listener) {
        for (int i = 0, n = panel.getComponentCount(); i < n; i++) {
            Component component = panel.getComponent(i);
            if (component instanceof JDropDownButton) {
                final JDropDownButton dropDownArrowButton = (JDropDownButton)component;
                final AbstractButton abstractButton = dropDownArrowButton.getDropDownButtonModel().getMenuItem(listener);
                if (abstractButton != null)
                    return abstractButton;
            }
            if (component instanceof JDropDownToggleButton) {
                final JDropDownToggleButton dropDownArrowButton = (JDropDownToggleButton)component;
                final AbstractButton abstractButton = dropDownArrowButton.getDropDownButtonModel().getMenuItem(listener);
                if (abstractButton != null)
                    return abstractButton;
            }
            if (component instanceof AbstractButton) {
                AbstractButton button = (AbstractButton)component;
                final EventListener[] listeners = button.getListeners(ActionListener.class);
                // Compares by identity against the button's first action listener only.
                if (listeners.length == 0 || listeners[0] != listener)
                    continue;
                return button;
            }
        }
        return null;
    }

}
