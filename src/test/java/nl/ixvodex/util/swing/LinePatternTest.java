/*
 * Looks up line patterns by name and checks the dash arrays they build; an unknown name gives
 * null.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LinePatternTest {
	@Test
	public void namedPatternGivesDashArray() {
		assertSame(LinePattern.DOT_DASHED, LinePattern.get("dot dashed"));
		assertArrayEquals(new float[] {6, 3, 2, 3}, LinePattern.get("dot dashed").getDashPattern(6, 2, 3), 0f);
		// With arguments 6, 2 and 3, dot dashed gives dash, gap, dot, gap, and dash dot dot adds a
		// second dot and gap.
		assertArrayEquals(new float[] {6, 3, 2, 3, 2, 3}, LinePattern.get("dash dot dot").getDashPattern(6, 2, 3), 0f);
		assertNull(LinePattern.get("wavy"));
	}
}
