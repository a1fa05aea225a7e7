package nl.ixvodex.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Icons from resources and from painted components.
 */
public final class IconUtils {
	/**
	 * Only static methods; no instances.
	 */
	private IconUtils() {
	}

	/**
	 * Loads the image resource dir/name (just name when dir is null), relative to the class's package,
	 * or from the class path root when the class is null.
	 *
	 * @throws IllegalArgumentException when the resource does not exist
	 */
	public static ImageIcon getIcon(final Class<?> resourceClass, final String dir, final String name) {
		// A relative path resolves against the class's package; a leading '/' in dir or name makes
		// Class.getResource start at the class path root.
		final String path = dir == null ? name : dir + '/' + name;
		// Without a class, the lookup goes through this class's loader, which always takes the
		// path from the root.
		final URL url = resourceClass == null ? IconUtils.class.getClassLoader().getResource(path) : resourceClass.getResource(path);
		if (url == null) throw new IllegalArgumentException("Icon not found " + path + (resourceClass == null ? "" : " for " + resourceClass));
		return new ImageIcon(url);
	}

	/**
	 * A snapshot of the component painted at its current size, which must not be empty.
	 */
	public static Icon toIcon(final JComponent component) {
		final int width = component.getWidth();
		final int height = component.getHeight();
		// BufferedImage would also reject a zero side; this message names the size.
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("component has no size " + width + 'x' + height);
		// ARGB keeps whatever the component leaves unpainted transparent.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D graphics = image.createGraphics();
		try {
			component.paint(graphics);
		} finally {
			// Released even when paint throws.
			graphics.dispose();
		}
		return new ImageIcon(image);
	}
}
