/*
 * Makes a Date whose value is fixed when it is constructed: each setter it overrides throws
 * UnsupportedOperationException, so code that receives the instance can read it but cannot change
 * it through these methods.
 */
package nl.ixvodex.util;

import java.util.Date;

/**
 * Date that can be handed out and cached safely: every setter throws.
 */
@SuppressWarnings("deprecation")
public final class UnmodifiableDate extends Date {
	/**
	 * Takes milliseconds since the epoch, as Date(long) does; this is the only place the value is
	 * set.
	 */
	public UnmodifiableDate(final long time) {
		super(time);
	}

	@Override
	public void setTime(final long time) {
		// Throwing, rather than ignoring the call, makes an attempted change fail at once instead
		// of leaving the caller with a value it believes it changed.
		throw new UnsupportedOperationException("UnmodifiableDate");
	}

	@Override
	public void setYear(final int year) {
		throw new UnsupportedOperationException("UnmodifiableDate");
	}

	@Override
	public void setMonth(final int month) {
		throw new UnsupportedOperationException("UnmodifiableDate");
	}

	@Override
	public void setDate(final int date) {
		throw new UnsupportedOperationException("UnmodifiableDate");
	}

	@Override
	public void setHours(final int hours) {
		throw new UnsupportedOperationException("UnmodifiableDate");
	}

	@Override
	public void setMinutes(final int minutes) {
		throw new UnsupportedOperationException("UnmodifiableDate");
	}

	@Override
	public void setSeconds(final int seconds) {
		throw new UnsupportedOperationException("UnmodifiableDate");
	}
}
