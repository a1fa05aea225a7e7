package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Static helpers for reflection; the private constructor keeps it from being instantiated.
 */
public final class ClassUtils {
	private ClassUtils() {
	}

	/**
	 * Loads and initialises the class (so e.g. a JDBC driver registers itself). A null class loader
	 * means the loader of this class.
	 */
	public static Class<?> loadClass(final ClassLoader classLoader, final String className) throws ClassNotFoundException {
		final ClassLoader loader = classLoader == null ? ClassUtils.class.getClassLoader() : classLoader;
		return Class.forName(className, true, loader);
	}

	/**
	 * @return the public static void main(String[]) method of the class
	 * @throws NoSuchMethodException when the class has no such method
	 */
	public static Method getMainMethod(final Class<?> clazz) throws NoSuchMethodException {
		// getMethod finds only public methods, inherited ones included, but an instance main or
		// one returning a value would still match; hence the check below.
		final Method res = clazz.getMethod("main", String[].class);
		if (!Modifier.isStatic(res.getModifiers()) || res.getReturnType() != void.class)
			throw new NoSuchMethodException(clazz.getName() + ".main(String[]) is not a public static void method");
		return res;
	}

	/**
	 * The values of the public static final fields of type T declared in the class itself, in
	 * declaration order. Called from the class's own static initialiser it returns the constants
	 * assigned so far; fields still null are skipped.
	 */
	public static <T> T[] getPredefinedInstances(final Class<T> clazz) {
		final ArrayList<T> res = new ArrayList<>();
		for (final Field field : clazz.getDeclaredFields()) {
			final int modifiers = field.getModifiers();
			if (!Modifier.isPublic(modifiers) || !Modifier.isStatic(modifiers) || !Modifier.isFinal(modifiers)) continue;
			// Fields declared as a subtype of T count too; fields of other types are passed over.
			if (!clazz.isAssignableFrom(field.getType())) continue;
			final Object value;
			try {
				value = field.get(null);
			} catch (IllegalAccessException e) {
				// Rethrown unchecked, so callers need no throws clause.
				throw new RuntimeException(e);
			}
			if (value != null) res.add(clazz.cast(value));
		}
		@SuppressWarnings("unchecked")
		final T[] array = (T[]) Array.newInstance(clazz, res.size());
		return res.toArray(array);
	}
}
