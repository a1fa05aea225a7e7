package nl.ixvodex.util.timeseries;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;

/**
 * Time step with a constant number of millis between two times. The valid times are the multiples
 * of the step in local time at a fixed offset from UTC, so a day step with offset +1h lies at
 * local midnight, 23:00 UTC. Instances are immutable.
 */
public final class SimpleEquidistantTimeStep implements TimeStep {
	/**
	 * Its id is "ETS_0:10"; the id of DAY is "ETS_24".
	 */
	public static final SimpleEquidistantTimeStep TEN_MINUTES = new SimpleEquidistantTimeStep(600_000L, 0L);
	public static final SimpleEquidistantTimeStep DAY = new SimpleEquidistantTimeStep(86_400_000L, 0L);

	private final long stepMillis;
	private final long timeZoneOffsetMillis;
	private final String id;

	/**
	 * Id form: "ETS_" then the step as hours[:mm[:ss[.mmm]]], hours not wrapped at 24, then an
	 * optional "TZ" raw offset. "ETS_0:10" is ten minutes, "ETS_24TZ1" a day at local midnight
	 * in GMT+1.
	 *
	 * @return null when the id is not of this form
	 */
	public static SimpleEquidistantTimeStep getInstance(final String id) {
		if (id == null) throw new IllegalArgumentException("id == null");
		if (!id.startsWith("ETS_")) return null;
		try {
			// The first "TZ" splits the step from the offset; step text holds only digits, ':' and
			// '.'.
			final int tzPos = id.indexOf("TZ");
			final String stepText = tzPos == -1 ? id.substring("ETS_".length()) : id.substring("ETS_".length(), tzPos);
			final long offset = tzPos == -1 ? 0 : TimeZoneUtils.parseRawTimeZoneOffset(id.substring(tzPos + "TZ".length()));
			return new SimpleEquidistantTimeStep(parseStep(stepText), offset);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The step must be positive because offGrid divides by it. The offset may be negative.
	 */
	SimpleEquidistantTimeStep(final long stepMillis, final long timeZoneOffsetMillis) {
		if (stepMillis <= 0) throw new IllegalArgumentException("stepMillis <= 0");
		this.stepMillis = stepMillis;
		this.timeZoneOffsetMillis = timeZoneOffsetMillis;
		final StringBuilder res = new StringBuilder(12);
		res.append("ETS_");
		formatStep(stepMillis, res);
		if (timeZoneOffsetMillis != 0) res.append("TZ").append(TimeZoneUtils.toRawTimeZoneOffSetString(timeZoneOffsetMillis));
		id = res.toString();
	}

	/**
	 * Trailing zero fields are dropped: 86,400,000 gives "24" and 600,000 gives "0:10".
	 */
	private static void formatStep(final long step, final StringBuilder res) {
		// Hours are not reduced modulo 24: a 48 hour step gives "48".
		final long hours = step / 3_600_000L;
		final int minutes = (int) (step % 3_600_000L / 60_000L);
		final int seconds = (int) (step % 60_000L / 1_000L);
		final int millis = (int) (step % 1_000L);
		res.append(hours);
		if (minutes == 0 && seconds == 0 && millis == 0) return;
		res.append(':');
		if (minutes < 10) res.append('0');
		res.append(minutes);
		if (seconds == 0 && millis == 0) return;
		res.append(':');
		if (seconds < 10) res.append('0');
		res.append(seconds);
		if (millis == 0) return;
		res.append('.');
		// Millis are padded to three digits: 5 gives ".005" and 50 gives ".050".
		if (millis < 10) res.append('0');
		if (millis < 100) res.append('0');
		res.append(millis);
	}

	/**
	 * Minutes and seconds are read as exactly two digits and millis as three, as formatStep
	 * writes them.
	 */
	private static long parseStep(final String text) {
		final int minutePos = text.indexOf(':');
		final int secondPos = minutePos == -1 ? -1 : text.indexOf(':', minutePos + 1);
		final int millisPos = secondPos == -1 ? -1 : text.indexOf('.', secondPos + 1);
		long res = Long.parseLong(minutePos == -1 ? text : text.substring(0, minutePos)) * 3_600_000L;
		if (minutePos == -1) return res;
		// These fields have fixed widths: "1:30" gives 3,600,000 + 30 * 60,000 = 5,400,000.
		res += Integer.parseInt(text.substring(minutePos + 1, minutePos + 3)) * 60_000L;
		if (secondPos == -1) return res;
		res += Integer.parseInt(text.substring(secondPos + 1, secondPos + 3)) * 1_000L;
		if (millisPos == -1) return res;
		res += Integer.parseInt(text.substring(millisPos + 1, millisPos + 4));
		return res;
	}

	/**
	 * Millis from the last valid time at or before time; never negative, also before 1970.
	 */
	private long offGrid(final long time) {
		// floorMod keeps the result in 0 to step - 1 for negative sums. With a ten minute step,
		// time -1 gives 599,999, where % would give -1.
		return Math.floorMod(time + timeZoneOffsetMillis, stepMillis);
	}

	@Override
	public boolean isValidTime(final long time) {
		// The two extremes are never valid, even when they fall on the grid.
		if (time == Long.MIN_VALUE) return false;
		if (time == Long.MAX_VALUE) return false;
		return offGrid(time) == 0;
	}

	@Override
	public long previousTime(final long time) {
		if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
		final long offGrid = offGrid(time);
		// An off-grid time goes to the valid time just before it, an on-grid time one step back.
		return offGrid == 0 ? time - stepMillis : time - offGrid;
	}

	@Override
	public long previousTime(final long time, final int nrOfTimes) {
		if (nrOfTimes <= 0) return time;
		// The int count times the long step is computed in long. For example, 12:05 with a ten
		// minute step and 3 times gives 12:00 - 20 min = 11:40.
		return previousTime(time) - (nrOfTimes - 1) * stepMillis;
	}

	@Override
	public long nextTime(final long time) {
		if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
		// With a ten minute step, 12:05 gives 12:10, and 12:10 gives 12:20.
		return time - offGrid(time) + stepMillis;
	}

	@Override
	public long nextTime(final long time, final int nrOfTimes) {
		if (nrOfTimes <= 0) return time;
		return nextTime(time) + (nrOfTimes - 1) * stepMillis;
	}

	@Override
	public long nearestTime(final long time) {
		if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
		if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
		final long offGrid = offGrid(time);
		// On a tie the earlier time wins, as in the other fixed-offset steps.
		return offGrid <= stepMillis - offGrid ? time - offGrid : time - offGrid + stepMillis;
	}

	@Override
	public int indexOfTime(final long time, final long startTime) {
		// The order check runs first, so time < startTime throws even when time is an extreme.
		if (time < startTime) throw new IllegalArgumentException("time < startTime");
		if (time == Long.MIN_VALUE) return -1;
		if (time == Long.MAX_VALUE) return -1;
		if (!isValidTime(startTime)) throw new IllegalArgumentException("!isValidTime(startTime)");
		if (!isValidTime(time)) throw new IllegalArgumentException("!isValidTime(time)");
		// Both times are on the grid, so the division is exact. The cast to int assumes fewer than
		// 2^31 steps.
		return (int) ((time - startTime) / stepMillis);
	}

	@Override
	public Period getAggregationPeriod(final long time) {
		if (!isValidTime(time)) throw new IllegalArgumentException(new Date(time) + " is not valid according to time step " + this);
		// The period is exactly one step long and ends at time.
		return new Period(previousTime(time), time);
	}

	@Override
	public int getNrOfTimesInPeriod(final Period period) {
		// NEVER returns before its start and end times are read.
		if (period == Period.NEVER) return 0;
		// Both ends move inward onto the step; when they pass each other no time is inside.
		long start = period.getStartTime();
		// With a ten minute step, 12:05 to 12:31 becomes 12:10 to 12:30, which holds 3 times.
		if (!isValidTime(start)) start = nextTime(start);
		long end = period.getEndTime();
		if (!isValidTime(end)) end = previousTime(end);
		// For example, 12:01 to 12:09 with a ten minute step becomes 12:10 to 12:00, which holds 0
		// times.
		if (start > end) return 0;
		return indexOfTime(end, start) + 1;
	}

	@Override
	public boolean isEquidistantMillis() {
		return true;
	}

	@Override
	public long getStepMillis() {
		return stepMillis;
	}

	@Override
	public long getMinimumStepMillis() {
		return stepMillis;
	}

	@Override
	public long getMaximumStepMillis() {
		return stepMillis;
	}

	@Override
	public long getTimeZoneOffset() {
		return timeZoneOffsetMillis;
	}

	@Override
	public long[] createTimesArray(final Period period) {
		if (period == Period.ANY_TIME) throw new IllegalArgumentException("period == Period.ANY_TIME");
		if (!isValidTime(period.getStartTime())) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
		if (!isValidTime(period.getEndTime())) throw new IllegalArgumentException("!isValidTime(period.getEndTime())");
		// Both ends are valid, so the length is (end - start) / step + 1.
		final long[] res = new long[getNrOfTimesInPeriod(period)];
		fillTimesArray(res, 0, res.length, period.getStartTime());
		return res;
	}

	@Override
	public void fillTimesArray(final long[] times, final int pos, final int length, final long startTime) {
		LongArrayUtils.checkArg("times", times, pos, length);
		if (!isValidTime(startTime)) throw new IllegalArgumentException("!isValidTime(startTime)");
		long time = startTime;
		for (int i = pos, n = pos + length; i < n; i++) {
			times[i] = time;
			time += stepMillis;
		}
	}

	@Override
	public SimpleEquidistantTimeStep forTimeZone(final TimeZone timeZone) {
		if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
		// Only one raw offset is kept, so zones with daylight saving cannot be represented.
		if (timeZone.useDaylightTime()) throw new IllegalArgumentException("timeZone.useDaylightTime()");
		// The same offset returns this instance rather than an equal copy.
		if (timeZone.getRawOffset() == timeZoneOffsetMillis) return this;
		return new SimpleEquidistantTimeStep(stepMillis, timeZone.getRawOffset());
	}

	@Override
	public boolean isRegular() {
		return true;
	}

	@Override
	public TimeStepType getType() {
		return TimeStepType.SIMPLE_EQUIDISTANT;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Always 16 bytes: the step and the offset as longs.
	 */
	@Override
	public void marshal(final DataOutput out) throws IOException {
		// The step must be written before the offset; the unmarshaller reads them in this order.
		out.writeLong(stepMillis);
		out.writeLong(timeZoneOffsetMillis);
	}

	public static TimeStepUnmarshaller getUnmarshaller() {
		return in -> {
			final long stepMillis = in.readLong();
			final long timeZoneOffset = in.readLong();
			// A stream step of 0 or less is rejected by the constructor with
			// IllegalArgumentException.
			return new SimpleEquidistantTimeStep(stepMillis, timeZoneOffset);
		};
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final SimpleEquidistantTimeStep that = (SimpleEquidistantTimeStep) o;
		// The id is left out because it is built from these two fields alone.
		return stepMillis == that.stepMillis && timeZoneOffsetMillis == that.timeZoneOffsetMillis;
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(stepMillis) + Long.hashCode(timeZoneOffsetMillis);
	}

	@Override
	public String toString() {
		return id;
	}

	@Override
	public int compareTo(final TimeStep o) {
		return TimeStepUtils.compare(this, o);
	}
}
