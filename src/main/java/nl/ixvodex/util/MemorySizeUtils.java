package nl.ixvodex.util;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estimates of the heap memory taken by objects, for cache accounting. The estimates assume a 64
 * bit JVM with compressed references: a 12 byte object header, a 16 byte array header, 4 byte
 * references and sizes rounded up to a multiple of 8.
 * <p>
 * All sizeOf methods return 0 for null.
 */
public final class MemorySizeUtils {

	private static final int OBJECT_HEADER_SIZE = 12;
	private static final int ARRAY_HEADER_SIZE = 16;
	private static final int REFERENCE_SIZE = 4;

	/**
	 * A shallow size depends only on the class, so each is computed once; the concurrent map
	 * allows calls from several threads.
	 */
	private static final Map<Class<?>, Long> SHALLOW_SIZES = new ConcurrentHashMap<>();

	/**
	 * Must stay below SHALLOW_SIZES, because static fields initialize in textual order and this
	 * call reads that map. The entry size below is 12 + 4 + 3 * 4 = 28, aligned to 32, plus a 4
	 * byte slot: 36.
	 */
	public static final long SHALLOW_SIZE_OF_HASH_MAP = getShallowSizeOfInstanceOf(HashMap.class);

	/**
	 * One HashMap node (header, hash, key, value, next) plus its slot in the table.
	 */
	public static final long SHALLOW_SIZE_OF_HASH_MAP_ENTRY = align(OBJECT_HEADER_SIZE + 4 + 3 * REFERENCE_SIZE) + REFERENCE_SIZE;

	private MemorySizeUtils() {
	}

	/**
	 * Header plus the instance fields of the class and its superclasses, without what the fields
	 * refer to.
	 */
	public static long getShallowSizeOfInstanceOf(final Class<?> clazz) {
		if (clazz.isArray()) throw new IllegalArgumentException("clazz is an array class " + clazz);
		// Two threads may compute the same class at once; both store the same value.
		final Long cached = SHALLOW_SIZES.get(clazz);
		if (cached != null) return cached;
		long res = OBJECT_HEADER_SIZE;
		// Superclass fields count too. Padding is applied once to the total, not per class.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (final Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) continue;
				res += getFieldSize(field.getType());
			}
		}
		// E.g. IntLongMap.Entry: 12 + 4 (int) + 8 (long) + 4 (reference) = 28, aligned to 32.
		res = align(res);
		SHALLOW_SIZES.put(clazz, res);
		return res;
	}

	public static long getSizeOfPrimitiveArray(final int length, final int elementSize) {
		// Widened to long before multiplying, so large arrays do not overflow int. int[10] gives
		// 16 + 40 = 56.
		return align(ARRAY_HEADER_SIZE + (long) length * elementSize);
	}

	/**
	 * The object or array itself, without the objects it refers to.
	 */
	public static long getShallowSizeOf(final Object object) {
		if (object == null) return 0;
		final Class<?> clazz = object.getClass();
		// Object arrays count 4 bytes per element through getFieldSize, without the elements.
		if (clazz.isArray()) return getSizeOfPrimitiveArray(Array.getLength(object), getFieldSize(clazz.getComponentType()));
		return getShallowSizeOfInstanceOf(clazz);
	}

	public static long sizeOf(final boolean[] array) {
		return array == null ? 0 : getSizeOfPrimitiveArray(array.length, 1);
	}

	public static long sizeOf(final byte[] array) {
		return array == null ? 0 : getSizeOfPrimitiveArray(array.length, 1);
	}

	public static long sizeOf(final int[] array) {
		return array == null ? 0 : getSizeOfPrimitiveArray(array.length, 4);
	}

	public static long sizeOf(final float[] array) {
		return array == null ? 0 : getSizeOfPrimitiveArray(array.length, 4);
	}

	public static long sizeOf(final double[] array) {
		return array == null ? 0 : getSizeOfPrimitiveArray(array.length, 8);
	}

	public static long sizeOf(final String string) {
		if (string == null) return 0;
		// a Latin-1 string keeps a byte per char, others two bytes
		final int bytesPerChar = string.chars().allMatch(c -> c < 256) ? 1 : 2;
		// E.g. "abc" adds a byte array of 16 + 3 = 19, aligned to 24, to the String object.
		return getShallowSizeOfInstanceOf(String.class) + getSizeOfPrimitiveArray(string.length(), bytesPerChar);
	}

	/**
	 * A MemorySizeProvider reports its own size; arrays and collections count their elements too;
	 * other objects count only themselves.
	 */
	public static long sizeOf(final Object object) {
		if (object == null) return 0;
		// Checked first, so a provider that is also a collection or array reports only its own
		// size.
		if (object instanceof MemorySizeProvider) return ((MemorySizeProvider) object).getMemorySize();
		if (object instanceof String) return sizeOf((String) object);
		if (object instanceof Object[]) {
			long res = getShallowSizeOf(object);
			for (final Object element : (Object[]) object) res += sizeOf(element);
			return res;
		}
		if (object instanceof Collection) {
			// the backing array of a list or the table of a set
			final Collection<?> collection = (Collection<?>) object;
			long res = getShallowSizeOf(object) + getSizeOfPrimitiveArray(collection.size(), REFERENCE_SIZE);
			for (final Object element : collection) res += sizeOf(element);
			return res;
		}
		return getShallowSizeOf(object);
	}

	/**
	 * Follows all references of the validator and the schema, each object counted once. Fields of
	 * classes that the module system keeps closed are not followed, so this is a lower bound.
	 */
	public static long sizeOf(final Validator validator, final Schema schema) {
		// Identity set: each object counts once even when it equals another, and reference cycles
		// end.
		final Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		// Works from a queue instead of recursion, so deep object graphs do not overflow the
		// stack.
		final ArrayDeque<Object> todo = new ArrayDeque<>();
		if (validator != null) todo.add(validator);
		if (schema != null) todo.add(schema);
		long res = 0;
		while (!todo.isEmpty()) {
			final Object object = todo.poll();
			if (!visited.add(object)) continue;
			res += getShallowSizeOf(object);
			final Class<?> clazz = object.getClass();
			if (clazz.isArray()) {
				// Primitive arrays refer to nothing.
				if (clazz.getComponentType().isPrimitive()) continue;
				for (final Object element : (Object[]) object) addReferenced(todo, element);
				continue;
			}
			for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
				for (final Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
					try {
						// For closed modules, setAccessible throws a RuntimeException, which the
						// catch below takes.
						field.setAccessible(true);
						addReferenced(todo, field.get(object));
					} catch (RuntimeException | IllegalAccessException e) {
						// closed module, count the field as a reference only
					}
				}
			}
		}
		return res;
	}

	// shared objects of the runtime are not part of the size
	private static void addReferenced(final ArrayDeque<Object> todo, final Object object) {
		if (object == null) return;
		if (object instanceof Class || object instanceof ClassLoader || object instanceof Thread) return;
		todo.add(object);
	}

	private static int getFieldSize(final Class<?> type) {
		// Every reference is 4 bytes. boolean and byte fall through to 1.
		if (!type.isPrimitive()) return REFERENCE_SIZE;
		if (type == long.class || type == double.class) return 8;
		if (type == int.class || type == float.class) return 4;
		if (type == short.class || type == char.class) return 2;
		return 1;
	}

	private static long align(final long size) {
		// Rounds up to a multiple of 8: 28 gives 32, and 32 stays 32.
		return (size + 7) & ~7L;
	}
}
