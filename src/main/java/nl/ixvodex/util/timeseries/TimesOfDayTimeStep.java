/*
 * Models a time step whose valid instants are a fixed set of times of day (milliseconds after
 * local midnight) that repeat every day, shifted to UTC by one raw time-zone offset. Instances
 * come from parsing a "TOD_" id, from the package-private constructor or from the unmarshaller;
 * the constructor sorts and validates the times and derives the minimum and maximum step,
 * including the step over midnight. When all steps are equal, each navigation method uses grid
 * arithmetic anchored at firstTimeGMT. Otherwise it splits an instant into a local midnight and a
 * time of day and binary-searches the sorted times, wrapping to the previous or next day at the
 * ends.
 */
package nl.ixvodex.util.timeseries;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class TimesOfDayTimeStep implements TimeStep {

	/**
	 * Sorted ascending without duplicates; every binary search and the index wrap in
	 * fillTimesArray depend on this order.
	 */
	private final int[] timesOfDay;
	/**
	 * Added to a UTC time to get local time; getInstance uses 0 when the id has no TZ part.
	 */
	private final long timeZoneOffsetMillis;
	/**
	 * UTC instant of the first time of day on the epoch day, used as the grid origin when the step
	 * is constant; e.g. times 0 and 12h with offset 3_600_000 give -3_600_000.
	 */
	private final long firstTimeGMT;

	/**
	 * Step between two consecutive times when all steps (including the one over midnight) are equal;
	 * Long.MIN_VALUE otherwise.
	 */
	private final long constantStepMillis;
	/**
	 * Includes the step from the last time over midnight to the first; a single time gives one
	 * full day.
	 */
	private final long minimumStepMillis;
	private final long maximumStepMillis;
	/**
	 * When non-null it replaces the generated text in toString; getInstance, forTimeZone and the
	 * unmarshaller pass null.
	 */
	private final String label;
	private final String id;

	/**
	 * @param id the string that has to be parsed
	 * @return timesOfDay timeStep; null if parsing fails
	 */
	public static TimesOfDayTimeStep getInstance(final String id) {
		if (id == null) {
			throw new IllegalArgumentException("id == null");
		}
		if (!id.startsWith("TOD_")) {
			return null;
		}
		if (id.length() == "TOD_".length()) {
			return null;
		}
		try {
			// Only the first "TZ" counts; everything after it is handed to TimeZoneUtils as the
			// offset text.
			final int tzPos = id.indexOf("TZ");
			final String timesText = //
					tzPos == -1 ? //
							id.substring("TOD_".length()) : //
							id.substring("TOD_".length(), tzPos);
			// E.g. "TOD_6_18:30" yields the pieces "6" and "18:30", parsed to 21_600_000 and
			// 66_600_000.
			final String[] timesTexts = TextUtils.split(timesText, '_');
			final String timeZoneText = tzPos == -1 ? null : id.substring(tzPos + "TZ".length());
			final int[] times = new int[timesTexts.length];
			for (int i = 0; i < timesTexts.length; i++) {
				times[i] = parseTime(timesTexts[i]);
			}
			final long rawTimeZoneOffset = timeZoneText == null ? 0 : TimeZoneUtils.parseRawTimeZoneOffset(timeZoneText);
			return new TimesOfDayTimeStep(times, rawTimeZoneOffset, null);
		}
		catch (Exception e) {
			return null;
		}
	}

	TimesOfDayTimeStep(final int[] timesOfDay, final long timeZoneOffsetMillis, final String label) {
		if (timesOfDay == null) {
			throw new IllegalArgumentException("timesOfDay == null");
		}
		this.timesOfDay = IntArrayUtils.copyOf(timesOfDay);
		// Callers may pass times in any order; the id and toString therefore always list them
		// ascending.
		Arrays.sort(this.timesOfDay);
		// Checked after sorting, so duplicates are neighbours wherever they started in the input.
		if (IntArrayUtils.containsDuplicates(this.timesOfDay)) {
			throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfDay)");
		}
		this.timeZoneOffsetMillis = timeZoneOffsetMillis;
		final long minStepMillis = detectMinStepMillis(this.timesOfDay);
		final long maxStepMillis = detectMaxStepMillis(this.timesOfDay);
		this.minimumStepMillis = minStepMillis;
		this.maximumStepMillis = maxStepMillis;
		// E.g. 0, 6h, 12h, 18h give 6h for every step, including the wrap 0 - (18h - 24h), so the
		// step is constant at 21_600_000.
		this.constantStepMillis = minStepMillis == maxStepMillis ? minStepMillis : Long.MIN_VALUE;
		this.firstTimeGMT = this.timesOfDay[0] - timeZoneOffsetMillis;
		this.label = label;
		// Must run last because it reads the sorted times and the offset.
		id = generateId();
	}

	public int getTimesOfDayCount() {
		return timesOfDay.length;
	}

	/**
	 * Index refers to the sorted order, not the order given to the constructor.
	 */
	public int getTimeOfDay(final int index) {
		return timesOfDay[index];
	}

	private String generateId() {
		final StringBuilder res = new StringBuilder(10);
		res.append("TOD");
		for (final int timeOfDay : timesOfDay) {
			res.append('_');
			formatTime(timeOfDay, res);
		}
		// Omitting a zero offset matches getInstance, which treats a missing TZ part as offset 0.
		if (timeZoneOffsetMillis != 0) {
			res.append("TZ" + TimeZoneUtils.toRawTimeZoneOffSetString(timeZoneOffsetMillis));
		}
		return res.toString();
	}

	/**
	 * Writes the shortest form that keeps the value, padding later fields to fixed widths so
	 * parseTime can read them back; e.g. 45_296_007 becomes "12:34:56.007" and 21_600_000 becomes
	 * "6".
	 */
	private static void formatTime(final int timeOfDay, final StringBuilder res) {
		final int hours = timeOfDay / 3_600_000;
		final int minutes = (timeOfDay % 3_600_000) / 60_000;
		final int seconds = (timeOfDay % 60_000) / 1_000;
		final int millis = timeOfDay % 1_000;
		res.append(hours);
		if (minutes == 0 && seconds == 0 && millis == 0) {
			return;
		}
		res.append(':');
		if (minutes < 10) {
			res.append('0');
		}
		res.append(minutes);
		if (seconds == 0 && millis == 0) {
			return;
		}
		res.append(':');
		if (seconds < 10) {
			res.append('0');
		}
		res.append(seconds);
		if (millis == 0) {
			return;
		}
		res.append('.');
		if (millis < 10) {
			res.append('0');
		}
		if (millis < 100) {
			res.append('0');
		}
		res.append(millis);
	}

	/**
	 * @param text hh:mm:ss.ms text
	 * @return time in millis
	 */
	private static int parseTime(final String text) {
		// The hour field has free width, while minutes and seconds are read as exactly two digits
		// and millis as three; e.g. "7:05:09.250" gives 25_509_250.
		final int minutePos = text.indexOf(':');
		final int secondPos = minutePos == -1 ? -1 : text.indexOf(':', minutePos + 1);
		final int millisPos = secondPos == -1 ? -1 : text.indexOf('.', secondPos + 1);
		final String hourText = minutePos == -1 ? text : text.substring(0,minutePos);
		// Multiplied in long before narrowing to int.
		int res = (int)(Integer.parseInt(hourText) * 3_600_000L);
		if (minutePos == -1) {
			return res;
		}
		final String minuteText = text.substring(minutePos + 1, minutePos + 3);
		res = (int)(res + Integer.parseInt(minuteText) * 60_000L);
		if (secondPos == -1) {
			return res;
		}
		final String secondText = text.substring(secondPos + 1, secondPos + 3);
		res = (int)(res + Integer.parseInt(secondText) * 1_000L);
		if (millisPos == -1) {
			return res;
		}
		final String millisText = text.substring(millisPos + 1, millisPos + 4);
		res += Integer.parseInt(millisText);
		return res;
	}

	@Override
	public long previousTime(final long time) {
		if (time == Long.MIN_VALUE) {
			throw new IllegalArgumentException("time == Long.MIN_VALUE");
		}

		if (constantStepMillis != Long.MIN_VALUE) {
			// An off-grid time has its previous time at the grid point below it, not one full step
			// back.
			if ((time - firstTimeGMT) % constantStepMillis != 0) {
				return DateUtils.floorTime(time, firstTimeGMT, constantStepMillis);
			}
			return time - constantStepMillis;
		}
		// floorMod keeps the time of day within [0, 86_400_000) also for instants before the
		// epoch, so pureDay is always the UTC instant of local midnight.
		final int timeOfDay = (int) Math.floorMod(time + timeZoneOffsetMillis, 86_400_000L);
		final long pureDay = time - timeOfDay;
		final int i = Arrays.binarySearch(timesOfDay, timeOfDay);
		// A hit steps to the entry before it so the result is strictly earlier; a miss takes the
		// entry below the insertion point. E.g. times 6h, 18h, 20h and time 5h give insertion
		// point 0 and index -1, so the result is 20h on the previous day.
		final int index = i < 0 ? -(i + 1) - 1 : i - 1;
		if (index < 0) {
			return pureDay - 86_400_000 + timesOfDay[timesOfDay.length - 1];
		}
		else {
			return pureDay + timesOfDay[index];
		}
	}

	@Override
	public long nextTime(final long time) {
		if (time == Long.MAX_VALUE) {
			throw new IllegalArgumentException("time == Long.MAX_VALUE");
		}
		if (constantStepMillis != Long.MIN_VALUE) {
			if ((time - firstTimeGMT) % constantStepMillis != 0) {
				return DateUtils.ceilTime(time, firstTimeGMT, constantStepMillis);
			}
			return time + constantStepMillis;
		}
		final int timeOfDay = (int) Math.floorMod(time + timeZoneOffsetMillis, 86_400_000L);
		final long pureDay = time - timeOfDay;
		int i = Arrays.binarySearch(timesOfDay, timeOfDay);
		// A hit moves to the next entry so the result is strictly later; a miss uses the insertion
		// point directly, which may be one past the end.
		final int index = i < 0 ? -(i + 1) : i + 1;
		if (index == timesOfDay.length) {
			return pureDay + 86_400_000 + timesOfDay[0];
		}
		else {
			return pureDay + timesOfDay[index];
		}
	}

	@Override
	public long nearestTime(final long time) {
		if (time == Long.MIN_VALUE) {
			throw new IllegalArgumentException("time == Long.MIN_VALUE");
		}
		if (time == Long.MAX_VALUE) {
			throw new IllegalArgumentException("time == Long.MAX_VALUE");
		}
		if (constantStepMillis != Long.MIN_VALUE) {
			return DateUtils.roundTime(time, firstTimeGMT, constantStepMillis);
		}
		final int timeOfDay = (int) Math.floorMod(time + timeZoneOffsetMillis, 86_400_000L);
		final long pureDay = time - timeOfDay;
		final int i = Arrays.binarySearch(timesOfDay, timeOfDay);
		// A time that is already valid is its own nearest time.
		if (i >= 0) {
			return time;
		}
		final int index = -(i + 1);
		final long res1, res2;
		// Between the last time and midnight, the candidates are today's last time and tomorrow's
		// first.
		if (index == timesOfDay.length) {
			res1 = pureDay + timesOfDay[timesOfDay.length - 1];
			res2 = pureDay + 86_400_000 + timesOfDay[0];
		}
		else if (index == 0) {
			res1 = pureDay - 86_400_000 + timesOfDay[timesOfDay.length - 1];
			res2 = pureDay + timesOfDay[0];
		}
		else {
			res1 = pureDay + timesOfDay[index - 1];
			res2 = pureDay + timesOfDay[index];
		}
		// Ties go to the earlier candidate; e.g. times 6h, 18h, 20h and time 19h give 18h.
		return Math.abs(time - res1) <= Math.abs(time - res2) ? res1 : res2;
	}

	@Override
	public long previousTime(final long time, final int nrOfTimes) {
		// A count of zero or less returns the time unchanged.
		long res = time;
		for (int i = 0; i < nrOfTimes; i++) {
			res = previousTime(res);
		}
		return res;
	}

	@Override
	public long nextTime(final long time, final int nrOfTimes) {
		if (constantStepMillis != Long.MIN_VALUE) {
			if ((time - firstTimeGMT) % constantStepMillis != 0) {
				// The rounding up to the grid counts as the first of the steps, so only nrOfTimes
				// - 1 full steps follow.
				return DateUtils.ceilTime(time, firstTimeGMT, constantStepMillis) + (nrOfTimes - 1) * constantStepMillis;
			}
			return time + nrOfTimes * constantStepMillis;
		}
		long res = time;
		for (int i = 0; i < nrOfTimes; i++) {
			res = nextTime(res);
		}
		return res;
	}

	@Override
	public int indexOfTime(final long time, final long startTime) {
		if (time < startTime) {
			throw new IllegalArgumentException("time < startTime");
		}
		if (time == Long.MIN_VALUE) {
			return -1;
		}
		if (time == Long.MAX_VALUE) {
			return -1;
		}
		if (constantStepMillis != Long.MIN_VALUE) {
			if ((time - firstTimeGMT) % constantStepMillis != 0) {
				throw new IllegalArgumentException("!isValidTime(startTime)");
			}
			if (time < startTime) {
				return -1;
			}
			// An off-grid startTime leaves a remainder here and gives -1.
			final long delta = time - startTime;
			if (delta % constantStepMillis != 0) {
				return -1;
			}
			return (int)(delta / constantStepMillis);
		}
		final int startTimeOfDay = (int) Math.floorMod(startTime + timeZoneOffsetMillis, 86_400_000L);
		final long startPureDay = startTime - startTimeOfDay;
		final int startIndex = Arrays.binarySearch(timesOfDay, startTimeOfDay);
		if (startIndex < 0) {
			throw new IllegalArgumentException("!isValidTime(startTime)");
		}
		final int timeOfDay = (int) Math.floorMod(time + timeZoneOffsetMillis, 86_400_000L);
		final long pureDay = time - timeOfDay;
		final int index = Arrays.binarySearch(timesOfDay, timeOfDay);
		if (index < 0) {
			throw new IllegalArgumentException("!isValidTime(time)");
		}

		// Both pureDay values are local midnights under the same offset, so their difference is a
		// whole number of days and the division below is exact.
		if (pureDay == startPureDay) {
			return index - startIndex;
		}
		final int wholeDays = ((int)((pureDay - startPureDay) / 86_400_000)) - 1;
		// Counts the rest of the start day, the full days between and the entries before time on
		// its day. E.g. times 6h, 18h, 20h, start 18h on day D and time 6h on day D+2: wholeDays
		// 1, giving 3 + 3 - 1 + 0 = 5.
		return wholeDays * (timesOfDay.length) + timesOfDay.length - startIndex + index;
	}

	@Override
	public Period getAggregationPeriod(final long time) {
		if (!isValidTime(time)) {
			throw new IllegalArgumentException(new Date(time) + " is not valid according to time step " + this);
		}
		// The period runs from the valid time before this one up to it.
		return new Period(previousTime(time), time);
	}

	@Override
	public int getNrOfTimesInPeriod(final Period period) {
		if (period == Period.NEVER) {
			return 0;
		}
		long start = period.getStartTime();
		// Start snaps forward and end snaps back to valid times; if they cross, the period holds
		// no valid time.
		if (!isValidTime(start)) {
			start = nextTime(start);
		}
		long end = period.getEndTime();
		if (!isValidTime(end)) {
			end = previousTime(end);
		}
		if (start > end) {
			return 0;
		}
		return indexOfTime(end, start) + 1;
	}

	@Override
	public boolean isEquidistantMillis() {
		return constantStepMillis != Long.MIN_VALUE;
	}

	@Override
	public long getStepMillis() {
		return constantStepMillis;
	}

	@Override
	public long getTimeZoneOffset() {
		return timeZoneOffsetMillis;
	}

	@Override
	public long[] createTimesArray(final Period period) {
		if (period == Period.ANY_TIME) {
			throw new IllegalArgumentException("period == Period.ANY_TIME");
		}
		if (!isValidTime(period.getStartTime())) {
			throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
		}
		if (!isValidTime(period.getEndTime())) {
			throw new IllegalArgumentException("!isValidTime(period.getEndTime())");
		}
		// Both ends are valid here, so the count includes both of them.
		final int size = getNrOfTimesInPeriod(period);
		final long[] res = new long[size];
		fillTimesArray(res, 0, res.length, period.getStartTime());
		return res;
	}

	@Override
	public void fillTimesArray(final long[] times, final int pos, final int length, final long startTime) {
		LongArrayUtils.checkArg("times", times, pos, length);
		if (startTime == Long.MIN_VALUE) {
			throw new IllegalArgumentException("startTime == Long.MIN_VALUE");
		}
		if (startTime == Long.MAX_VALUE) {
			throw new IllegalArgumentException("startTime == Long.MAX_VALUE");
		}
		if (!isValidTime(startTime)) {
			throw new IllegalArgumentException("!isValidTime(period.getEndTime())");
		}
		if (constantStepMillis != Long.MIN_VALUE) {
			long time = startTime;
			times[pos] = time;
			final long millis = constantStepMillis;
			for (int i = pos + 1, n = pos + length; i < n; i++) {
				time += millis;
				times[i] = time;
			}
			return;
		}
		final int timeOfDay = (int) Math.floorMod(startTime + timeZoneOffsetMillis, 86_400_000L);
		long pureDay = startTime - timeOfDay;
		int index = Arrays.binarySearch(timesOfDay, timeOfDay);
		if (index < 0) {
			throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
		}
		times[pos] = startTime;
		// Walks the sorted times, moving to the next local day each time the index passes the last
		// entry.
		for (int i = pos + 1, n = pos + length; i < n; i++) {
			index++;
			if (index == timesOfDay.length) {
				index = 0;
				pureDay += 86_400_000;
			}
			times[i] = pureDay + timesOfDay[index];
		}
	}

	@Override
	public TimesOfDayTimeStep forTimeZone(final TimeZone timeZone) {
		if (timeZone == null) {
			throw new IllegalArgumentException("timeZone == null");
		}
		// A daylight-saving zone would need more than the one fixed offset this class keeps.
		if (timeZone.useDaylightTime()) {
			throw new IllegalArgumentException("timeZone.useDaylightTime()");
		}
		if (timeZone.getRawOffset() == timeZoneOffsetMillis) {
			// Returning this also keeps any label, while a new instance drops it.
			return this;
		}
		else {
			return new TimesOfDayTimeStep(timesOfDay, timeZone.getRawOffset(), null);
		}
	}

	@Override
	public long getMinimumStepMillis() {
		return minimumStepMillis;
	}

	@Override
	public long getMaximumStepMillis() {
		return maximumStepMillis;
	}

	@Override
	public boolean isValidTime(final long time) {
		if (time == Long.MIN_VALUE) {
			return false;
		}
		if (time == Long.MAX_VALUE) {
			return false;
		}
		if (constantStepMillis != Long.MIN_VALUE) {
			return (time - firstTimeGMT) % constantStepMillis == 0;
		}

		final int timeOfDay = (int) Math.floorMod(time + timeZoneOffsetMillis, 86_400_000L);
		return Arrays.binarySearch(timesOfDay, timeOfDay) >= 0;
	}

	@Override
	public TimeStepType getType() {
		return TimeStepType.TIMES_OF_DAY;
	}

	@Override
	public String getId() {
		return id; // instances of this class are immutable
	}

	@Override
	public boolean isRegular() {
		return true;
	}

	@Override
	public void marshal(final DataOutput out) throws IOException {
		out.writeInt(timesOfDay.length);
		for (final int timeOfDay : timesOfDay) {
			out.writeInt(timeOfDay);
		}
		// Written as int to match the readInt in getUnmarshaller; the field order must stay the
		// same in both, and the label is not written.
		out.writeInt((int)timeZoneOffsetMillis);
	}

	public static TimeStepUnmarshaller getUnmarshaller() {
		return in -> {
			final int count = in.readInt();
			final int[] times = new int[count];
			for (int i = 0; i < times.length; i++) {
				times[i] = in.readInt();
			}
			final long timeZoneOffset = in.readInt();
			// The constructor sorts and checks the read times again.
			return new TimesOfDayTimeStep(times, timeZoneOffset, null);
		};
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Compares cached hashes first as a cheap rejection; the label and id play no part in
		// equality.
		if (hashCode() != o.hashCode()) {
			return false;
		}
		final TimesOfDayTimeStep that = (TimesOfDayTimeStep)o;
		if (timeZoneOffsetMillis != that.timeZoneOffsetMillis) {
			return false;
		}
		return Arrays.equals(timesOfDay, that.timesOfDay);
	}

	private int cachedHashCode = 0;

	@Override
	public int hashCode() {
		int h = cachedHashCode;
		// Zero means not computed yet, so a hash that really is zero is recomputed on each call.
		if (h != 0) {
			return h;
		}
		h = Arrays.hashCode(timesOfDay);
		h = 31 * h + (int)(timeZoneOffsetMillis ^ (timeZoneOffsetMillis >>> 32));
		cachedHashCode = h;
		return h;
	}

	private String cachedToString = null;

	@Override
	public String toString() {
		// A label, when present, is returned as given without any offset text.
		if (label != null) {
			return label;
		}
		String res = cachedToString;
		if (res != null) {
			return res;
		}
		// Unlike formatTime, minutes are always shown; e.g. 6h and 18:30 give "6:00 18:30" before
		// the zone suffix is added.
		StringBuilder sb = new StringBuilder(timesOfDay.length * 10);
		for (final int timeOfDay : timesOfDay) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			final int hours = (int)(timeOfDay / 3_600_000L);
			final int minutes = (int)((timeOfDay % 3_600_000L) / 60_000L);
			final int seconds = (int)((timeOfDay % 60_000L) / 1_000);
			final int millis = timeOfDay % 1_000;
			sb.append(hours);
			sb.append(':');
			if (minutes < 10) {
				sb.append('0');
			}
			sb.append(minutes);
			if (seconds == 0 && millis == 0) {
				continue;
			}
			sb.append(':');
			if (seconds < 10) {
				sb.append('0');
			}
			sb.append(seconds);
			if (millis == 0) {
				continue;
			}
			sb.append('.');
			if (millis < 10) {
				sb.append('0');
			}
			if (millis < 100) {
				sb.append('0');
			}
			sb.append(millis);
		}
		res = TimeStepUtils.postFixTimeZoneString(sb.toString(), timeZoneOffsetMillis);
		cachedToString = res;
		return res;
	}

	@Override
	public int compareTo(final TimeStep o) {
		return TimeStepUtils.compare(this, o);
	}

	private static long detectMinStepMillis(final int[] timesOfDay) {
		if (timesOfDay.length == 1) {
			return 86_400_000;
		}
		// Starts from the step over midnight; e.g. times 6h, 18h, 20h give 6h - (20h - 24h) = 10h,
		// then the inner steps 12h and 2h make the minimum 2h.
		final int lastDayTime = timesOfDay[timesOfDay.length - 1] - 86_400_000;
		int previousTime = timesOfDay[0];
		int res = previousTime - lastDayTime;
		for (int i = 1; i < timesOfDay.length; i++) {
			final int time = timesOfDay[i];
			final int step = time - previousTime;
			if (step < res) {
				res = step;
			}
			previousTime = time;
		}
		return res;
	}

	private static long detectMaxStepMillis(final int[] timesOfDay) {
		if (timesOfDay.length == 1) {
			return 86_400_000;
		}
		final int lastDayTime = timesOfDay[timesOfDay.length - 1] - 86_400_000;
		int previousTime = timesOfDay[0];
		// Same wrap seed as detectMinStepMillis; for 6h, 18h, 20h the maximum is 12h.
		int res = previousTime - lastDayTime;
		for (int i = 1; i < timesOfDay.length; i++) {
			final int time = timesOfDay[i];
			final int step = time - previousTime;
			if (step > res) {
				res = step;
			}
			previousTime = time;
		}
		return res;
	}
}
