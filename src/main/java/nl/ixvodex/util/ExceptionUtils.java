package nl.ixvodex.util;

public final class ExceptionUtils {
	private ExceptionUtils() {
	}

	/**
	 * @return the last cause in the chain, or the throwable itself when it has no cause
	 */
	public static Throwable getDeepestCause(final Throwable throwable) {
		Throwable res = throwable;
		// The bound guards against a cause chain that loops back.
		for (int i = 0; i < 1000; i++) {
			final Throwable cause = res.getCause();
			// cause == res stops at a throwable that is its own cause.
			if (cause == null || cause == res) return res;
			res = cause;
		}
		return res;
	}

	/**
	 * A readable, never null message. A wrapper whose message is only its cause's toString (as
	 * new RuntimeException(cause) gives) is passed over for the cause's message. Without any
	 * message the class name is returned, e.g. "java.lang.NullPointerException".
	 */
	public static String getMessage(final Throwable throwable) {
		if (throwable == null) return "null";
		Throwable t = throwable;
		for (int i = 0; i < 1000; i++) {
			final String message = t.getMessage();
			final Throwable cause = t.getCause();
			final boolean hasCause = cause != null && cause != t;
			// Example: new RuntimeException(new IOException("disk full")) has the message
			// "java.io.IOException: disk full", which equals the cause's toString, so "disk full"
			// is returned.
			if (message != null && !message.trim().isEmpty() && !(hasCause && message.equals(cause.toString()))) return message;
			if (!hasCause) break;
			t = cause;
		}
		// Class name of the last throwable looked at, the deepest one when no message was found.
		return t.getClass().getName();
	}

	/**
	 * Throws the given throwable (e.g. the cause of an ExecutionException) as it is: an Exception or
	 * Error unchanged, any other Throwable wrapped in a RuntimeException. Never returns normally.
	 */
	public static void rethrowException(final Throwable throwable) throws Exception {
		if (throwable instanceof Exception) throw (Exception) throwable;
		if (throwable instanceof Error) throw (Error) throwable;
		// null fails both instanceof tests above, so it is only reached here.
		if (throwable == null) throw new NullPointerException("throwable == null");
		throw new RuntimeException(throwable);
	}
}
