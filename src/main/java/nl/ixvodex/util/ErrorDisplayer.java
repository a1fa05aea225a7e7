/*
 * Turns uncaught exceptions into a log entry and possibly a dialog that either ends the
 * application or lets the user decide whether to quit. init installs the JVM-wide default handler,
 * which drops interruptions, one known buffer message and NullPointerExceptions thrown from
 * certain look-and-feel and window-hook frames. It logs everything else and queues
 * showErrorMessage on the event dispatch thread. The shared errorDisplayed flag holds back further
 * dialogs once one is shown, and continueAllowed chooses between a quit prompt and an
 * unconditional exit.
 */
package nl.ixvodex.util;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;

import nl.ixvodex.util.sql.SQLTimeOutException;

import org.apache.log4j.Logger;

public final class ErrorDisplayer {
    private static final Logger log = Logger.getLogger(ErrorDisplayer.class);
    private static boolean initialized = false;
    /**
     * When false, every displayed error ends in System.exit; when true, the user is asked whether
     * to quit.
     */
    private static boolean continueAllowed = false;
    private static boolean errorDisplayed = false;

    /**
     * Matches only the frame it is given, by class and method name, against two painting routines
     * of the Windows look and feel.
     */
    private static boolean isSwingRemoteDesktopBug(StackTraceElement stackTraceElement) {
        // NullPointerException thrown inside the Windows XP look and feel while painting
        if (TextUtils.equals(stackTraceElement.getClassName(), "com.sun.java.swing.plaf.windows.XPStyle$Skin")
                && TextUtils.equals(stackTraceElement.getMethodName(), "getWidth")) {
            return true;
        }
        return TextUtils.equals(stackTraceElement.getClassName(), "com.sun.java.swing.plaf.windows.WindowsTableHeaderUI$XPDefaultRenderer") &&
                TextUtils.equals(stackTraceElement.getMethodName(), "paint");
    }

    private static boolean isOracleSingleLogonManagerBug(StackTraceElement stackTraceElement) {
        // NullPointerException thrown by the Oracle single sign-on window hook
        return TextUtils.equals(stackTraceElement.getClassName(), "com.passlogix.vgo.ho.ApplicationWindow") &&
                TextUtils.equals(stackTraceElement.getMethodName(), "getWindow");

    }

