package nl.ixvodex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator without elements. One shared instance serves every element type.
 */
public final class EmptyIterator<T> implements Iterator<T> {
	/**
	 * It holds no elements and no state, so handing the one instance out under any element type
	 * never yields a wrong element.
	 */
	private static final EmptyIterator<Object> INSTANCE = new EmptyIterator<Object>();

	private EmptyIterator() {
	}

	@SuppressWarnings("unchecked")
	public static <T> Iterator<T> getInstance() {
		return (Iterator<T>) INSTANCE;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public T next() {
		throw new NoSuchElementException();
	}
}
