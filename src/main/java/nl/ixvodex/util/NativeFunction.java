package nl.ixvodex.util;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

/**
 * A function of a native library, called through JNA. The library is bound on the first call, so a
 * NativeFunction can be created where its library is absent.
 * Arguments: a String is passed as an ANSI char*, null as NULL, an Integer as a 32-bit value, a byte[],
 * int[] or long[] by pointer and copied back after the call, and a StringBuffer as an output text
 * buffer of its capacity, whose content is replaced by the text the function wrote.
 */
public final class NativeFunction {
	/**
	 * Windows API functions use stdcall on 32-bit Windows; everywhere else there is one C convention.
	 */
	private static final boolean STDCALL = Platform.isWindows() && !Platform.is64Bit();

	private final String library;
	private final String function;
	private volatile Function nativeFunction = null;

	public NativeFunction(final String library, final String function) {
		this.library = library;
		this.function = function;
	}

	public int invokeInt(final Object... args) {
		return (Integer) invoke(Integer.class, args);
	}

	/**
	 * Calls a function that returns a pointer, which is 64 bits wide on a 64-bit JVM.
	 */
	public long invokePointer(final Object... args) {
		return Pointer.nativeValue((Pointer) invoke(Pointer.class, args));
	}

	private Object invoke(final Class<?> returnType, final Object... args) {
		Function nativeFunction = this.nativeFunction;
		if (nativeFunction == null) {
			// A stdcall name is decorated only on 32-bit Windows: _name@16 is plain name elsewhere
			final String name = !STDCALL && function.matches("_\\w+@\\d+") ? function.substring(1, function.indexOf('@')) : function;
			nativeFunction = Function.getFunction(library, name, STDCALL ? Function.ALT_CONVENTION : Function.C_CONVENTION);
			this.nativeFunction = nativeFunction;
		}
		final Object[] nativeArgs = args.clone();
		for (int i = 0; i < args.length; i++) {
			if (!(args[i] instanceof StringBuffer)) continue;
			// One byte more than the capacity, so a text that fills it is still terminated
			nativeArgs[i] = new byte[((StringBuffer) args[i]).capacity() + 1];
		}
		final Object res = nativeFunction.invoke(returnType, nativeArgs);
		for (int i = 0; i < args.length; i++) {
			if (!(args[i] instanceof StringBuffer)) continue;
			final StringBuffer buffer = (StringBuffer) args[i];
			buffer.setLength(0);
			buffer.append(Native.toString((byte[]) nativeArgs[i]));
		}
		return res;
	}

	/**
	 * The NUL-terminated ANSI text at a native address.
	 */
	public static String getStringAt(final long address) {
		return new Pointer(address).getString(0);
	}
}
