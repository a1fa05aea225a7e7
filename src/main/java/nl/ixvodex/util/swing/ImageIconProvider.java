/*
 * Supplies an image icon on demand; NONE always supplies null.
 */
package nl.ixvodex.util.swing;

import javax.swing.ImageIcon;

public interface ImageIconProvider {
    ImageIconProvider NONE = new ImageIconProvider() {
        @Override public ImageIcon getImageIcon() {
            return null;
        }
        @Override public String toString() {
            return "NONE";
        }
    };
    ImageIcon getImageIcon();
}
