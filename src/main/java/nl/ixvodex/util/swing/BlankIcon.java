package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A size x size square filled with one colour. A transparent colour gives an invisible spacer
 * icon.
 */
public class BlankIcon implements Icon {
	private final Color color;
	private final int size;

	public BlankIcon(final Color color, final int size) {
		this.color = color;
		this.size = size;
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		// A fully transparent colour skips painting, so the icon only reserves size by size
		// pixels. A null colour fails here, at paint time.
		if (color.getAlpha() == 0) return;
		// The caller's colour is put back after filling, since the same Graphics is passed on to
		// paint other parts.
		final Color old = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, size, size);
		g.setColor(old);
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}
}
