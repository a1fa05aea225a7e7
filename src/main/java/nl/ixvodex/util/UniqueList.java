package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An ordered list without duplicates (by equals) that finds the index of an element in constant
 * time. Adding an element that is already present leaves the list unchanged, so it also serves to
 * intern values (addIfAbsent). Not thread-safe while it is being changed.
 */
public final class UniqueList<E> implements MemorySizeProvider {
	/**
	 * Computed once: the shallow sizes of this object, its ArrayList and its HashMap.
	 */
	private static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(UniqueList.class)
			+ MemorySizeUtils.getShallowSizeOfInstanceOf(ArrayList.class) + MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP;
	private static final long SHALLOW_SIZE_OF_INTEGER = MemorySizeUtils.getShallowSizeOfInstanceOf(Integer.class);

	private final ArrayList<E> elements;
	/**
	 * Index in elements of every element.
	 */
	private final HashMap<E, Integer> indices;

	public UniqueList() {
		elements = new ArrayList<E>();
		indices = new HashMap<E, Integer>();
	}

	public UniqueList(final int capacity) {
		elements = new ArrayList<E>(capacity);
		// Sized so that capacity entries stay under the default 0.75 load factor without a rehash,
		// e.g. 12 gives 17.
		indices = new HashMap<E, Integer>((int) (capacity / 0.75f) + 1);
	}

	/**
	 * The list holds the elements at the same indices as the array.
	 *
	 * @throws IllegalArgumentException when the array holds an element twice
	 */
	public UniqueList(final E[] array) {
		this(array.length);
		for (final E element : array) {
			// A repeated element would not be appended, which would shift every later index, so it
			// is rejected.
			if (!add(element)) throw new IllegalArgumentException("Duplicate element " + element);
		}
	}

	/**
	 * Appends the element unless an equal element is present.
	 *
	 * @return true when the element was added
	 */
	public boolean add(final E element) {
		final int size = elements.size();
		// The size is read first; the returned index equals it only when the element was appended.
		return addIfAbsentIndexOf(element) == size;
	}

	/**
	 * Appends the element unless an equal element is present.
	 *
	 * @return the element that is stored in the list, i.e. the equal one that was already present or
	 * else the given one
	 */
	public E addIfAbsent(final E element) {
		return elements.get(addIfAbsentIndexOf(element));
	}

	/**
	 * Appends the element unless an equal element is present.
	 *
	 * @return the index of the equal element that was already present or else of the added one
	 */
	public int addIfAbsentIndexOf(final E element) {
		final int size = elements.size();
		// The stored index is the slot the element takes when it is appended next, which keeps the
		// map and the list in step.
		final Integer index = indices.putIfAbsent(element, size);
		if (index != null) return index;
		elements.add(element);
		return size;
	}

	/**
	 * @return the index of the element equal to the given object, -1 when there is none
	 */
	public int indexOf(final Object object) {
		final Integer index = indices.get(object);
		return index == null ? -1 : index;
	}

	public E get(final int index) {
		return elements.get(index);
	}

	public int size() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/**
	 * Same as {@link java.util.Collection#toArray(Object[])}: the elements in list order, in the given
	 * array when it is large enough, else in a new array of the same type.
	 */
	public <T> T[] toArray(final T[] array) {
		return elements.toArray(array);
	}

	/**
	 * Null-safe: two null lists are equal, a null and a non-null list are not.
	 */
	public static boolean equals(final UniqueList<?> a, final UniqueList<?> b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		// Only list order is compared; the map follows from the list.
		return a.elements.equals(b.elements);
	}

	/**
	 * Equal when the other is a UniqueList with equal elements in the same order.
	 */
	@Override
	public boolean equals(final Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof UniqueList)) return false;
		return equals(this, (UniqueList<?>) o);
	}

	/**
	 * Computed from the elements in list order, like {@link java.util.List#hashCode()}.
	 */
	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	/**
	 * The list's element array (4 byte references), per element a hash map entry and a boxed index
	 * (small indices are shared Integers, which is ignored), and the elements.
	 */
	@Override
	public long getMemorySize() {
		final int size = elements.size();
		// References are counted at 4 bytes each, for the element count rather than the list
		// capacity.
		long res = SHALLOW_MEMORY_SIZE + MemorySizeUtils.getSizeOfPrimitiveArray(size, 4);
		res += size * (MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY + SHALLOW_SIZE_OF_INTEGER);
		// Each element is counted once, although it is both a list item and a map key.
		for (int i = 0; i < size; i++) res += MemorySizeUtils.sizeOf(elements.get(i));
		return res;
	}
}
