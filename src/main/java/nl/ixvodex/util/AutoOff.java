package nl.ixvodex.util;

/**
 * A switch that is on while a try-with-resources block runs:
 * {@code try (AutoOff ignored = autoOff.set()) {...}}. Nested blocks keep it on until the
 * outermost one closes.
 */
public final class AutoOff implements AutoCloseable {
	private int count = 0;

	public AutoOff set() {
		count++;
		return this;
	}

	public boolean isSet() {
		return count > 0;
	}

	@Override
	public void close() {
		// Closing more often than set would make count negative, and isSet would stay false after
		// a later set.
		if (count == 0) throw new IllegalStateException("AutoOff closed more often than set");
		count--;
	}
}
