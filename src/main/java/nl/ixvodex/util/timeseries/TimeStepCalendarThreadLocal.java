package nl.ixvodex.util.timeseries;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One lenient Gregorian calendar per thread for a time zone, for the time steps that walk local
 * wall-clock times. The week starts on Sunday: the times-of-week steps count from Sunday and set
 * DAY_OF_WEEK within the calendar's current week.
 */
public final class TimeStepCalendarThreadLocal extends ThreadLocal<Calendar> {
	/**
	 * Holds one entry per distinct zone, with zones matched by TimeZone.equals; this class never
	 * removes an entry.
	 */
	private static final ConcurrentHashMap<TimeZone, TimeStepCalendarThreadLocal> INSTANCES = new ConcurrentHashMap<>();

	private final TimeZone timeZone;

	/**
	 * Steps in the same zone share the instance, and so the calendar of a thread.
	 */
	public static TimeStepCalendarThreadLocal getInstance(final TimeZone timeZone) {
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		// TimeZone is mutable, so the instance keeps and is keyed by its own copy.
		final TimeZone copy = (TimeZone) timeZone.clone();
		// computeIfAbsent gives concurrent callers with equal zones the same instance, and so the
		// same per-thread calendar.
		return INSTANCES.computeIfAbsent(copy, TimeStepCalendarThreadLocal::new);
	}

	private TimeStepCalendarThreadLocal(final TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	protected Calendar initialValue() {
		// This is another clone, so the map key and the calendar of each thread never share one
		// mutable zone object.
		final GregorianCalendar res = new GregorianCalendar((TimeZone) timeZone.clone(), Locale.ROOT);
		// When lenient, out-of-range fields roll over instead of throwing; for example, hour 25
		// becomes 01:00 on the next day.
		res.setLenient(true);
		res.setFirstDayOfWeek(Calendar.SUNDAY);
		return res;
	}
}
