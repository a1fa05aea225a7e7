/*
 * A modal dialog offers a list of options with an action button and a cancel button, and the
 * static showListDialog methods build, size, place and show it. setVisible(true) blocks until the
 * dialog is hidden, and the caller then reads the selection that is left in the list. Confirming
 * with nothing selected shows an error and keeps the dialog open. Cancelling clears the selection,
 * so the caller gets null or an empty array.
 */
package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import nl.ixvodex.util.WindowUtils;

public final class ListDialog<T> extends JDialog {

    /**
     * The list stays readable after dispose, and the static methods take their result from its
     * selection.
     */
    private final JList<T> options;

    private ListDialog(final Frame frame, final String title, final String labelText, final String cancel,
            final String action, final T[] data, final T initialValue,
            final int selectionMode) {
        // The third argument true makes the dialog modal, which is what lets showListDialog read
        // the result right after setVisible returns.
        super(frame, title, true);

        final JButton cancelButton = new JButton(cancel);

        cancelButton.addActionListener(e -> cancel());

        // WindowClosingAdapter is given a callback that runs cancel, so that path also clears the
        // selection.
        addWindowListener(new WindowClosingAdapter(e -> cancel()));

        final JButton logonButton = new JButton(action);
        logonButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                T t = options.getSelectedValue();

                // An empty selection is rejected and the dialog stays open, so a confirmed dialog
                // always leaves at least one selected value.
                if (t == null) {
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(ListDialog.this),
                            "Please select one of the options", "Error", JOptionPane.ERROR_MESSAGE);

                    return;
                }

                setVisible(false);
                dispose();
            }
        });
        // As the default button, the action button is also triggered by Enter.
        getRootPane().setDefaultButton(logonButton);

        options = new JList<T>(data);
        options.setSelectionMode(selectionMode);

        options.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) { // Double-click detected
                    // A double-click goes through doClick, so it takes the same empty-selection
                    // check as pressing the button.
                    logonButton.doClick();
                }
            }
        });

        final Font font = options.getFont();
        final FontMetrics fontMetrics = options.getFontMetrics(font);
        final int h = fontMetrics.getHeight();
        // The preferred width is the widest of the title, the label and every item's
        // String.valueOf text, all measured with the list font.
        int w = Math.max(fontMetrics.stringWidth(title),
                fontMetrics.stringWidth(labelText));
        for (T t : data) {
            int width = fontMetrics.stringWidth(String.valueOf(t));
            if (width > w)
                w = width;
        }

        final Integer swb = (Integer)UIManager.get("ScrollBar.width");
        final int swbDefault = 24;
        // UIManager may have no ScrollBar.width entry, and then 24 pixels is used.
        final int scrollBarSize = swb == null ? swbDefault : swb;

        final JScrollPane listScroller = new JScrollPane(options);
        // Width is the widest text plus four scroll-bar widths, capped at 640; height is two
        // scroll-bar widths plus one line per item, capped at 480. Example: with 10 items, a
        // 16-pixel line, a 24-pixel bar and 300 pixels of text, the size is 396x208.
        listScroller.setPreferredSize(new Dimension(Math.min(640, w + 4 * scrollBarSize),
                Math.min(480, scrollBarSize * 2 + h * data.length)));

        final JPanel listPane = new JPanel();
        listPane.setLayout(new BorderLayout());
        final JLabel label = new JLabel(labelText);
        listPane.add("North", label);
        listPane.add("Center", listScroller);
        listPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.add(logonButton);
        buttonPane.add(cancelButton);

        final Container contentPane = getContentPane();
        contentPane.add(listPane, BorderLayout.CENTER);

        final JPanel p1 = new JPanel();
        contentPane.add(p1, BorderLayout.SOUTH);
        p1.add(buttonPane);

        // setSelectedValue also scrolls to the value, but if initialValue is not in the list
        // nothing is selected. Without an initial value the first row is selected.
        if (initialValue != null)
            options.setSelectedValue(initialValue, true);
        else
            options.setSelectionInterval(0, 0);

    }

    public void cancel() {
        setVisible(false);
        // The selection is cleared here so that the caller, which reads the selection once the
        // modal call returns, sees nothing selected.
        options.getSelectionModel().clearSelection();
        dispose();
    }

    public static <T> T showListDialog(final Component parent, final String title,
            final String labelText, final String cancel, final String action, final T[] possibleValues,
            final T initialValue) {
        // An empty array is rejected before any window is created.
        if (possibleValues.length < 1) {
            throw new IllegalStateException("Wrong amount of options in ListDialog");
        }

        // For a null parent this gives JOptionPane's shared root frame, which becomes the owner.
        final Frame frame = JOptionPane.getFrameForComponent(parent);

        final ListDialog<T> dialog = new ListDialog<T>(frame, title, labelText, cancel,
                action, possibleValues, initialValue, ListSelectionModel.SINGLE_SELECTION);
        if (frame != null)
            dialog.setIconImage(frame.getIconImage());
        dialog.pack();
        if (parent != null)
            dialog.setLocationRelativeTo(parent);
        else
            WindowUtils.centerToScreen(dialog);
        // This call blocks until the dialog is hidden by confirming or cancelling.
        dialog.setVisible(true);

        // Returns null when the dialog was cancelled.
        return dialog.options.getSelectedValue();
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] showListDialog(final Component parent, final String title,
            final String labelText, final String cancel, final String action,
            final T[] possibleValues, final T initialValue, final int selectionMode,
            final Class<T> memberClass) {
        if (possibleValues.length < 1) {
            throw new IllegalStateException("Wrong amount of options in ListDialog");
        }

        final Frame frame = JOptionPane.getFrameForComponent(parent);

        final ListDialog<T> dialog = new ListDialog<T>(frame, title, labelText, cancel,
                action, possibleValues, initialValue, selectionMode);
        if (frame != null)
            dialog.setIconImage(frame.getIconImage());
        dialog.pack();
        if (parent != null)
            dialog.setLocationRelativeTo(parent);
        else
            WindowUtils.centerToScreen(dialog);
        dialog.setVisible(true);

        final List<T> selectedValuesList = dialog.options.getSelectedValuesList();
        // A generic T[] cannot be created directly, so memberClass is used to build an array of
        // the right runtime type. A cancelled dialog gives an array of length 0.
        return selectedValuesList.toArray((T[])Array.newInstance(memberClass, selectedValuesList.size()));
    }

    /**
     * Demo entry point: shows ten string options with no parent, so the dialog is centred on the
     * screen, then prints the choice and exits.
     */
    public static void main(final String[] args) {
        final Frame parent = null;
        final String labelText = "label";
        final String title = "0123456789 0123456789 0123456789 0123456789 0123456789";
        final String cancel = "Cancel";
        final String action = "Ok";
        final String[] data = new String[] {"t1", "t2", "t3", "t4", "t5", "t6", "t7",
                "t8", "t9", "t10"};
        final String initialValue = null;

        final String res = showListDialog(parent, labelText, title, cancel, action, data,
                initialValue);
        System.out.println(res);
        // The explicit exit ends the JVM, because the Swing threads would otherwise keep it
        // running after the dialog is disposed.
        System.exit(0);
    }
}
