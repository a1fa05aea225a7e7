/*
 * Exercises the object, String and boolean array helpers on small literal arrays. It also checks
 * that ObjectArrayUtils range equality and range hashing agree for the same elements at different
 * offsets.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The object, String and boolean array toolkits.
 */
public class ObjectArrayUtilsTest {
	@Test
	public void objectStringAndBooleanArrays() {
		final String[] sorted = {"a", "b", "b", "d"};
		// A missing key gives minus the insertion point minus one: "c" would go at index 3, so the
		// result is -4.
		assertEquals(-4, ObjectArrayUtils.binarySearch(sorted, 0, 4, "c"));
		assertArrayEquals(new String[]{"a", "b", "d"}, ObjectArrayUtils.removeDuplicates(sorted));
		final Object[] withNulls = {null, "x", null, "y"};
		// pack returns 2, the number of non-null elements, and "y" has moved from index 3 to index
		// 1.
		assertEquals(2, ObjectArrayUtils.pack(withNulls));
		assertEquals("y", withNulls[1]);

		assertEquals(1, StringArrayUtils.indexOfIgnoreCase(new String[]{"ID", "Name"}, "name"));
		assertTrue(StringArrayUtils.containsAll(new String[]{"ID", null}, new String[]{null}));
		assertTrue(StringArrayUtils.compare(new String[]{"a"}, new String[]{"a", "b"}) < 0);

		final boolean[] flags = BooleanArrayUtils.join(new boolean[]{true, false}, new boolean[]{true, true, false});
		assertEquals(3, BooleanArrayUtils.count(flags, true));
		// The joined array is true, false, true, true, false, and the assert expects the third
		// piece of the split by 2 to be the lone last flag, false.
		assertArrayEquals(new boolean[]{false}, BooleanArrayUtils.split(flags, 2)[2]);
	}

	@Test
	public void equalRangesHashAlike() {
		final String[] a = {"q", "a", "b"};
		final String[] b = {"a", "b"};
		assertTrue(ObjectArrayUtils.equals(a, 1, 2, b, 0, 2));
		assertEquals(ObjectArrayUtils.hashCode(b, 0, 2), ObjectArrayUtils.hashCode(a, 1, 2));
	}
}
