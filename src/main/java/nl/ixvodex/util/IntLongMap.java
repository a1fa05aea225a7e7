package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash map from int to long with chained buckets. The bucket table and the entries are visible
 * within the package, so IntSet can walk them and change an entry's value in place. Rehashing
 * re-links the existing entries, so an entry stays the same object while its key is in the map.
 */
public final class IntLongMap implements Cloneable, MemorySizeProvider {
	private static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(IntLongMap.class);
	private static final long ENTRY_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(Entry.class);

	/**
	 * key is final: IntSet may change value through an entry, but a changed key would sit in the
	 * wrong bucket.
	 */
	public static final class Entry {
		final int key;
		long value;
		Entry next;

		Entry(final int key, final long value, final Entry next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	Entry[] table;
	private final float loadFactor;
	private int size = 0;
	private int threshold;

	public IntLongMap() {
		this(16);
	}

	public IntLongMap(final int initialCapacity) {
		this(initialCapacity, 0.75f);
	}

	public IntLongMap(final int initialCapacity, final float loadFactor) {
		if (initialCapacity < 0) throw new IllegalArgumentException("initialCapacity < 0: " + initialCapacity);
		// Written as !(> 0) so NaN is rejected too.
		if (!(loadFactor > 0)) throw new IllegalArgumentException("loadFactor <= 0: " + loadFactor);
		this.loadFactor = loadFactor;
		int capacity = 1;
		while (capacity < initialCapacity && capacity < 1 << 30) capacity <<= 1;
		table = new Entry[capacity];
		// Capacity 16 with 0.75 gives 12. Capacity 1 gives 0, so the first put already doubles the
		// table.
		threshold = (int) Math.min(capacity * loadFactor, Integer.MAX_VALUE);
	}

	private static int indexFor(final int key, final int length) {
		// spreads the high bits, so keys that differ only there do not share a bucket
		final int h = key * 0x9E3779B9;
		return (h ^ h >>> 16) & (length - 1);
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns the entry of the key, or null when the key is absent.
	 */
	public Entry getEntry(final int key) {
		final Entry[] tab = table;
		for (Entry e = tab[indexFor(key, tab.length)]; e != null; e = e.next) {
			if (e.key == key) return e;
		}
		return null;
	}

	/**
	 * Returns the previous value of the key, or nullValue when the key was absent.
	 */
	public long put(final int key, final long value, final long nullValue) {
		final Entry existing = getEntry(key);
		if (existing != null) {
			final long res = existing.value;
			existing.value = value;
			return res;
		}
		// Resizes before linking, once size has reached threshold: with threshold 12, the 13th key
		// doubles 16 slots to 32.
		if (size >= threshold) resize();
		final int i = indexFor(key, table.length);
		// New entries go to the head of the chain.
		table[i] = new Entry(key, value, table[i]);
		size++;
		return nullValue;
	}

	/**
	 * Returns the removed value, or nullValue when the key was absent.
	 */
	public long remove(final int key, final long nullValue) {
		final int i = indexFor(key, table.length);
		Entry prev = null;
		for (Entry e = table[i]; e != null; prev = e, e = e.next) {
			if (e.key != key) continue;
			if (prev == null) table[i] = e.next;
			else prev.next = e.next;
			size--;
			return e.value;
		}
		return nullValue;
	}

	public void clear() {
		if (size == 0) return;
		// Keeps the table length; only the slots are emptied.
		Arrays.fill(table, null);
		size = 0;
	}

	/**
	 * Returns an entry of the map, or null when the map is empty.
	 */
	public Entry getAnyEntry() {
		// Scans from slot 0, so the cost grows with the table length, not with size.
		if (size == 0) return null;
		for (final Entry e : table) {
			if (e != null) return e;
		}
		return null;
	}

	private void resize() {
		final Entry[] oldTable = table;
		// At 2^30 slots the table stops growing and chains get longer instead; threshold MAX_VALUE
		// stops further resize calls.
		if (oldTable.length >= 1 << 30) {
			threshold = Integer.MAX_VALUE;
			return;
		}
		final Entry[] newTable = new Entry[oldTable.length << 1];
		// Entries are moved, not copied, so references held elsewhere stay valid. Order within a
		// bucket may be reversed.
		for (Entry e : oldTable) {
			while (e != null) {
				final Entry next = e.next;
				final int i = indexFor(e.key, newTable.length);
				e.next = newTable[i];
				newTable[i] = e;
				e = next;
			}
		}
		table = newTable;
		threshold = (int) Math.min(newTable.length * loadFactor, Integer.MAX_VALUE);
	}

	/**
	 * Iterates the live entries in table order. The map must not gain or lose keys meanwhile;
	 * values may be changed.
	 */
	public Iterable<Entry> entrySet() {
		return () -> new Iterator<Entry>() {
			// Bound to the table at creation. A resize would leave the iterator on the old table,
			// hence the rule on keys.
			private final Entry[] tab = table;
			private int index = 0;
			private Entry next = advance(null);

			private Entry advance(final Entry current) {
				// Follows the chain first, then scans for the next non-empty bucket.
				if (current != null && current.next != null) return current.next;
				while (index < tab.length) {
					final Entry e = tab[index++];
					if (e != null) return e;
				}
				return null;
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public Entry next() {
				final Entry res = next;
				if (res == null) throw new NoSuchElementException();
				next = advance(res);
				return res;
			}
		};
	}

	/**
	 * Returns a copy with its own entries, so changing a value in one map leaves the other as is.
	 */
	@Override
	public IntLongMap clone() {
		final IntLongMap res;
		try {
			// super.clone copies size, threshold and loadFactor; only the table needs a deep copy.
			res = (IntLongMap) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
		final Entry[] tab = new Entry[table.length];
		for (int i = 0; i < tab.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next) {
				// Each entry keeps its bucket, since the index depends only on key and length;
				// chain order is reversed.
				tab[i] = new Entry(e.key, e.value, tab[i]);
			}
		}
		res.table = tab;
		return res;
	}

	@Override
	public long getMemorySize() {
		// Table slots count as 4 byte references. Values are primitive, so entries refer to
		// nothing further.
		return SHALLOW_MEMORY_SIZE + MemorySizeUtils.getSizeOfPrimitiveArray(table.length, 4) + size * ENTRY_MEMORY_SIZE;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof IntLongMap)) return false;
		final IntLongMap that = (IntLongMap) obj;
		// Equal sizes, plus every key here having the same value there, make the key sets equal
		// whatever the capacities.
		if (size != that.size) return false;
		for (final Entry e : entrySet()) {
			final Entry other = that.getEntry(e.key);
			if (other == null || other.value != e.value) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int res = 0;
		// A sum, so it does not depend on table order or capacity, as equals requires.
		for (final Entry e : entrySet()) res += e.key ^ Long.hashCode(e.value);
		return res;
	}
}
