/*
 * Models a time step whose valid times are fixed local times of the week, each a whole hour,
 * counted in milliseconds from Sunday 00:00 in a given time zone. Each public navigation method
 * loads a per-thread Calendar with the input instant and converts it to a local time of week. It
 * then binary-searches the sorted table and walks the entries forward or backward week by week,
 * setting calendar fields to turn each entry back into instants. A local time can occur twice when
 * clocks go back, so getOtherTime looks one hour either way for a second instant, and every walk
 * weighs both instants. The id string and the marshalled form both carry the times and the zone
 * ID, and getInstance and the unmarshaller rebuild a step from them.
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

import nl.ixvodex.util.IntArrayList;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class TimesOfWeekDaylightSavingTimeStep implements TimeStep {
    /**
     * Indexed by whole days since Sunday, matching getTimeOfWeek's DAY_OF_WEEK - 1; only toString
     * reads it.
     */
    private static final String[] DAY_TEXT = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Per-thread calendars for the zone; every method sets the calendar from an instant before
     * reading fields, so no state is carried over from an earlier call.
     */
    private final TimeStepCalendarThreadLocal calendarThreadLocal;
    /**
     * Sorted, duplicate-free, whole-hour offsets in milliseconds from Sunday 00:00 local time; the
     * binary searches and the week-wrapping walks depend on this order.
     */
    private final int[] timesOfWeek;
    private final TimeZone timeZone;
    private final long minimumStepMillis;
    private final long maximumStepMillis;
    /**
     * Only overrides toString; it is not part of the id, equals, hashCode or the marshalled form,
     * and forTimeZone and unmarshalling pass null.
     */
    private final String label;
    private final String id;
    /**
     * Zero means not yet computed, so a hash that really is zero is recomputed on every call.
     */
    private int cachedHashCode = 0;
    private String cachedToString = null;

    /**
     * Accepts the form generateId produces: DTOW_, then underscore-separated hours of week or
     * inclusive hour ranges, then TZ_ and a zone ID. For example, DTOW_24-26_30TZ_Europe/Paris
     * gives Monday 00:00, 01:00, 02:00 and 06:00. Returns null when the prefix, the times or TZ_
     * are missing.
     */
    public static TimesOfWeekDaylightSavingTimeStep getInstance(String id) {
        if (id == null)
            throw new IllegalArgumentException("id == null");
        if (!id.startsWith("DTOW_"))
            return null;
        if (id.length() == "DTOW_".length())
            return null;

        try {
            int tzPos = id.indexOf("TZ_");
            if (tzPos == -1)
                return null;
            String timesText = id.substring("DTOW_".length(), tzPos);
            String[] timesTexts = TextUtils.split(timesText, '_');

            String timeZoneText = id.substring(tzPos + "TZ_".length());

            IntArrayList times = new IntArrayList(timesTexts.length);
            for (String text : timesTexts) {
                int pos = text.indexOf('-');
                if (pos == -1) {
                    times.add(parseTime(text));
                } else {
                    int startTime = parseTime(text.substring(0, pos));
                    int endTime = parseTime(text.substring(pos + 1));
                    // Expands a range in one-hour steps including both ends, so 24-26 adds 24, 25
                    // and 26 hours; a start after the end adds nothing.
                    for (int time = startTime; time <= endTime; time += 3600000L)
                        times.add(time);
                }
            }
            TimeZone timeZone = TimeZoneUtils.parseTimeZone(timeZoneText);
            return new TimesOfWeekDaylightSavingTimeStep(times.toArray(), timeZone, null);
        } catch (Exception e) {
            return null;
        }
    }

    TimesOfWeekDaylightSavingTimeStep(int[] timesOfWeek, TimeZone timeZone, String label) {
        if (timesOfWeek == null) {
            throw new IllegalArgumentException("timesOfWeek == null");
        }
        this.timesOfWeek = IntArrayUtils.copyOf(timesOfWeek);
        // Sorting first gives the ascending order that binary search, generateId's range merging
        // and the step detection rely on.
        Arrays.sort(this.timesOfWeek);
        if (IntArrayUtils.containsDuplicates(this.timesOfWeek)) {
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfWeek)");
        }
        for (int timeOfWeek : timesOfWeek) {
            // Each entry must be a whole hour; 1.5 hours, 5400000, is rejected.
            if (timeOfWeek % 3600000L != 0L) {
                throw new IllegalArgumentException("timesOfWeek[i] % TimeUnit.HOUR_MILLIS != 0L");
            }
        }
        this.timeZone = timeZone;
        long minStepMillis = detectMinStepMillis(this.timesOfWeek);
        long maxStepMillis = detectMaxStepMillis(this.timesOfWeek);
        this.minimumStepMillis = minStepMillis;
        this.maximumStepMillis = maxStepMillis;
        this.label = label;
        // Runs after timesOfWeek and timeZone are assigned, since generateId reads both.
        this.id = generateId();

        this.calendarThreadLocal = TimeStepCalendarThreadLocal.getInstance(timeZone);
    }

    public int getTimesOfWeekCount() {
        return timesOfWeek.length;
    }

    public int getTimeOfWeek(int index) {
        return timesOfWeek[index];
    }

    /**
     * Consecutive hours collapse into ranges: entries at 24, 25, 26 and 30 hours in Europe/Paris
     * give DTOW_24-26_30TZ_Europe/Paris, which getInstance parses back.
     */
    private String generateId() {
        StringBuilder res = new StringBuilder(10);
        res.append("DTOW");
        for (int i = 0; i < timesOfWeek.length; i++) {
            res.append('_');
            int timeOfDay = timesOfWeek[i];
            formatTime(timeOfDay, res);

            // consecutive hours are written as a range
            int oldI = i;
            // Advances i while each next entry is exactly one hour after the current one; the
            // outer loop's i++ then moves past the run's last entry.
            for (; i < timesOfWeek.length - 1; i++) {
                int next = timesOfWeek[i + 1];
                if (next - timeOfDay != 3600000L) {
                    break;
                }
                timeOfDay = next;
            }
            if (i != oldI) {
                res.append('-');
                formatTime(timeOfDay, res);
            }
        }
        // No underscore precedes TZ_, so the last time runs straight into it, as in DTOW_30TZ_
        // followed by the zone ID.
        res.append("TZ_" + timeZone.getID());
        return res.toString();
    }

    /**
     * Writes the hours, adding :mm, :ss and .mmm only up to the last non-zero part; 3723004 gives
     * 1:02:03.004 and 90000000 gives 25.
     */
    private static void formatTime(final int timeOfWeek, final StringBuilder res) {
        int hours = timeOfWeek / 3600000;
        int minutes = (int) ((timeOfWeek % 3600000L) / 60000L);
        int seconds = (int) ((timeOfWeek % 60000L) / 1000L);
        int millis = (int) (timeOfWeek % 1000L);
        res.append(hours);
        if (minutes == 0 && seconds == 0 && millis == 0)
            return;

        res.append(':');
        if (minutes < 10)
            res.append('0');
        res.append(minutes);
        if (seconds == 0 && millis == 0)
            return;

        res.append(':');
        if (seconds < 10)
            res.append('0');
        res.append(seconds);
        if (millis == 0)
            return;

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
     * Reverse of formatTime. Minutes and seconds must be exactly two digits and millis exactly
     * three, read at fixed offsets after their separator, while hours may have any length;
     * 1:02:03.004 gives 3723004.
     */
    private static int parseTime(final String text) {
        final int minutePos = text.indexOf(':');
        final int secondPos = minutePos == -1 ? -1 : text.indexOf(':', minutePos + 1);
        final int millisPos = secondPos == -1 ? -1 : text.indexOf('.', secondPos + 1);

        final String hourText = minutePos == -1 ? text : text.substring(0, minutePos);
        int res = (int) (Integer.parseInt(hourText) * 3600000L);
        if (minutePos == -1) return res;

        final String minuteText = text.substring(minutePos + 1, minutePos + 3);
        res += Integer.parseInt(minuteText) * 60000L;
        if (secondPos == -1) return res;

        final String secondText = text.substring(secondPos + 1, secondPos + 3);
        res += Integer.parseInt(secondText) * 1000L;
        if (millisPos == -1) return res;

        final String millisText = text.substring(millisPos + 1, millisPos + 4);
        res += Integer.parseInt(millisText);
        return res;
    }

    @Override
    public long previousTime(final long time) {
        // Long.MIN_VALUE has no earlier instant to return.
        if (time == Long.MIN_VALUE) {
            throw new IllegalArgumentException("time == Long.MIN_VALUE");
        }
        final Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);

        final int timeOfWeek = getTimeOfWeek(calendar);
        return previousTime(calendar, timesOfWeek, time, Arrays.binarySearch(timesOfWeek, timeOfWeek));
    }

    /**
     * On a hit the walk starts at the matching entry itself, so when time is the later of two
     * instants of that local time, the earlier one can be returned. On a miss it starts at the
     * insertion point, the first entry above time's local time of week. Past the end this is entry
     * 0 of next week, which fails the test and wraps back to this week's last entry. The calendar
     * must hold time on entry.
     */
    private static long previousTime(final Calendar calendar, final int[] timesOfWeek, final long time, final int binarySearch) {
        int index = binarySearch;
        if (index < 0) {
            index = -(index + 1);
            if (index == timesOfWeek.length) {
                index = 0;
                calendar.add(Calendar.DATE, +7);
            }
        }
        while (true) {
            // Moving below entry 0 wraps to the last entry of the previous week; between
            // iterations getOtherTime leaves the calendar at t1, inside the week being walked.
            if (index < 0) {
                index = timesOfWeek.length - 1;
                calendar.add(Calendar.DATE, -7);
            }
            final int timeOfWeek = timesOfWeek[index--];

            setTimeOfWeek(calendar, timeOfWeek);
            final long t1 = calendar.getTimeInMillis();
            final long t2 = getOtherTime(calendar, t1, timeOfWeek);
            final long min = Math.min(t1, t2);
            final long max = Math.max(t1, t2);
            // The later instant is tried first, so the result is the latest instant strictly
            // before time.
            if (max < time) {
                return max;
            }
            if (min < time) {
                return min;
            }
        }
    }

    /**
     * Tuesday 14:30 gives (3 - 1) * 86400000 + 14 * 3600000 + 30 * 60000 = 225000000.
     */
    private static int getTimeOfWeek(final Calendar calendar) {
        return (int)
                (((calendar.get(Calendar.DAY_OF_WEEK) - 1) * 86400000L) +
                        (calendar.get(Calendar.HOUR_OF_DAY) * 3600000L) +
                        (calendar.get(Calendar.MINUTE) * 60000L) +
                        (calendar.get(Calendar.SECOND) * 1000L) +
                        (calendar.get(Calendar.MILLISECOND)));
    }

    /**
     * Reverse of getTimeOfWeek. Only fields are set, so the week stays the one the calendar
     * already holds, and the instant is resolved at the next getTimeInMillis; 225000000 sets
     * Tuesday 14:30.
     */
    private static void setTimeOfWeek(final Calendar calendar, final int timeOfWeek) {
        calendar.set(Calendar.DAY_OF_WEEK, (timeOfWeek / 86400000) + 1);
        calendar.set(Calendar.HOUR_OF_DAY, (int) ((timeOfWeek % 86400000L) / 3600000L));
        calendar.set(Calendar.MINUTE, (int) ((timeOfWeek % 3600000L) / 60000L));
        calendar.set(Calendar.SECOND, (int) ((timeOfWeek % 60000L) / 1000L));
        calendar.set(Calendar.MILLISECOND, (int) (timeOfWeek % 1000L));
    }

    @Override
    public long nextTime(final long time) {
        // Long.MAX_VALUE has no later instant to return.
        if (time == Long.MAX_VALUE) {
            throw new IllegalArgumentException("time == Long.MAX_VALUE");
        }
        final Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);

        final int timeOfWeek = getTimeOfWeek(calendar);
        return nextTime(calendar, timesOfWeek, time, Arrays.binarySearch(timesOfWeek, timeOfWeek));
    }

    /**
     * A miss starts at the entry just before the insertion point, because that entry's second
     * instant on a daylight saving fall-back day can still lie after time. Before index 0 it wraps
     * to the last entry of the previous week by stepping back 7 days.
     */
    private static long nextTime(final Calendar calendar, final int[] timesOfWeek, final long time, final int binarySearch) {
        int index = binarySearch;
        if (index < 0) {
            index = -(index + 1);
            if (--index == -1) {
                index = timesOfWeek.length - 1;
                calendar.add(Calendar.DATE, -7);
            }
        }
        while (true) {
            // Past the last entry the walk continues with entry 0 of the following week.
            if (index == timesOfWeek.length) {
                index = 0;
                calendar.add(Calendar.DATE, +7);
            }
            final int timeOfWeek = timesOfWeek[index++];

            setTimeOfWeek(calendar, timeOfWeek);
            final long t1 = calendar.getTimeInMillis();
            final long t2 = getOtherTime(calendar, t1, timeOfWeek);
            final long min = Math.min(t1, t2);
            final long max = Math.max(t1, t2);
            // The earlier instant is tried first, so the result is the earliest instant strictly
            // after time.
            if (min > time) {
                return min;
            }
            if (max > time) {
                return max;
            }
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
        final Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);

        final int timeOfWeek = getTimeOfWeek(calendar);
        final int[] timesOfWeek = this.timesOfWeek;
        final int binarySearch = Arrays.binarySearch(timesOfWeek, timeOfWeek);
        if (binarySearch >= 0) {
            return time;
        }
        final long previousTime = previousTime(calendar, timesOfWeek, time, binarySearch);
        // previousTime moved the calendar, and nextTime expects it to hold time.
        calendar.setTimeInMillis(time);
        final long nextTime = nextTime(calendar, timesOfWeek, time, binarySearch);
        return (time - previousTime) < (nextTime - time) ? previousTime : nextTime;
    }

    @Override
    public long previousTime(final long time, final int nrOfTimes) {
        long res = time;
        for (int i = 0; i < nrOfTimes; i++) {
            res = previousTime(res);
        }
        return res;
    }

    @Override
    public long nextTime(final long time, final int nrOfTimes) {
        long res = time;
        for (int i = 0; i < nrOfTimes; i++) {
            res = nextTime(res);
        }
        return res;
    }

    @Override
    public int indexOfTime(final long time, final long startTime) {
        final Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(startTime);

        int timeOfWeek = getTimeOfWeek(calendar);
        final int[] timesOfWeek = this.timesOfWeek;
        int index = Arrays.binarySearch(timesOfWeek, timeOfWeek);
        if (index < 0) {
            throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
        }

        int res = -1;
        // t holds the later instant of the previous entry, and the loop stops once that reaches
        // time.
        for (long t1, t2, t = Long.MIN_VALUE; t < time; t = Math.max(t1, t2)) {
            if (index == timesOfWeek.length) {
                index = 0;
                calendar.add(Calendar.DATE, +7);
            }
            timeOfWeek = timesOfWeek[index++];

            setTimeOfWeek(calendar, timeOfWeek);
            t1 = calendar.getTimeInMillis();
            t2 = getOtherTime(calendar, t1, timeOfWeek);
            if (startTime <= t1 && t1 <= time) {
                // An entry whose local time is skipped when clocks go forward can resolve to the
                // same instant as the entry after it; counting only instants later than t keeps
                // that instant from being counted twice.
                if (t1 > t) {
                    res++;
                }
            }
            // The second instant counts only when it differs from t1, so an entry that occurs once
            // counts once.
            if (t1 != t2 && startTime <= t2 && t2 <= time) {
                if (t2 > t) {
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * Returns the other moment with the same local time of week one hour away (daylight saving transition),
     * or the time itself when there is none. The calendar is reset to the given time.
     */
    private static long getOtherTime(final Calendar calendar, final long time, final int timeOfWeek) {
        try {
            calendar.setTimeInMillis(time + 3600000L);
            if (getTimeOfWeek(calendar) == timeOfWeek) {
                return time + 3600000L;
            }
            calendar.setTimeInMillis(time - 3600000L);
            if (getTimeOfWeek(calendar) == timeOfWeek) {
                return time - 3600000L;
            }
            return time;
        } finally {
            // Resetting to time keeps the calendar inside the week being walked, which the
            // callers' next setTimeOfWeek depends on.
            calendar.setTimeInMillis(time);
        }
    }

    @Override
    public Period getAggregationPeriod(final long time) {
        if (!isValidTime(time)) {
            throw new IllegalArgumentException(new Date(time) + " is not valid according to time step " + this);
        }
        // The period runs from the preceding valid instant up to time.
        return new Period(previousTime(time), time);
    }

    @Override
    public int getNrOfTimesInPeriod(final Period period) {
        if (period == Period.NEVER) {
            return 0;
        }
        // Both ends are moved inward to valid instants, start forward and end backward; if they
        // cross, the period holds none. With only Monday 00:00 valid, Monday 00:00 to the next
        // Monday 00:00 gives index 1, plus 1, so 2.
        long start = period.getStartTime();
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
        return false;
    }

    @Override
    public long getStepMillis() {
        // Gaps differ between entries and across daylight saving changes, so there is no single
        // step.
        throw new UnsupportedOperationException("Millis between two times are not constant for time step " + this);
    }

    @Override
    public long getTimeZoneOffset() {
        // The raw offset is the zone's standard offset, without the daylight saving shift.
        return timeZone.getRawOffset();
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
        // Both ends are checked valid, so the count covers exactly the instants from start to end
        // that fillTimesArray then writes.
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
        final Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(startTime);

        int timeOfWeek = getTimeOfWeek(calendar);
        final int[] timesOfWeek = this.timesOfWeek;
        int index = Arrays.binarySearch(timesOfWeek, timeOfWeek);
        if (index < 0) {
            throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
        }

        long t1, t2, min, max;
        long t = Long.MIN_VALUE;
        for (int i = pos, n = pos + length; i < n; ) {
            if (index == timesOfWeek.length) {
                index = 0;
                calendar.add(Calendar.DATE, +7);
            }
            timeOfWeek = timesOfWeek[index++];

            setTimeOfWeek(calendar, timeOfWeek);
            t1 = calendar.getTimeInMillis();
            t2 = getOtherTime(calendar, t1, timeOfWeek);
            min = Math.min(t1, t2);
            max = Math.max(t1, t2);
            // startTime <= min drops the earlier instant of the first entry when startTime is that
            // entry's later instant.
            if (startTime <= min && min > t) {
                times[i++] = min;
            }
            // i < n is checked again because writing the earlier instant may have filled the
            // array.
            if (min != max && startTime <= max && i < n && max > t) {
                times[i++] = max;
            }
            t = max;
        }
    }

    @Override
    public TimesOfWeekDaylightSavingTimeStep forTimeZone(final TimeZone timeZone) {
        if (timeZone == null) {
            throw new IllegalArgumentException("timeZone == null");
        }
        // Zones without daylight time are rejected; the new step keeps the same times.
        if (!timeZone.useDaylightTime()) {
            throw new IllegalArgumentException("!timeZone.useDaylightTime(), use TimeOfWeekTimeSept instead");
        }
        return new TimesOfWeekDaylightSavingTimeStep(timesOfWeek, timeZone, null);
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
        final Calendar calendar = calendarThreadLocal.get();
        calendar.setTimeInMillis(time);
        final int timeOfWeek = getTimeOfWeek(calendar);
        return Arrays.binarySearch(timesOfWeek, timeOfWeek) >= 0;
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.TIMES_OF_WEEK_DAYLIGHT_SAVING;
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
    public void marshal(final DataOutput out) throws IOException {
        // The count, each time of week and then the zone ID; the unmarshaller reads them back in
        // this order.
        out.writeInt(timesOfWeek.length);
        for (int timeOfWeek : timesOfWeek) {
            out.writeInt(timeOfWeek);
        }
        out.writeUTF(timeZone.getID());
    }

    public static TimeStepUnmarshaller getUnmarshaller() {
        return new TimeStepUnmarshaller() {
            @Override
            public TimeStep unmarshal(final DataInput in) throws IOException {
                final int count = in.readInt();
                // The count read first sizes the array; the constructor then sorts and validates
                // the times.
                final int[] times = new int[count];
                for (int i = 0; i < times.length; i++) {
                    times[i] = in.readInt();
                }
                final String timeZoneId = in.readUTF();
                try {
                    final TimeZone zone = TimeZoneUtils.parseTimeZone(timeZoneId);
                    return new TimesOfWeekDaylightSavingTimeStep(times, zone, null);
                } catch (ParseException e) {
                    // unmarshal may only throw IOException, so an unknown zone ID is reported as
                    // one.
                    throw new IOException("Unknown time zone id " + timeZoneId);
                }
            }
        };
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TimesOfWeekDaylightSavingTimeStep that = (TimesOfWeekDaylightSavingTimeStep) o;

        // The cached hash serves as a quick reject before the full comparison of zone and times.
        if (hashCode() != o.hashCode()) return false;
        if (!timeZone.equals(that.timeZone)) return false;
        return Arrays.equals(timesOfWeek, that.timesOfWeek);
    }

    @Override
    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0)
            return h;
        h = Arrays.hashCode(timesOfWeek);
        h = 31 * h + timeZone.getID().hashCode();
        cachedHashCode = h;
        return h;
    }

    @Override
    public String toString() {
        // Entries at 0, 1 and 24 hours in Europe/Paris give "Sun 0:00 1:00 Mon 0:00 Europe/Paris".
        // A day name is written only when it differs from the previous entry's day.
        if (label != null)
            return label;
        String res = cachedToString;
        if (res != null)
            return res;

        StringBuilder sb = new StringBuilder(timesOfWeek.length * 10);
        int oldDays = -1;
        for (int timeOfWeek : timesOfWeek) {
            if (sb.length() > 0) {
                sb.append(' ');
            }

            int days = (int) (timeOfWeek / 86400000L);
            int hours = (int) ((timeOfWeek % 86400000L) / 3600000L);
            int minutes = (int) ((timeOfWeek % 3600000L) / 60000L);
            int seconds = (int) ((timeOfWeek % 60000L) / 1000L);
            int millis = (int) (timeOfWeek % 1000L);
            if (oldDays != days) {
                sb.append(DAY_TEXT[days]);
                oldDays = days;
                sb.append(' ');
            }
            sb.append(hours);
            sb.append(':');
            if (minutes < 10) {
                sb.append('0');
            }
            sb.append(minutes);
            if (seconds != 0 || millis != 0) {
                sb.append(':');
                if (seconds < 10) {
                    sb.append('0');
                }
                sb.append(seconds);
                if (millis != 0) {
                    sb.append('.');
                    if (millis < 10) {
                        sb.append('0');
                    }
                    if (millis < 100) {
                        sb.append('0');
                    }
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
    public int compareTo(final TimeStep o) {
        return TimeStepUtils.compare(this, o);
    }

    /**
     * Smallest gap between consecutive entries, including the wrap from the last entry to the
     * first entry of the next week; a single entry gives one week. With entries at 0 and 24 hours
     * the wrap gap is 0 - (24 - 168) = 144 hours and the other gap is 24 hours, so 86400000 is
     * returned. Gaps come from local times alone.
     */
    private static long detectMinStepMillis(final int[] timesOfWeek) {
        if (timesOfWeek.length == 1)
            return 604800000L;

        int lastWeekTime = timesOfWeek[timesOfWeek.length - 1] - 604800000;
        int previousTime = timesOfWeek[0];
        int res = previousTime - lastWeekTime;
        for (int i = 1; i < timesOfWeek.length; i++) {
            final int time = timesOfWeek[i];
            final int step = time - previousTime;
            if (step < res)
                res = step;
            previousTime = time;
        }
        return res;
    }

    /**
     * Same walk as detectMinStepMillis, keeping the largest gap instead; entries at 0 and 24 hours
     * give 144 hours, 518400000.
     */
    private static long detectMaxStepMillis(final int[] timesOfWeek) {
        if (timesOfWeek.length == 1)
            return 604800000L;

        int lastWeekTime = timesOfWeek[timesOfWeek.length - 1] - 604800000;
        int previousTime = timesOfWeek[0];
        int res = previousTime - lastWeekTime;
        for (int i = 1; i < timesOfWeek.length; i++) {
            final int time = timesOfWeek[i];
            final int step = time - previousTime;
            if (step > res)
                res = step;
            previousTime = time;
        }
        return res;
    }
}
