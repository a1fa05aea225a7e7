package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitmapMaskTest {
	private static final int RED = 0xFFFF0000;

	@Test
	public void maskIsDrawnClippedAndTested() {
		// 3 x 2 mask with origin (1, 0): row 0 is x.x, row 1 is xxx
		final BitmapMask mask = new BitmapMask(new boolean[]{true, false, true, true, true, true}, 1, 0, 3, 2);
		final int[] pixels = new int[4 * 3];
		// cell (0, 0) lands at buffer (x - originX, y) = (1, 1)
		assertTrue(mask.draw(pixels, 4, 3, 2, 1, RED));
		assertArrayEquals(new int[]{
				0, 0, 0, 0,
				0, RED, 0, RED,
				0, RED, RED, RED}, pixels);
		assertTrue(mask.containsOnlyColor(pixels, 4, 3, 2, 1, RED));
		assertFalse(mask.containsColor(pixels, 4, 3, 2, 1, 0xFF00FF00));

		// one column further left, the mask's left column falls outside and is clipped
		final int[] shifted = new int[4 * 3];
		assertTrue(mask.draw(shifted, 4, 3, 0, 1, RED));
		assertArrayEquals(new int[]{
				0, 0, 0, 0,
				0, RED, 0, 0,
				RED, RED, 0, 0}, shifted);
		// At x 9 the mask lies wholly right of the 4-wide buffer. Nothing is drawn and false is
		// returned.
		assertFalse(mask.draw(shifted, 4, 3, 9, 1, RED));
	}

	@Test
	public void masksPartlyOutsideTheBufferAreDrawnAsCellByCell() {
		// 5 x 4 mask on a 3 x 2 buffer, so it can overlap while starting further out than the buffer's size
		final String cells = "x.xxx" + "....x" + "xx..." + "x..xx";
		final boolean[] bits = new boolean[cells.length()];
		for (int i = 0; i < bits.length; i++) bits[i] = cells.charAt(i) == 'x';
		final BitmapMask mask = new BitmapMask(bits, 0, 0, 5, 4);
		// Positions run from wholly left of and above the buffer to wholly right of and below it,
		// so every partial overlap is tried.
		for (int x = -5; x <= 3; x++) {
			for (int y = -4; y <= 2; y++) {
				final int[] expected = new int[3 * 2];
				for (int i = 0; i < bits.length; i++) {
					final int pixelX = x + i % 5;
					final int pixelY = y + i / 5;
					// The expected buffer is built cell by cell, keeping only the cells that land
					// inside the 3 x 2 buffer.
					if (bits[i] && pixelX >= 0 && pixelX < 3 && pixelY >= 0 && pixelY < 2) expected[pixelY * 3 + pixelX] = RED;
				}
				final int[] pixels = new int[3 * 2];
				// Draw must report true exactly when some pixel turned red.
				assertEquals(x + ", " + y, IntArrayUtils.contains(expected, RED), mask.draw(pixels, 3, 2, x, y, RED));
				assertArrayEquals(x + ", " + y, expected, pixels);
			}
		}
	}
}
