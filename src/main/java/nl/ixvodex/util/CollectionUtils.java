package nl.ixvodex.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Helpers for maps and other collections.
 */
public final class CollectionUtils {
	private CollectionUtils() {
	}

	/**
	 * Returns a thread-safe ConcurrentMap view of a map that is not thread-safe, e.g. a WeakHashMap,
	 * keeping that map's behaviour (weak keys). Every call is synchronized on the returned map. The
	 * keySet(), values() and entrySet() views are not: the caller must synchronize on the returned map
	 * while using them.
	 */
	public static <K, V> ConcurrentMap<K, V> concurrentMap(final Map<K, V> map) {
		if (map == null) throw new IllegalArgumentException("map == null");
		return new SynchronizedConcurrentMap<K, V>(map);
	}

	/**
	 * Puts the entry, or throws when the map already holds a (non-null) value for the key; the map
	 * is then left unchanged. For a ConcurrentMap the check and the put are one atomic step.
	 *
	 * @throws IllegalArgumentException when the key is already present
	 */
	public static <K, V> void putUniqueKey(final Map<K, V> map, final K key, final V value) {
		// For a plain Map the default putIfAbsent treats a key mapped to null as absent, so such a
		// value is overwritten without an exception.
		final V existing = map.putIfAbsent(key, value);
		if (existing != null) throw new IllegalArgumentException("Key already present: " + key);
	}

	/**
	 * Delegates to the wrapped map while holding the lock of this view.
	 */
	private static final class SynchronizedConcurrentMap<K, V> implements ConcurrentMap<K, V> {
		/**
		 * This view owns the wrapped map; code that keeps writing to the map directly does not
		 * take the lock.
		 */
		private final Map<K, V> map;

		SynchronizedConcurrentMap(final Map<K, V> map) {
			this.map = map;
		}

		@Override
		public synchronized V putIfAbsent(final K key, final V value) {
			// A key mapped to null counts as absent, so its null value is replaced.
			final V existing = map.get(key);
			if (existing != null) return existing;
			map.put(key, value);
			return null;
		}

		@Override
		public synchronized boolean remove(final Object key, final Object value) {
			final V existing = map.get(key);
			// Removes only when the current value equals the given one; a null current value never
			// matches.
			if (existing == null || !existing.equals(value)) return false;
			map.remove(key);
			return true;
		}

		@Override
		public synchronized boolean replace(final K key, final V oldValue, final V newValue) {
			final V existing = map.get(key);
			// Same rule as remove(key, value): only a non-null value equal to oldValue is
			// replaced.
			if (existing == null || !existing.equals(oldValue)) return false;
			map.put(key, newValue);
			return true;
		}

		@Override
		public synchronized V replace(final K key, final V value) {
			// Only a key with a non-null value is replaced; otherwise the map is unchanged and
			// null is returned.
			if (map.get(key) == null) return null;
			return map.put(key, value);
		}

		@Override
		public synchronized int size() {
			return map.size();
		}

		@Override
		public synchronized boolean isEmpty() {
			return map.isEmpty();
		}

		@Override
		public synchronized boolean containsKey(final Object key) {
			return map.containsKey(key);
		}

		@Override
		public synchronized boolean containsValue(final Object value) {
			return map.containsValue(value);
		}

		@Override
		public synchronized V get(final Object key) {
			return map.get(key);
		}

		@Override
		public synchronized V put(final K key, final V value) {
			return map.put(key, value);
		}

		@Override
		public synchronized V remove(final Object key) {
			return map.remove(key);
		}

		@Override
		public synchronized void putAll(final Map<? extends K, ? extends V> m) {
			map.putAll(m);
		}

		@Override
		public synchronized void clear() {
			map.clear();
		}

		@Override
		public synchronized Set<K> keySet() {
			// The live view of the wrapped map, returned without the lock.
			return map.keySet();
		}

		@Override
		public synchronized Collection<V> values() {
			return map.values();
		}

		@Override
		public synchronized Set<Entry<K, V>> entrySet() {
			return map.entrySet();
		}

		@Override
		public synchronized boolean equals(final Object o) {
			// Compares by contents, so the view equals any map holding the same entries.
			return o == this || map.equals(o);
		}

		@Override
		public synchronized int hashCode() {
			return map.hashCode();
		}

		@Override
		public synchronized String toString() {
			return map.toString();
		}
	}
}
