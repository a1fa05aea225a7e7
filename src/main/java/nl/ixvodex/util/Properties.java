package nl.ixvodex.util;

import java.util.ArrayList;

/**
 * Immutable list of key/value pairs in the order they were added, built with Builder. A key occurs
 * once; adding it again replaces its value at its first position.
 */
public final class Properties {
	private final String[] keys;
	private final String[] values;

	/**
	 * The arrays are held without copying; build passes freshly made arrays that nothing else
	 * refers to.
	 */
	private Properties(final String[] keys, final String[] values) {
		this.keys = keys;
		this.values = values;
	}

	public int size() {
		return keys.length;
	}

	public String getKey(final int index) {
		return keys[index];
	}

	public String getString(final int index) {
		return values[index];
	}

	public static final class Builder {
		private final ArrayList<String> keys = new ArrayList<>();
		private final ArrayList<String> values = new ArrayList<>();

		public Builder addString(final String key, final String value) {
			if (key == null) throw new IllegalArgumentException("key == null");
			if (value == null) throw new IllegalArgumentException("value == null");
			// indexOf is linear, so adding n distinct keys costs O(n²) comparisons.
			final int index = keys.indexOf(key);
			if (index != -1) {
				values.set(index, value);
				return this;
			}
			keys.add(key);
			values.add(value);
			return this;
		}

		public Properties build() {
			// keys and values are only added or set together, so index i of both arrays is one
			// pair.
			return new Properties(keys.toArray(new String[keys.size()]), values.toArray(new String[values.size()]));
		}
	}
}
