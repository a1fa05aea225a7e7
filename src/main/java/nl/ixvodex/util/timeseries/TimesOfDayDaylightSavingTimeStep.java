/*
 * Turns a set of fixed wall-clock hours in a daylight-saving time zone into concrete instants, day
 * by day. Navigation methods load an instant into a reusable Calendar and look up its time of day
 * in the sorted hours array. They then walk slot by slot and day by day, asking getOtherTime
 * whether the same wall time also occurs one hour earlier or later, as it does when clocks fall
 * back. indexOfTime and fillTimesArray repeat the same walk and repeated-hour rule, so counting
 * and filling agree. Instances are named by a parseable text id and serialized as the hours plus a
 * zone id.
 */
package nl.ixvodex.util.timeseries;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class TimesOfDayDaylightSavingTimeStep implements TimeStep {

    private final TimeStepCalendarThreadLocal calendarThreadLocal;
    /**
     * Sorted ascending, free of duplicates and each a multiple of one hour; every binary search in
     * the class relies on the sort.
     */
    private final int[] timesOfDay;
    private final TimeZone timeZone;
    /**
     * Shortest and longest wall-clock gap between consecutive times, including the wrap from the
     * last time to the first time on the next day.
     */
    private final long minimumStepMillis;
    private final long maximumStepMillis;
    /**
     * Optional display text returned by toString; it takes no part in equality, the id or the
     * serialized form.
     */
    private final String label;
    private final String id;
    /**
     * 0 means not yet computed, so a hash that really is 0 is recomputed on every call.
     */
    private int cachedHashCode = 0;
    private String cachedToString = null;

    /**
     * Parses ids in the form generateId produces: "DTOD_6_18TZ_" followed by a zone id gives hours
     * 6:00 and 18:00. Only a null id throws. Any other id returns null if it lacks the prefix, has
     * nothing after it or has no "TZ_", and every exception thrown while parsing or validating
     * also becomes null.
     */
    public static TimesOfDayDaylightSavingTimeStep getInstance(String id) {
        if (id == null)
            throw new IllegalArgumentException("id == null");
        if (!id.startsWith("DTOD_"))
            return null;
        if (id.length() == "DTOD_".length())
            return null;
        try {
            int tzPos = id.indexOf("TZ_");
            if (tzPos == -1) return null;
            // The hours text sits between the prefix and "TZ_"; "6_18" splits into "6" and "18".
            String timesText = id.substring("DTOD_".length(), tzPos);
            String[] timesTexts = TextUtils.split(timesText, '_');
            String timeZoneText = id.substring(tzPos + "TZ_".length());
            int[] times = new int[timesTexts.length];
            for (int i = 0; i < timesTexts.length; i++)
                times[i] = parseTime(timesTexts[i]);
            TimeZone timeZone = TimeZoneUtils.parseTimeZone(timeZoneText);
            return new TimesOfDayDaylightSavingTimeStep(times, timeZone, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies before sorting so the caller's array is left untouched, then rejects duplicates and
     * any time that is not a whole hour. The id is generated last because generateId reads
     * timesOfDay and timeZone.
     */
    TimesOfDayDaylightSavingTimeStep(int[] timesOfDay, TimeZone timeZone, String label) {
        if (timesOfDay == null)
            throw new IllegalArgumentException("timesOfDay == null");
        this.timesOfDay = IntArrayUtils.copyOf(timesOfDay);
        Arrays.sort(this.timesOfDay);
        if (IntArrayUtils.containsDuplicates(this.timesOfDay))
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfDay)");
        for (int timeOfDay : this.timesOfDay)
            if (timeOfDay % 3600000L != 0L)
                throw new IllegalArgumentException("timesOfDay[i] % TimeUnit.HOUR_MILLIS != 0L");
        this.timeZone = timeZone;
        long minStepMillis = detectMinStepMillis(this.timesOfDay);
        long maxStepMillis = detectMaxStepMillis(this.timesOfDay);
        this.minimumStepMillis = minStepMillis;
        this.maximumStepMillis = maxStepMillis;
        this.label = label;
        this.id = generateId();
        this.calendarThreadLocal = TimeStepCalendarThreadLocal.getInstance(timeZone);
    }

    public int getTimesOfDayCount() {
        return timesOfDay.length;
    }

    public int getTimeOfDay(int index) {
        return timesOfDay[index];
    }

    /**
     * Appends "DTOD", then "_" and each time, then "TZ_" and the zone id, so hours 6:00 and 18:00
     * give "DTOD_6_18TZ_" followed by the id, which getInstance parses back.
     */
    private String generateId() {
        StringBuilder res = new StringBuilder(10);
        res.append("DTOD");
        for (int timeOfDay : timesOfDay) {
            res.append('_');
            formatTime(timeOfDay, res);
        }
        res.append("TZ_" + timeZone.getID());
        return res.toString();
    }

    /**
     * Writes the shortest text that keeps every nonzero part: 6:00 gives "6", 6:30 gives "6:30"
     * and 6:30:05.025 gives "6:30:05.025". Minutes and seconds are padded to two digits and millis
     * to three.
     */
    private static void formatTime(int timeOfDay, StringBuilder res) {
        int hours = timeOfDay / 3600000;
        int minutes = (int) (timeOfDay % 3600000L / 60000L);
        int seconds = (int) (timeOfDay % 60000L / 1000L);
        int millis = (int) (timeOfDay % 1000L);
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
        if (millis < 10) res.append('0');
        if (millis < 100) res.append('0');
        res.append(millis);
    }

    /**
     * Inverse of formatTime: the hour part may have any length, but minutes, seconds and millis
     * are read as exactly two, two and three characters after their separators. "6:30:05.025"
     * gives 6*3600000 + 30*60000 + 5000 + 25 = 23405025. Short or non-numeric parts throw, and
     * getInstance turns that into null.
     */
    private static int parseTime(String text) {
        int minutePos = text.indexOf(':');
        int secondPos = minutePos == -1 ? -1 : text.indexOf(':', minutePos + 1);
        int millisPos = secondPos == -1 ? -1 : text.indexOf('.', secondPos + 1);
        String hourText = minutePos == -1 ? text : text.substring(0, minutePos);
        int res = (int) (Integer.parseInt(hourText) * 3600000L);
        if (minutePos == -1) return res;
        String minuteText = text.substring(minutePos + 1, minutePos + 3);
        res += Integer.parseInt(minuteText) * 60000L;
        if (secondPos == -1) return res;
        String secondText = text.substring(secondPos + 1, secondPos + 3);
        res += Integer.parseInt(secondText) * 1000L;
        if (millisPos == -1) return res;
        String millisText = text.substring(millisPos + 1, millisPos + 4);
        res += Integer.parseInt(millisText);
        return res;
    }

    @Override
    public long previousTime(long time) {
        if (time == Long.MIN_VALUE)
            throw new IllegalArgumentException("time == Long.MIN_VALUE");
        Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);
        int timeOfDay = getTimeOfDay(calendar);
        // The search result is non-negative when time falls exactly on a listed time of day;
        // otherwise it is the encoded insertion point, which the helper decodes.
        return previousTime(calendar, timesOfDay, time, Arrays.binarySearch(timesOfDay, timeOfDay));
    }

    /**
     * Walks slots backward from the slot the search found, wrapping to the previous day's last
     * slot below index 0. On a miss it starts at the first slot after the current time of day, or
     * at the next day's first slot when past the last one. Candidates not before time are skipped,
     * so starting late costs an extra iteration but never misses an earlier slot.
     */
    private static long previousTime(Calendar calendar, int[] timesOfDay, long time, int binarySearch) {
        int index = binarySearch;
        if (index < 0) {
            index = -(index + 1);
            if (index == timesOfDay.length) {
                index = 0;
                calendar.add(Calendar.DATE, 1);
            }
        }
        long min;
        while (true) {
            if (index < 0) {
                index = timesOfDay.length - 1;
                calendar.add(Calendar.DATE, -1);
            }
            int timeOfDay = timesOfDay[index--];
            setTimeOfDay(calendar, timeOfDay);
            long t1 = calendar.getTimeInMillis();
            long t2 = getOtherTime(calendar, t1, timeOfDay);
            min = Math.min(t1, t2);
            long max = Math.max(t1, t2);
            // The later of two repeated instants is tried first and counts only when the hour
            // right after it is also listed. With 2:00 and 3:00 listed, both 2:00 instants of a
            // fall-back night are steps; with 2:00 alone, only the earlier one is.
            if (min != max && max < time && Arrays.binarySearch(timesOfDay, (int) (timeOfDay + 3600000L)) >= 0)
                return max;
            if (min < time) return min;
        }
    }

    /**
     * Wall-clock milliseconds since local midnight in the calendar's zone, from 0 to 86399999.
     */
    private static int getTimeOfDay(Calendar calendar) {
        return (int) (calendar.get(Calendar.HOUR_OF_DAY) * 3600000L +
                calendar.get(Calendar.MINUTE) * 60000L +
                calendar.get(Calendar.SECOND) * 1000L +
                calendar.get(Calendar.MILLISECOND));
    }

    /**
     * Keeps the calendar's date and overwrites only the clock fields; the next getTimeInMillis
     * resolves them in the calendar's zone.
     */
    private static void setTimeOfDay(Calendar calendar, int timeOfDay) {
        calendar.set(Calendar.HOUR_OF_DAY, timeOfDay / 3600000);
        calendar.set(Calendar.MINUTE, (int) (timeOfDay % 3600000L / 60000L));
        calendar.set(Calendar.SECOND, (int) (timeOfDay % 60000L / 1000L));
        calendar.set(Calendar.MILLISECOND, (int) (timeOfDay % 1000L));
    }

    @Override
    public long nextTime(long time) {
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);
        int timeOfDay = getTimeOfDay(calendar);
        return nextTime(calendar, timesOfDay, time, Arrays.binarySearch(timesOfDay, timeOfDay));
    }

    /**
     * Mirrors the backward walk. On a miss it starts at the last slot at or before the current
     * time of day, or at the previous day's last slot when before the first, then moves forward
     * and wraps to the next day's first slot. Here the earlier occurrence is tried first and the
     * later one after it, under the same next-hour rule, so repeated instants come out in
     * ascending order.
     */
    private static long nextTime(Calendar calendar, int[] timesOfDay, long time, int binarySearch) {
        int index = binarySearch;
        if (index < 0) {
            index = -(index + 1);
            if (--index == -1) {
                index = timesOfDay.length - 1;
                calendar.add(Calendar.DATE, -1);
            }
        }
        while (true) {
            if (index == timesOfDay.length) {
                index = 0;
                calendar.add(Calendar.DATE, 1);
            }
            int timeOfDay = timesOfDay[index++];
            setTimeOfDay(calendar, timeOfDay);
            long t1 = calendar.getTimeInMillis();
            long t2 = getOtherTime(calendar, t1, timeOfDay);
            long min = Math.min(t1, t2);
            long max = Math.max(t1, t2);
            if (min > time) return min;
            if (min != max && max > time && Arrays.binarySearch(timesOfDay, (int) (timeOfDay + 3600000L)) >= 0)
                return max;
        }
    }

    @Override
    public long nearestTime(long time) {
        if (time == Long.MIN_VALUE)
            throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE)
            throw new IllegalArgumentException("time == Long.MAX_VALUE");
        Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);
        int timeOfDay = getTimeOfDay(calendar);
        int[] timesOfDay = this.timesOfDay;
        int binarySearch = Arrays.binarySearch(timesOfDay, timeOfDay);
        if (binarySearch >= 0) return time;
        long previousTime = previousTime(calendar, timesOfDay, time, binarySearch);
        // The first walk may have moved the calendar to another day, so it is reset to time before
        // the second walk.
        calendar.setTimeInMillis(time);
        long nextTime = nextTime(calendar, timesOfDay, time, binarySearch);
        // Ties go to the later step: with 6:00 and 18:00 listed, 12:00 gives 18:00.
        return time - previousTime < nextTime - time ? previousTime : nextTime;
    }

    @Override
    public long previousTime(long time, int nrOfTimes) {
        long res = time;
        for (int i = 0; i < nrOfTimes; i++)
            res = previousTime(res);
        return res;
    }

    @Override
    public long nextTime(long time, int nrOfTimes) {
        long res = time;
        for (int i = 0; i < nrOfTimes; i++)
            res = nextTime(res);
        return res;
    }

    @Override
    public int indexOfTime(long time, long startTime) {
        int[] timesOfDay = this.timesOfDay;
        Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);
        int endIndex = Arrays.binarySearch(timesOfDay, getTimeOfDay(calendar));
        if (endIndex < 0)
            throw new IllegalArgumentException("!isValidTime(time))");
        // DST offset at time, compared below with startTime's offset to choose the fast path.
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.setTimeInMillis(startTime);
        int timeOfDay = getTimeOfDay(calendar);
        int index = Arrays.binarySearch(timesOfDay, timeOfDay);
        if (index < 0)
            throw new IllegalArgumentException("!isValidTime(startTime)");
        // same daylight saving offset and less than 90 days apart: count whole days directly
        if (calendar.get(Calendar.DST_OFFSET) == dstOffset && time - startTime < 7776000000L) {
            // Equal wall times here are whole days apart: with 0:00 and 12:00 listed, day 1 12:00
            // to day 3 12:00 is 2 days times 2 slots = 4.
            if (endIndex == index)
                return (int) ((time - startTime) / 86400000L) * timesOfDay.length;
            // Moves the calendar, still on startTime's date, to time's time of day so that whole
            // days plus the slot difference give the index. Day 1 12:00 to day 3 0:00 measures
            // from day 1 0:00: 2 days times 2, plus 0, minus 1 = 3.
            setTimeOfDay(calendar, timesOfDay[endIndex]);
            return (int) ((time - calendar.getTimeInMillis()) / 86400000L) * timesOfDay.length + endIndex - index;
        }
        // The slow path walks every instant forward from startTime's slot and counts those within
        // [startTime, time]; starting at -1 makes startTime itself index 0.
        int res = -1;

        for (long t = Long.MIN_VALUE; t < time; ) {
            if (index == timesOfDay.length) {
                index = 0;
                calendar.add(Calendar.DATE, 1);
            }
            timeOfDay = timesOfDay[index++];
            setTimeOfDay(calendar, timeOfDay);
            long t1 = calendar.getTimeInMillis();
            long t2 = getOtherTime(calendar, t1, timeOfDay);
            long min = Math.min(t1, t2);
            long max = Math.max(t1, t2);
            // t holds the later instant of the previous slot, so nothing at or before it is
            // counted again; the loop ends once that instant reaches time.
            if (startTime <= min && min <= time && min > t) res++;
            if (min != max && startTime <= max && max <= time && max > t && Arrays.binarySearch(timesOfDay, (int) (timeOfDay + 3600000L)) >= 0)
                res++;
            t = max;
        }

        return res;
    }

    /**
     * Returns the instant one hour later, else one hour earlier, whose wall time equals timeOfDay,
     * or time itself when neither matches, which is the usual case away from a fall-back hour. The
     * finally block puts the calendar back on time, so the caller's next calendar.add and
     * setTimeOfDay act on the same day.
     */
    private static long getOtherTime(Calendar calendar, long time, int timeOfDay) {
        try {
            calendar.setTimeInMillis(time + 3600000L);
            if (getTimeOfDay(calendar) == timeOfDay) return time + 3600000L;
            calendar.setTimeInMillis(time - 3600000L);
            if (getTimeOfDay(calendar) == timeOfDay) return time - 3600000L;
            return time;
        } finally {
            calendar.setTimeInMillis(time);
        }
    }

    @Override
    public Period getAggregationPeriod(long time) {
        if (!isValidTime(time))
            throw new IllegalArgumentException(new Date(time) + " is not valid according to time step " + this);
        return new Period(previousTime(time), time);
    }

    @Override
    public int getNrOfTimesInPeriod(Period period) {
        if (period == Period.NEVER) return 0;
        long start = period.getStartTime();
        if (!isValidTime(start))
            start = nextTime(start);
        long end = period.getEndTime();
        if (!isValidTime(end))
            end = previousTime(end);
        if (start > end) return 0;
        return indexOfTime(end, start) + 1;
    }

    @Override
    public boolean isEquidistantMillis() {
        return false;
    }

    @Override
    public long getStepMillis() {
        throw new UnsupportedOperationException("Millis between two times are not constant for time step " + this);
    }

    @Override
    public long getTimeZoneOffset() {
        // Raw standard offset only; the daylight-saving part depends on the date and is left out.
        return timeZone.getRawOffset();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public long[] createTimesArray(Period period) {
        if (period == Period.ANY_TIME)
            throw new IllegalArgumentException("period == Period.ANY_TIME");
        if (!isValidTime(period.getStartTime()))
            throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
        if (!isValidTime(period.getEndTime()))
            throw new IllegalArgumentException("!isValidTime(period.getEndTime())");

        int size = getNrOfTimesInPeriod(period);
        long[] res = new long[size];
        fillTimesArray(res, 0, res.length, period.getStartTime());
        return res;
    }

    @Override
    public void fillTimesArray(long[] times, int pos, int length, long startTime) {
        LongArrayUtils.checkArg("times", times, pos, length);
        if (startTime == Long.MIN_VALUE)
            throw new IllegalArgumentException("startTime == Long.MIN_VALUE");
        if (startTime == Long.MAX_VALUE)
            throw new IllegalArgumentException("startTime == Long.MAX_VALUE");
        if (!isValidTime(startTime))
            throw new IllegalArgumentException("!isValidTime(period.getEndTime())");

        Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(startTime);
        int timeOfDay = getTimeOfDay(calendar);
        int[] timesOfDay = this.timesOfDay;
        int index = Arrays.binarySearch(timesOfDay, timeOfDay);
        if (index < 0)
            throw new IllegalArgumentException("!isValidTime(period.getStartTime())");

        long t = Long.MIN_VALUE;
        for (int i = pos, n = pos + length; i < n; ) {
            if (index == timesOfDay.length) {
                index = 0;
                calendar.add(Calendar.DATE, 1);
            }
            timeOfDay = timesOfDay[index++];
            setTimeOfDay(calendar, timeOfDay);
            long t1 = calendar.getTimeInMillis();
            long t2 = getOtherTime(calendar, t1, timeOfDay);
            long min = Math.min(t1, t2);
            long max = Math.max(t1, t2);
            if (startTime <= min && min > t) times[i++] = min;
            // i < n stops the second instant of a slot from writing past the requested range when
            // the first instant filled it.
            if (min != max && startTime <= max && i < n && max > t && Arrays.binarySearch(timesOfDay, (int) (timeOfDay + 3600000L)) >= 0)
                times[i++] = max;
            t = max;
        }
    }

    @Override
    public TimesOfDayDaylightSavingTimeStep forTimeZone(TimeZone timeZone) {
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        if (!timeZone.useDaylightTime())
            throw new IllegalArgumentException("!timeZone.useDaylightTime(), use TimeOfDayTimeSept instead");
        return new TimesOfDayDaylightSavingTimeStep(timesOfDay, timeZone, null);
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
    public boolean isValidTime(long time) {
        if (time == Long.MIN_VALUE) return false;
        if (time == Long.MAX_VALUE) return false;
        Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);
        int timeOfDay = getTimeOfDay(calendar);
        return Arrays.binarySearch(timesOfDay, timeOfDay) >= 0;
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.TIMES_OF_DAY_DAYLIGHT_SAVING;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    @Override
    public void marshal(DataOutput out) throws IOException {
        out.writeInt(timesOfDay.length);
        for (int timeOfDay : timesOfDay)
            out.writeInt(timeOfDay);
        out.writeUTF(timeZone.getID());
    }

    public static TimeStepUnmarshaller getUnmarshaller() {
        // Reads fields in marshal's order. The constructor sorts and validates them again, and an
        // unknown zone id becomes an IOException.
        return new TimeStepUnmarshaller() {
            @Override
            public TimeStep unmarshal(DataInput in) throws IOException {
                int count = in.readInt();
                int[] times = new int[count];
                for (int i = 0; i < times.length; i++)
                    times[i] = in.readInt();

                String timeZoneId = in.readUTF();
                TimeZone timeZone;
                try {
                    timeZone = TimeZoneUtils.parseTimeZone(timeZoneId);
                } catch (ParseException e) {
                    throw new IOException("Unknown time zone id " + timeZoneId);
                }
                return new TimesOfDayDaylightSavingTimeStep(times, timeZone, null);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (hashCode() != o.hashCode()) return false;

        TimesOfDayDaylightSavingTimeStep that = (TimesOfDayDaylightSavingTimeStep) o;

        if (!timeZone.equals(that.timeZone)) return false;
        return Arrays.equals(timesOfDay, that.timesOfDay);
    }

    @Override
    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0) return h;
        h = Arrays.hashCode(timesOfDay);
        h = 31 * h + timeZone.getID().hashCode();
        cachedHashCode = h;
        return h;
    }

    @Override
    public String toString() {
        if (label != null) return label;
        String res = cachedToString;
        if (res != null) return res;
        StringBuilder sb = new StringBuilder(timesOfDay.length * 10);
        for (int timeOfDay : timesOfDay) {
            if (sb.length() > 0) sb.append(' ');
            int hours = (int) (timeOfDay / 3600000L);
            int minutes = (int) (timeOfDay % 3600000L / 60000L);
            int seconds = (int) (timeOfDay % 60000L / 1000L);
            int millis = (int) (timeOfDay % 1000L);
            sb.append(hours);
            sb.append(':');
            if (minutes < 10) sb.append('0');
            sb.append(minutes);
            if (seconds != 0 || millis != 0) {
                sb.append(':');
                if (seconds < 10) sb.append('0');
                sb.append(seconds);
                if (millis != 0) {
                    sb.append('.');
                    if (millis < 10) sb.append('0');
                    if (millis < 100) sb.append('0');
                    sb.append(millis);
                }
            }
        }
        sb.append(' ');
        sb.append(timeZone.getID());
        res = sb.toString();
        cachedToString = res;
        return res;
    }

    @Override
    public int compareTo(TimeStep o) {
        return TimeStepUtils.compare(this, o);
    }

    private static long detectMinStepMillis(int[] timesOfDay) {
        // One time per day means a 24-hour step.
        if (timesOfDay.length == 1) return 86400000L;
        // Shifting the last time back one day gives the wrap-around gap. With 6:00 and 20:00
        // listed, this gap is 6 - (20 - 24) = 10 hours against 14 hours from 6:00 to 20:00, so the
        // minimum is 10 and the maximum 14 hours. The gaps use wall-clock times only, with no DST
        // shift.
        int lastDayTime = timesOfDay[timesOfDay.length - 1] - 86400000;
        int previousTime = timesOfDay[0];
        int res = previousTime - lastDayTime;
        for (int i = 1; i < timesOfDay.length; i++) {
            int time = timesOfDay[i];
            int step = time - previousTime;
            if (step < res) res = step;
            previousTime = time;
        }
        return res;
    }

    private static long detectMaxStepMillis(int[] timesOfDay) {
        // Same wrap-around scan as detectMinStepMillis, keeping the largest gap instead.
        if (timesOfDay.length == 1) return 86400000L;
        int lastDayTime = timesOfDay[timesOfDay.length - 1] - 86400000;
        int previousTime = timesOfDay[0];
        int res = previousTime - lastDayTime;
        for (int i = 1; i < timesOfDay.length; i++) {
            int time = timesOfDay[i];
            int step = time - previousTime;
            if (step > res) res = step;
            previousTime = time;
        }
        return res;
    }
}
