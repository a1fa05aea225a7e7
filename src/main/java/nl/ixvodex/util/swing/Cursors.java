/*
 * Builds a custom wait cursor once, at class load, from a GIF resource beside this class, with its
 * hotspot at the image's top-left corner (0, 0).
 */
package nl.ixvodex.util.swing;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Common cursors.
 */
@SuppressWarnings({"UnusedDeclaration"})
public final class Cursors {
    private Cursors() {
    }

    public static final Cursor ARROW_WAIT = Toolkit.getDefaultToolkit().createCustomCursor(
        Toolkit.getDefaultToolkit().createImage(Cursors.class.getResource("cursors/arrow_wait.gif")),
        new Point(0, 0), "arrow_wait");
}