    private static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (t, e) -> {
        // Decided on the deepest cause, so an InterruptedException wrapped in other exceptions is
        // still dropped without a log entry.
        final Throwable deepestCause = ExceptionUtils.getDeepestCause(e);
        final boolean interrupted = deepestCause instanceof InterruptedException
                || deepestCause instanceof Interruption
                || deepestCause instanceof ThreadDeath;
        if (interrupted) {
            return;
        }

        if (e instanceof IllegalStateException) {
            if (TextUtils.equals(e.getMessage(), "Buffers have not been created")) {
                if (log.isDebugEnabled()) {
                    log.debug(e.getMessage(), e);
                }
                return;
            }
        }
        if (e instanceof NullPointerException) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace.length > 0) {
                // Only the throwing frame is checked; in the look-and-feel case every window from
                // WindowUtils.getWindows is repainted before returning.
                if (isSwingRemoteDesktopBug(stackTrace[0])) {
                    if (log.isDebugEnabled()) {
                        log.debug(e.getMessage(), e);
                    }
                    final Window[] windows = WindowUtils.getWindows();
                    for (final Window window : windows) {
                        window.repaint();
                    }
                    return;
                } else if (isOracleSingleLogonManagerBug(stackTrace[0])) {
                    if (log.isDebugEnabled()) {
                        log.debug(e.getMessage(), e);
                    }
                    return;
                }
            }
        }

        if (e instanceof ThreadDeath) {
            return;
        }

        log.error(ExceptionUtils.getMessage(e), e);
        // Every error reaching this point is logged; only the dialog is skipped while one is
        // flagged as displayed.
        if (errorDisplayed) {
            return;
        }

        Runnable runnable = () -> {
            showErrorMessage(e);
        };
        // Dialogs are built on the event dispatch thread; because the flag is set only when the
        // queued call runs, several errors arriving before then can each queue a dialog.
        EventQueue.invokeLater(runnable);

    };

    private ErrorDisplayer() {
    }

    public static void init() {
        initialized = true;
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    public static boolean isContinueAllowed() {
        return continueAllowed;
    }

    public static void setContinueAllowed(boolean continueAllowed) {
        ErrorDisplayer.continueAllowed = continueAllowed;
    }

    public static void showErrorMessage(Throwable e) {
        // Set first, so errors raised while this dialog is open are only logged.
        errorDisplayed = true;
        final StringWriter stringWriter = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
            ExceptionUtils.getDeepestCause(e).printStackTrace(printWriter);
        }
        final String message = stringWriter.toString();

        // Example: a heap of 512000000 bytes appears as mx: 512m, since the division is by one
        // million, not 2^20.
        final String context = App.getManifest() +
                ", jre: " + SystemUtils.JAVA_VERSION +
                ", os:" + SystemUtils.OS_NAME + ", user:" + SystemUtils.getUserDisplayName() +
                ", mx: " + (SystemUtils.HEAP_SIZE / 1000000L) + 'm';
        // The clipboard gets the context, the top message and the deepest cause's stack trace with
        // tabs turned into spaces.
        ClipboardUtils.setText(context + ", " + ExceptionUtils.getMessage(e) + ", " + message.replace('\t', ' '));

        Window mainWindow = App.getMainWindow();
        if (mainWindow != null) {
            mainWindow.requestFocus();
        } else {
            // Any failure while looking for a window leaves mainWindow null, and JOptionPane then
            // falls back to its default parent frame.
            try {
                mainWindow = WindowUtils.findTopWindow();
            } catch (Throwable t) {
                mainWindow = null;
            }
        }
        if (continueAllowed) {

            int option;
            // A deepest cause of SQLTimeOutException gets a short timeout prompt instead of the
            // full report text.
            if (ExceptionUtils.getDeepestCause(e) instanceof SQLTimeOutException) {
                option = JOptionPane.showConfirmDialog(mainWindow, //
                        "Database connection timeout\nDo you want to quit the application?",
                        "Timeout",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                option = JOptionPane.showConfirmDialog(mainWindow, //
                        ExceptionUtils.getMessage(e) + "\n\n" +
                                "The full message is written to the log file and is also copied to the clipboard. \n" +
                                "Please DO NOT SEND A PICTURE OR SCREEN DUMP of this dialog,\n" +
                                "only the message on the clipboard (or log file) is useful\n\n" +
                                "Do you want to quit the application?\n\n",
                        "Exception detected",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE);
            }

            // Yes quits with status -1; No or closing the dialog leaves errorDisplayed true, so
            // later errors are only logged.
            if (option == JOptionPane.YES_OPTION) {
                System.exit(-1);
            }
            if (option == JOptionPane.CANCEL_OPTION) {
                // allow the next error to be displayed again
                errorDisplayed = false;
            }
        } else {
            JOptionPane.showMessageDialog(mainWindow, //
                    ExceptionUtils.getMessage(e) + "\n\n" +
                            "The full message is written to the log file and is also copied to the clipboard.\n" +
                            "Please DO NOT SEND A PICTURE OR SCREEN DUMP of this dialog,\n" +
                            "only the message on the clipboard (or log file) is useful\n\n" +
                            "The application will be terminated.\n\n",
                    "Exception detected",
                    JOptionPane.ERROR_MESSAGE);
            // Reached once the dialog is dismissed in any way, since showMessageDialog blocks
            // until then.
            System.exit(-1);
        }
    }

    public static boolean isErrorDisplayed() {
        return errorDisplayed;
    }

}
