/*
 * Checks that ObjectCounter counts by equality rather than identity, returns running totals from
 * increment, gives zero for unseen keys, and gives null as the highest before anything is counted.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ObjectCounterTest {
	@Test
	public void countsEqualObjectsTogether() {
		final ObjectCounter<String> counter = new ObjectCounter<>(2);
		assertNull(counter.getHighestCounted());
		counter.increment("a");
		counter.increment(new String("b"));
		counter.increment(new String("b"));
		// The earlier single increment of "a" plus 4 gives 5.
		assertEquals(5, counter.increment("a", 4));
		assertEquals(2, counter.count("b"));
		assertEquals(0, counter.count("c"));
		assertEquals("a", counter.getHighestCounted());
	}
}
