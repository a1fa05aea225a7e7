package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class FloatRangeTest {
	@Test
	public void hashFollowsBothBounds() {
		// 0f and -0f count as the same upper bound.
		assertEquals(new FloatRange(-1, 0f), new FloatRange(-1, -0f));
		// The hash must depend on the lower bound too, not only on the upper one.
		assertNotEquals(new FloatRange(1, 5).hashCode(), new FloatRange(2, 5).hashCode());
	}
}
