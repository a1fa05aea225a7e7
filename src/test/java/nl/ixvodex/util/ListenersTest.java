/*
 * Tests Listeners lists made by one ListenersFactory. Listeners added with an owner are removed
 * from every list of that factory at once, while ones added without an owner stay until removed by
 * hand.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListenersTest {
	@Test
	public void firedEventsReachListenersUntilTheirOwnerIsRemoved() {
		final ListenersFactory factory = new ListenersFactory();
		@SuppressWarnings("unchecked") final Listeners<String> first = factory.create();
		@SuppressWarnings("unchecked") final Listeners<String> second = factory.create();
		final List<String> heard = new ArrayList<>();
		final Object owner = new Object();
		first.add(owner, e -> heard.add("1" + e));
		second.add(owner, e -> heard.add("2" + e));
		final Listener<String> free = e -> heard.add("3" + e);
		second.add(free);

		first.fire("a");
		second.fire("b");
		// One call removes the owner's listeners from both lists and returns 2.
		assertEquals(2, factory.removeListeners(owner));
		first.fire("c");
		second.fire("d");
		// remove returns 1, the number of listeners taken out.
		assertEquals(1, second.remove(free));
		second.fire("e");
		// "c" reaches nobody, "d" only the free listener, and "e" nobody.
		assertEquals(List.of("1a", "2b", "3b", "3d"), heard);
	}
}
