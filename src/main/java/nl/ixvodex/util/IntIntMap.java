package nl.ixvodex.util;

/**
 * Hash map from int to int with open addressing, without boxing.
 */
public final class IntIntMap {
	private int[] keys;
	private int[] values;
	private boolean[] used;
	private int size = 0;

	public IntIntMap(final int initialCapacity) {
		if (initialCapacity < 0) throw new IllegalArgumentException("initialCapacity < 0: " + initialCapacity);
		// at most half full, so probing stays short
		int capacity = 2;
		while (capacity < initialCapacity * 2L && capacity < 1 << 30) capacity <<= 1;
		// The loop gives the smallest power of two at least 2 * initialCapacity, capped at 2^30; 5
		// gives 16. The power of two lets indexOf mask instead of taking a remainder.
		keys = new int[capacity];
		values = new int[capacity];
		used = new boolean[capacity];
	}

	private int indexOf(final int key) {
		// The table is at most half full, so a probe always reaches the key or a free slot.
		final int mask = keys.length - 1;
		// Multiplying by this odd constant and folding the high half down spreads nearby keys over
		// the table.
		final int h = key * 0x9E3779B9;
		int i = (h ^ h >>> 16) & mask;
		// stops at the key or at the first free slot
		while (used[i] && keys[i] != key) i = (i + 1) & mask;
		return i;
	}

	/**
	 * Returns the value of the key, or nullValue when the key is absent.
	 */
	public int get(final int key, final int nullValue) {
		final int i = indexOf(key);
		return used[i] ? values[i] : nullValue;
	}

	/**
	 * Returns the previous value of the key, or nullValue when the key was absent.
	 */
	public int put(final int key, final int value, final int nullValue) {
		int i = indexOf(key);
		if (used[i]) {
			final int res = values[i];
			values[i] = value;
			return res;
		}
		// Grows before the table would pass half full. The probe is repeated because the slot
		// depends on the length.
		if (size + 1 > keys.length / 2) {
			grow();
			i = indexOf(key);
		}
		used[i] = true;
		keys[i] = key;
		values[i] = value;
		size++;
		return nullValue;
	}

	/**
	 * Keys are never removed, so there are no deleted markers, and every old entry is reinserted
	 * by plain probing; size is unchanged.
	 */
	private void grow() {
		final int[] oldKeys = keys;
		final int[] oldValues = values;
		final boolean[] oldUsed = used;
		keys = new int[oldKeys.length * 2];
		values = new int[oldKeys.length * 2];
		used = new boolean[oldKeys.length * 2];
		for (int j = 0; j < oldKeys.length; j++) {
			if (!oldUsed[j]) continue;
			final int i = indexOf(oldKeys[j]);
			used[i] = true;
			keys[i] = oldKeys[j];
			values[i] = oldValues[j];
		}
	}
}
