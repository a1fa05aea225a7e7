/*
 * A three-part key with final fields. Its hash is computed once in the constructor, returned by
 * hashCode, and compared first in both equals methods to reject mismatches early.
 */
package nl.ixvodex.util;

public final class TripleKey<K0, K1, K2> {
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(TripleKey.class);

	private final K0 key0;
	private final K1 key1;
	private final K2 key2;
	/**
	 * Fixed at construction, so later changes inside a component do not change it. Equality checks
	 * and hash-map lookups then disagree with the component's new state.
	 */
	private final int hashCode;

	public TripleKey(final K0 key0, final K1 key1, final K2 key2) {
		this.key0 = key0;
		this.key1 = key1;
		this.key2 = key2;

		// Uses the same combination as TripleBox: null components are skipped, so (a, null, c) and
		// (a, c, null) hash alike.
		int h = key0 == null ? 0 : key0.hashCode();

		if (key1 != null) {
			h = 31 * h + key1.hashCode();
		}

		if (key2 != null) {
			h = 31 * h + key2.hashCode();
		}

		this.hashCode = h;
	}

	public K0 getKey0() {
		return key0;
	}

	public K1 getKey1() {
		return key1;
	}

	public K2 getKey2() {
		return key2;
	}

	public boolean equals(final TripleKey<?, ?, ?> tripleKey) {
		if (this == tripleKey) return true;
		if (tripleKey == null) return false;

		if (hashCode != tripleKey.hashCode) return false;

		if (!ObjectUtils.equals(key0, tripleKey.key0)) return false;
		if (!ObjectUtils.equals(key1, tripleKey.key1)) return false;
		if (!ObjectUtils.equals(key2, tripleKey.key2)) return false;
		return true;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null) return false;
		// Hashes are compared before classes, so an object of any type with a different hash is
		// rejected without a cast.
		if (hashCode != o.hashCode()) return false;
		if (TripleKey.class != o.getClass()) return false;

		final TripleKey<?, ?, ?> tripleKey = (TripleKey<?, ?, ?>) o;

		if (!ObjectUtils.equals(key0, tripleKey.key0)) return false;
		if (!ObjectUtils.equals(key1, tripleKey.key1)) return false;
		if (!ObjectUtils.equals(key2, tripleKey.key2)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		return key0 + ":" + key1 + ':' + key2;
	}
}
