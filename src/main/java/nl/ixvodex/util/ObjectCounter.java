/*
 * Counts occurrences by keeping each distinct object once in a UniqueList, with its total in
 * counts at the same position; getHighestCounted returns the object whose slot holds the largest
 * total.
 */
package nl.ixvodex.util;

/**
 * Counts occurrences of objects.
 */
public class ObjectCounter<E>
{
	private final UniqueList<E> uniqueObjects;
	private int[] counts;
	private int index;
	/**
	 * Compared by reference only, so an equal but distinct object still goes through the list
	 * lookup.
	 */
	private Object lastObject;

	public ObjectCounter(int capacity)
	{
		counts = IntArrayUtils.EMPTY_ARRAY;
		index = -1;
		lastObject = null;
		uniqueObjects = new UniqueList<>(capacity);
	}

	public int increment(E object)
	{
		return increment(object, 1);
	}

	public int increment(E object, int count)
	{
		if (object == null) throw new IllegalArgumentException("object == null");
		// the index of the previous call is reused when the same reference is counted again
		if (lastObject != object)
		{
			index = uniqueObjects.addIfAbsentIndexOf(object);
			// Grows counts once the list outgrows it, keeping index inside the array.
			if (uniqueObjects.size() > counts.length) counts = IntArrayUtils.ensureCapacity(counts, uniqueObjects.size());
			lastObject = object;
		}
		return counts[index] += count;
	}

	public int count(E object)
	{
		if (object == null) throw new IllegalArgumentException("object == null");
		int index = uniqueObjects.indexOf(object);
		if (index == -1) return 0;
		return counts[index];
	}

	public E getHighestCounted()
	{
		if (uniqueObjects.isEmpty()) return null;
		int max = IntArrayUtils.max(counts);
		int index = IntArrayUtils.indexOf(counts, max);
		// counts can be longer than the list, so a maximum found past its size returns null.
		if (index >= uniqueObjects.size()) return null;
		return uniqueObjects.get(index);
	}

	public UniqueList<E> getUniqueObjects()
	{
		return uniqueObjects;
	}
}
