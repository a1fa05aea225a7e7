/*
 * Holds three values with equality and hashing by value and a colon-joined text form.
 */
package nl.ixvodex.util;

public class TripleBox<T0, T1, T2> {
	/**
	 * Computed once when the class is initialised and shared by all instances.
	 */
	public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(TripleBox.class);

	private final T0 value0;
	private final T1 value1;
	private final T2 value2;

	public TripleBox(final T0 value0, final T1 value1, final T2 value2) {
		this.value0 = value0;
		this.value1 = value1;
		this.value2 = value2;
	}

	public T0 getValue0() {
		return value0;
	}

	public T1 getValue1() {
		return value1;
	}

	public T2 getValue2() {
		return value2;
	}

	/**
	 * This overload is picked at compile time when the argument's static type is TripleBox. Unlike
	 * equals(Object), it does not check the exact class.
	 */
	public boolean equals(final TripleBox<?, ?, ?> tripleBox) {
		if (this == tripleBox) return true;
		if (tripleBox == null) return false;

		if (!ObjectUtils.equals(value0, tripleBox.value0)) return false;
		if (!ObjectUtils.equals(value1, tripleBox.value1)) return false;
		if (!ObjectUtils.equals(value2, tripleBox.value2)) return false;
		return true;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null) return false;
		// The class must match exactly, so a subclass instance never equals a TripleBox here.
		if (TripleBox.class != o.getClass()) return false;

		final TripleBox<?, ?, ?> tripleBox = (TripleBox<?, ?, ?>) o;

		if (!ObjectUtils.equals(value0, tripleBox.value0)) return false;
		if (!ObjectUtils.equals(value1, tripleBox.value1)) return false;
		if (!ObjectUtils.equals(value2, tripleBox.value2)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// A null value adds nothing instead of shifting the hash, so (a, null, c) and (a, c, null)
		// hash alike; equals still tells them apart.
		int h = value0 == null ? 0 : value0.hashCode();

		if (value1 != null) {
			h = 31 * h + value1.hashCode();
		}

		if (value2 != null) {
			h = 31 * h + value2.hashCode();
		}

		return h;
	}

	@Override
	public String toString() {
		return value0 + ":" + value1 + ':' + value2;
	}
}
