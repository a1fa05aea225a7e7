package nl.ixvodex.util;

import java.util.HashMap;

/**
 * Map from objects to int values; the caller names the value that stands for "absent".
 *
 * @param <K> type of the keys
 */
public final class IntValueMap<K> {
	private final HashMap<K, Integer> map;

	public IntValueMap(final int initialCapacity) {
		map = new HashMap<>(initialCapacity);
	}

	/**
	 * Returns the value of the key, or nullValue when the key is absent.
	 */
	public int get(final K key, final int nullValue) {
		// A stored value equal to nullValue cannot be told apart from an absent key.
		final Integer res = map.get(key);
		return res == null ? nullValue : res;
	}

	/**
	 * Returns the previous value of the key, or nullValue when the key was absent.
	 */
	public int put(final K key, final int value, final int nullValue) {
		// Boxes the value. A null result means no previous mapping, since null is never stored.
		final Integer res = map.put(key, value);
		return res == null ? nullValue : res;
	}
}
