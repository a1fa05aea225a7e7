/*
 * Checks that Box, TripleKey, TripleBox and ArrayKey built from equal parts, null parts included,
 * are equal map keys with matching hash codes, so a fresh instance finds the stored entry.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TripleKeyTest {
	@Test
	public void keysWithEqualPartsFindTheSameEntry() {
		final Map<Object, String> map = new HashMap<>();
		map.put(new Box<>("a", 1), "box");
		map.put(new TripleKey<>("a", null, 2.5), "triple");
		map.put(new TripleBox<>(1, 2, 3), "tripleBox");
		map.put(ArrayKey.asKey("x", 1, null), "array");
		assertEquals("box", map.get(new Box<>("a", 1)));
		assertEquals("triple", map.get(new TripleKey<>("a", null, 2.5)));
		assertEquals("tripleBox", map.get(new TripleBox<>(1, 2, 3)));
		assertEquals("array", map.get(ArrayKey.asKey("x", 1, null)));
		// Order matters: swapping the first two parts gives a different key, and toString joins
		// the parts with colons, writing null as "null".
		assertNotEquals(new TripleKey<>("a", null, 2.5), new TripleKey<>(null, "a", 2.5));
		assertEquals("a:null:2.5", new TripleKey<>("a", null, 2.5).toString());
	}
}
