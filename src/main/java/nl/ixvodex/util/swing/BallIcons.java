/*
 * Loads five coloured ball GIF icons from an icons folder next to this class when the class is
 * first used, and exposes them as shared constants.
 */
package nl.ixvodex.util.swing;

import javax.swing.ImageIcon;

@SuppressWarnings({"UnusedDeclaration"})
public final class BallIcons {
    private BallIcons() {
    }

    // Each icon is read through the class loader, so the GIFs must be on the classpath beside this
    // class.
    public static final ImageIcon CYAN = new ImageIcon(BallIcons.class.getResource("icons/cyan_ball.gif"));
    public static final ImageIcon GREEN = new ImageIcon(BallIcons.class.getResource("icons/green_ball.gif"));
    public static final ImageIcon MAGENTA = new ImageIcon(BallIcons.class.getResource("icons/magenta_ball.gif"));
    public static final ImageIcon RED = new ImageIcon(BallIcons.class.getResource("icons/red_ball.gif"));
    public static final ImageIcon YELLOW = new ImageIcon(BallIcons.class.getResource("icons/yellow_ball.gif"));
}
