/*
 * Holds four parts as one map key: the constructor folds their hashes into one cached int, equals
 * compares that int before the parts, and toString joins the parts with colons.
 */
package nl.ixvodex.util;

/**
 * Immutable key of four parts whose hash is computed once, so its parts must not change while it
 * is used in a map.
 */
public final class QuadKey<K0, K1, K2, K3> {
	private final K0 key0;
	private final K1 key1;
	private final K2 key2;
	private final K3 key3;
	private final int hashCode;

	public QuadKey(final K0 key0, final K1 key1, final K2 key2, final K3 key3) {
		this.key0 = key0;
		this.key1 = key1;
		this.key2 = key2;
		this.key3 = key3;
		// Null parts count as 0, so a key of four null parts hashes to 0.
		int h = key0 == null ? 0 : key0.hashCode();
		h = 31 * h + (key1 == null ? 0 : key1.hashCode());
		h = 31 * h + (key2 == null ? 0 : key2.hashCode());
		this.hashCode = 31 * h + (key3 == null ? 0 : key3.hashCode());
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || QuadKey.class != o.getClass()) return false;
		final QuadKey<?, ?, ?, ?> quadKey = (QuadKey<?, ?, ?, ?>) o;
		// Unequal cached hashes prove the keys differ, so the part comparisons are skipped.
		if (hashCode != quadKey.hashCode) return false;
		return ObjectUtils.equals(key0, quadKey.key0) && ObjectUtils.equals(key1, quadKey.key1)
				&& ObjectUtils.equals(key2, quadKey.key2) && ObjectUtils.equals(key3, quadKey.key3);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		return key0 + ":" + key1 + ':' + key2 + ':' + key3;
	}
}
