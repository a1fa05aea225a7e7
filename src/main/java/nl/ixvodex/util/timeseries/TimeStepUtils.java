package nl.ixvodex.util.timeseries;

import java.text.ParseException;

import nl.ixvodex.util.TimeZoneUtils;

/**
 * Static helpers for time steps: reading a step from its id, ordering steps and the zone suffix of
 * their display text.
 */
public final class TimeStepUtils {
	private TimeStepUtils() {
	}

	/**
	 * Reads the id TimeStep.getId() writes: "NETS" (irregular), "ETS_…" (equidistant), "TOD_…",
	 * "TOW_…", "DTOD_…TZ_zone" or "DTOW_…TZ_zone".
	 *
	 * @throws ParseException when no kind of step accepts the id
	 */
	public static TimeStep parseTimeStep(final String id) throws ParseException {
		if (id == null) throw new IllegalArgumentException("id == null");
		// The irregular step is matched by its whole id and the other kinds by prefix.
		if (id.equals(IrregularTimeStep.INSTANCE.getId())) return IrregularTimeStep.INSTANCE;
		final TimeStep res;
		// No prefix starts another; "DTOD_" does not start with "TOD_", so the order of these
		// tests does not matter.
		if (id.startsWith("ETS_")) {
			res = SimpleEquidistantTimeStep.getInstance(id);
		} else if (id.startsWith("TOD_")) {
			res = TimesOfDayTimeStep.getInstance(id);
		} else if (id.startsWith("TOW_")) {
			res = TimesOfWeekTimeStep.getInstance(id);
		} else if (id.startsWith("DTOD_")) {
			res = TimesOfDayDaylightSavingTimeStep.getInstance(id);
		} else if (id.startsWith("DTOW_")) {
			res = TimesOfWeekDaylightSavingTimeStep.getInstance(id);
		} else {
			res = null;
		}
		// A null from getInstance and an unknown prefix both end in this ParseException, with
		// error offset 0.
		if (res == null) throw new ParseException("Invalid time step id " + id, 0);
		return res;
	}

	/**
	 * Orders steps from fine to coarse: by maximum step, then minimum step, then kind and id.
	 * Only equal steps compare as 0.
	 */
	public static int compare(final TimeStep timeStep1, final TimeStep timeStep2) {
		// Two nulls give 0. A single null throws NullPointerException at equals or at the getters
		// below.
		if (timeStep1 == timeStep2) return 0;
		if (timeStep1.equals(timeStep2)) return 0;
		int res = Long.compare(timeStep1.getMaximumStepMillis(), timeStep2.getMaximumStepMillis());
		if (res != 0) return res;
		res = Long.compare(timeStep1.getMinimumStepMillis(), timeStep2.getMinimumStepMillis());
		if (res != 0) return res;
		res = Integer.compare(timeStep1.getType().getIntId(), timeStep2.getType().getIntId());
		if (res != 0) return res;
		// Unequal steps of the same kind and step sizes are ordered by id text, so the order stays
		// total.
		return timeStep1.getId().compareTo(timeStep2.getId());
	}

	/**
	 * Appends the zone, e.g. "6:00 GMT+1"; text stays as it is for offset 0.
	 */
	public static String postFixTimeZoneString(final String text, final long timeZoneOffsetMillis) {
		// The offset is in millis, so one hour east of UTC is 3_600_000.
		if (timeZoneOffsetMillis == 0) return text;
		return text + ' ' + TimeZoneUtils.getTimeZoneString(timeZoneOffsetMillis);
	}
}
