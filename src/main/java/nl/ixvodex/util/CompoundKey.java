package nl.ixvodex.util;

/**
 * Immutable two-part key with value equality; the hash is computed once, so its parts must not
 * change while it is used in a map.
 */
public final class CompoundKey<K0, K1> {

	private final K0 key0;
	private final K1 key1;
	private final int hashCode;

	public CompoundKey(final K0 key0, final K1 key1) {
		this.key0 = key0;
		this.key1 = key1;
		// Example: parts with hashes 1 and 2 give 31 * 1 + 2 = 33; a null part counts as 0.
		this.hashCode = 31 * (key0 == null ? 0 : key0.hashCode()) + (key1 == null ? 0 : key1.hashCode());
	}

	public K0 getKey0() {
		return key0;
	}

	public K1 getKey1() {
		return key1;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || CompoundKey.class != o.getClass()) return false;
		final CompoundKey<?, ?> that = (CompoundKey<?, ?>) o;
		// The cached hashes are compared first, so most unequal keys never reach the equals calls
		// of their parts.
		if (hashCode != that.hashCode) return false;
		return ObjectUtils.equals(key0, that.key0) && ObjectUtils.equals(key1, that.key1);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		return key0 + ":" + key1;
	}
}
