/*
 * Defines a time step whose valid instants are a sorted set of offsets within a week, repeated
 * every week and measured from Sunday 00:00 in a fixed raw time-zone offset. Instances come from
 * parsing a "TOW_" id, from unmarshalling, or from the package constructor, which sorts the
 * entries, rejects duplicates and derives the smallest and largest gap. When every gap is equal,
 * navigation is plain grid arithmetic anchored at anyValidTime. Otherwise each method splits a
 * time into its week start and its offset in that week, binary-searches the sorted entries and
 * wraps into the neighbouring week at either end.
 */
package nl.ixvodex.util.timeseries;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayList;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;

public class TimesOfWeekTimeStep implements TimeStep {
    /**
     * Indexed by timeOfWeek / 86400000 in toString, so index 0 is the day the reference week
     * starts on.
     */
    private static final String[] DAY_TEXT = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    // 1970-01-04 is a Sunday, the first entry of DAY_TEXT
    private static final long ANY_START_OF_WEEK_GMT = DateUtils.getTime(1970, 1, 4);


    /**
     * Sorted, duplicate-free offsets in [0, 604800000) from the local start of the week; every
     * binarySearch below relies on this order.
     */
    private final int[] timesOfWeek;
    private final long timeZoneOffsetMillis;
    /**
     * Sunday 00:00 local time for one particular week; every other week start differs from it by
     * whole weeks.
     */
    private final long anyStartOfWeekMillis;
    /**
     * Grid anchor for the equidistant branches: the first entry inside the reference week.
     */
    private final long anyValidTime;
    /**
     * Long.MIN_VALUE marks unequal gaps, and every navigation method branches on that sentinel.
     */
    private final long constantStepMillis;
    private final long minimumStepMillis;
    private final long maximumStepMillis;
    private final String label;
    private final String id;
    /**
     * Zero means the hash has not been computed yet; a real hash of zero is simply recomputed on
     * each call.
     */
    private int cachedHashCode = 0;
    private String cachedToString = null;

    /**
     * Returns null when the prefix is missing or nothing follows it, and also when any parse or
     * constructor check throws, because all exceptions are caught. Entries are separated by '_'.
     * An entry is either one time or an inclusive hourly range "start-end", with hours counted
     * from the start of the week. An optional "TZ" suffix carries the offset.
     */
    public static TimesOfWeekTimeStep getInstance(String id) {
        if (id == null) throw new IllegalArgumentException("id == null");
        if (!id.startsWith("TOW_")) return null;
        if (id.length() == "TOW_".length()) return null;
        try {
            final int tzPos = id.indexOf("TZ");
            // The time list ends where the first "TZ" begins; without it the rest of the id is the
            // list.
            String timesText = tzPos == -1 ? id.substring("TOW_".length()) : id.substring("TOW_".length(), tzPos);
            final String[] timesTexts = TextUtils.split(timesText, '_');
            final String timeZoneText = tzPos == -1 ? null : id.substring(tzPos + "TZ".length());
            final IntArrayList times = new IntArrayList(timesTexts.length);
            for (String text : timesTexts) {
                final int pos = text.indexOf('-');
                if (pos == -1) {
                    times.add(parseTime(text));
                } else {
                    final int startTime = parseTime(text.substring(0, pos));
                    final int endTime = parseTime(text.substring(pos + 1));
                    int time = startTime;
                    // Expands a range in steps of one hour, inclusive of the end when aligned:
                    // "24-26" adds 86400000, 90000000 and 93600000 (Monday 0, 1 and 2 o'clock). An
                    // end before the start adds nothing.
                    while (time <= endTime) {
                        times.add(time);
                        time = (int) (time + 3600000L);
                    }
                }
            }
            final long rawTimeZoneOffset = timeZoneText == null ? 0 : TimeZoneUtils.parseRawTimeZoneOffset(timeZoneText);
            // A null label lets toString build its text from the entries.
            return new TimesOfWeekTimeStep(times.toArray(), rawTimeZoneOffset, null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The array must be non-empty, because the step detection and anyValidTime read its first and
     * last elements. Every entry must lie inside one week.
     */
    TimesOfWeekTimeStep(int[] timesOfWeek, long timeZoneOffsetMillis, String label) {
        if (timesOfWeek == null) throw new IllegalArgumentException("timesOfWeek == null");
        for (int time : timesOfWeek) {
            if (time < 0) throw new IllegalArgumentException("time < 0");
            if (time >= 604800000L)
                throw new IllegalArgumentException("time >= TimeUnit.WEEK_MILLIS");
        }
        this.timesOfWeek = IntArrayUtils.copyOf(timesOfWeek);
        Arrays.sort(this.timesOfWeek);
        // The check runs after sorting, so equal entries are adjacent.
        if (IntArrayUtils.containsDuplicates(this.timesOfWeek))
            throw new IllegalArgumentException("IntArrayUtils.containsDuplicates(this.timesOfWeek)");

        this.timeZoneOffsetMillis = timeZoneOffsetMillis;
        final long minStepMillis = detectMinStepMillis(this.timesOfWeek);
        final long maxStepMillis = detectMaxStepMillis(this.timesOfWeek);
        this.minimumStepMillis = minStepMillis;
        this.maximumStepMillis = maxStepMillis;
        // Min equal to max means all gaps are equal, including the wrap-around gap from the last
        // entry to the next week's first. For example, 0, 8 and 16 o'clock on every day gives 21
        // entries, all 28800000 apart. A single entry gives a constant step of one week.
        this.constantStepMillis = minStepMillis == maxStepMillis ? minStepMillis : Long.MIN_VALUE;
        // A positive offset means local Sunday midnight occurs that many milliseconds before the
        // GMT one.
        this.anyStartOfWeekMillis = ANY_START_OF_WEEK_GMT - timeZoneOffsetMillis;
        this.anyValidTime = anyStartOfWeekMillis + this.timesOfWeek[0];
        this.label = label;
        this.id = generateId();
    }

    public int getTimesOfWeekCount() {
        return timesOfWeek.length;
    }

    public int getTimeOfWeek(int index) {
        return timesOfWeek[index];
    }

    /**
     * Produces the form getInstance parses. Runs of entries exactly one hour apart collapse into
     * "start-end". For example, {0, 3600000, 7200000, 86400000} gives "TOW_0-2_24".
     */
    private String generateId() {
        final StringBuilder res = new StringBuilder(10);
        res.append("TOW");
        for (int i = 0; i < timesOfWeek.length; i++) {
            res.append('_');
            int timeOfDay = timesOfWeek[i];
            formatTime(timeOfDay, res);

            // consecutive hourly times are written as a range
            final int oldI = i;
            int next;
            // Advances the outer index through the run, so the outer i++ then moves past the run's
            // last entry.
            for (; i < timesOfWeek.length - 1; i++) {
                next = timesOfWeek[i + 1];
                if (next - timeOfDay != 3600000L) break;
                timeOfDay = next;
            }
            if (i != oldI) {
                res.append('-');
                formatTime(timeOfDay, res);
            }
        }
        // A zero offset omits the suffix, matching getInstance's default of 0.
        if (timeZoneOffsetMillis != 0) res.append("TZ" + TimeZoneUtils.toRawTimeZoneOffSetString(timeZoneOffsetMillis));
        return res.toString();
    }

    /**
     * Hours are counted from the start of the week and are not padded, so they can exceed 23.
     * Trailing zero fields are dropped: 86490000 formats as "24:01:30", and 86400000 as "24".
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
     * Minutes and seconds are read as exactly two characters and millis as three. Shorter fields
     * throw, and getInstance turns that into null. The '.' is searched for only after a second
     * ':'.
     */
    private static int parseTime(String text) {
        final int minutePos = text.indexOf(':');
        final int secondPos = minutePos == -1 ? -1 : text.indexOf(':', minutePos + 1);
        final int millisPos = secondPos == -1 ? -1 : text.indexOf('.', secondPos + 1);
        final String hourText = minutePos == -1 ? text : text.substring(0, minutePos);
        int res = (int) (Integer.parseInt(hourText) * 3600000L);
        if (minutePos == -1) return res;
        final String minuteText = text.substring(minutePos + 1, minutePos + 3);
        res = (int) (res + Integer.parseInt(minuteText) * 60000L);
        if (secondPos == -1) return res;
        final String secondText = text.substring(secondPos + 1, secondPos + 3);
        res = (int) (res + Integer.parseInt(secondText) * 1000L);
        if (millisPos == -1) return res;
        final String millisText = text.substring(millisPos + 1, millisPos + 4);
        res = res + Integer.parseInt(millisText);
        return res;
    }

    @Override
    public long previousTime(long time) {
        // Returns the latest valid time strictly before time.
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        // An off-grid time is floored onto the grid through anyValidTime; an on-grid time steps
        // back one full step.
        if (constantStepMillis != Long.MIN_VALUE) {
            if ((time - anyValidTime) % constantStepMillis != 0)
                return DateUtils.floorTime(time, anyValidTime, constantStepMillis);
            return time - constantStepMillis;
        } else {
            // Java's % keeps the dividend's sign, so times before the reference week yield a
            // negative remainder, which is then shifted up by a week. For anyStartOfWeekMillis - 1
            // this gives 604799999, and pureWeek becomes the previous week's start.
            int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % 604800000L);
            if (timeOfWeek < 0) timeOfWeek = (int) (timeOfWeek + 604800000L);
            final long pureWeek = time - timeOfWeek;
            final int i = Arrays.binarySearch(timesOfWeek, timeOfWeek);
            // On a miss, the insertion point minus one is the last entry below timeOfWeek; on a
            // hit, it is the entry before. -1 wraps to the last entry of the previous week.
            final int index = i < 0 ? -(i + 1) - 1 : i - 1;
            if (index < 0) return pureWeek - 604800000L + timesOfWeek[timesOfWeek.length - 1];
            return pureWeek + timesOfWeek[index];
        }
    }

    @Override
    public long nextTime(long time) {
        // Returns the earliest valid time strictly after time.
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        if (constantStepMillis != Long.MIN_VALUE) {
            if ((time - anyValidTime) % constantStepMillis != 0)
                return DateUtils.ceilTime(time, anyValidTime, constantStepMillis);
            return time + constantStepMillis;
        } else {
            int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % 604800000L);
            if (timeOfWeek < 0) timeOfWeek = (int) (timeOfWeek + 604800000L);
            final long pureWeek = time - timeOfWeek;
            final int i = Arrays.binarySearch(timesOfWeek, timeOfWeek);
            // On a miss, the insertion point is the first entry above timeOfWeek; on a hit, it is
            // the next one. The array length wraps to the first entry of the following week.
            final int index = i < 0 ? -(i + 1) : i + 1;
            if (index == timesOfWeek.length) return pureWeek + 604800000L + timesOfWeek[0];
            return pureWeek + timesOfWeek[index];
        }
    }

    @Override
    public long nearestTime(long time) {
        if (time == Long.MIN_VALUE) throw new IllegalArgumentException("time == Long.MIN_VALUE");
        if (time == Long.MAX_VALUE) throw new IllegalArgumentException("time == Long.MAX_VALUE");
        if (constantStepMillis != Long.MIN_VALUE) {
            return DateUtils.roundTime(time, anyValidTime, constantStepMillis);
        } else {
            int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % 604800000L);
            if (timeOfWeek < 0) timeOfWeek = (int) (timeOfWeek + 604800000L);
            final long pureWeek = time - timeOfWeek;
            final long res1, res2;
            final int i = Arrays.binarySearch(timesOfWeek, timeOfWeek);
            if (i >= 0) return time;
            final int index = -(i + 1);
            if (index == timesOfWeek.length) {
                res1 = pureWeek + timesOfWeek[timesOfWeek.length - 1];
                res2 = pureWeek + 604800000L + timesOfWeek[0];
            } else if (index == 0) {
                res1 = pureWeek - 604800000L + timesOfWeek[timesOfWeek.length - 1];
                res2 = pureWeek + timesOfWeek[0];
            } else {
                res1 = pureWeek + timesOfWeek[index - 1];
                res2 = pureWeek + timesOfWeek[index];
            }
            // A tie goes to the earlier candidate because of <=.
            return Math.abs(time - res1) <= Math.abs(time - res2) ? res1 : res2;
        }
    }

    @Override
    public long previousTime(long time, int nrOfTimes) {
        long res = time;
        // Steps one at a time, so a count of zero or less returns time unchanged.
        for (int i = 0; i < nrOfTimes; i++) res = previousTime(res);
        return res;
    }

    @Override
    public long nextTime(long time, int nrOfTimes) {
        // In the equidistant case the ceiling counts as the first step. With a one-hour step
        // anchored at 0, time 30 min and nrOfTimes 3 give 1h + 2h = 3h.
        if (constantStepMillis != Long.MIN_VALUE) {
            if ((time - anyValidTime) % constantStepMillis != 0)
                return DateUtils.ceilTime(time, anyValidTime, constantStepMillis) + (nrOfTimes - 1) * constantStepMillis;
            return time + nrOfTimes * constantStepMillis;
        } else {
            long res = time;
            for (int i = 0; i < nrOfTimes; i++) res = nextTime(res);
            return res;
        }
    }

    @Override
    public int indexOfTime(long time, long startTime) {
        if (time < startTime) throw new IllegalArgumentException("time < startTime");
        if (time == Long.MIN_VALUE) return -1;
        if (time == Long.MAX_VALUE) return -1;
        if (constantStepMillis != Long.MIN_VALUE) {
            if ((time - anyValidTime) % constantStepMillis != 0)
                throw new IllegalArgumentException("!isValidTime(startTime)");
            if (time < startTime) return -1;
            final long delta = time - startTime;
            // startTime is not checked against the grid here; an off-grid start leaves a remainder
            // and gives -1.
            if (delta % constantStepMillis != 0) return -1;
            return (int) (delta / constantStepMillis);
        } else {
            int startTimeOfWeek = (int) ((startTime - anyStartOfWeekMillis) % 604800000L);
            if (startTimeOfWeek < 0) startTimeOfWeek = (int) (startTimeOfWeek + 604800000L);
            final long startPureWeek = startTime - startTimeOfWeek;
            final int startIndex = Arrays.binarySearch(timesOfWeek, startTimeOfWeek);
            if (startIndex < 0) throw new IllegalArgumentException("!isValidTime(startTime)");
            int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % 604800000L);
            if (timeOfWeek < 0) timeOfWeek = (int) (timeOfWeek + 604800000L);
            final long pureWeek = time - timeOfWeek;
            final int index = Arrays.binarySearch(timesOfWeek, timeOfWeek);
            if (index < 0) throw new IllegalArgumentException("!isValidTime(time)");

            // Inside one week, the count is just the difference of the array positions.
            if (pureWeek == startPureWeek) return index - startIndex;

            // wholeWeeks counts the whole weeks strictly between the two weeks. The result adds the
            // entries left in the start week plus index in the end week. With entries {Mon, Wed,
            // Fri} and start Wed (index 1), Mon of the next week gives 0*3 + 3 - 1 + 0 = 2.
            int wholeWeeks = (int) ((pureWeek - startPureWeek) / 604800000L) - 1;
            return wholeWeeks * timesOfWeek.length + timesOfWeek.length - startIndex + index;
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
        if (!isValidTime(start)) start = nextTime(start);
        long end = period.getEndTime();
        if (!isValidTime(end)) end = previousTime(end);
        if (start > end) return 0;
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
    public long[] createTimesArray(Period period) {
        // ANY_TIME is rejected, and both ends must already be valid, so the count covers the array
        // exactly.
        if (period == Period.ANY_TIME) throw new IllegalArgumentException("period == Period.ANY_TIME");
        if (!isValidTime(period.getStartTime())) throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
        if (!isValidTime(period.getEndTime())) throw new IllegalArgumentException("!isValidTime(period.getEndTime())");
        final int size = getNrOfTimesInPeriod(period);
        final long[] res = new long[size];
        fillTimesArray(res, 0, res.length, period.getStartTime());
        return res;
    }

    @Override
    public void fillTimesArray(long[] times, final int pos, final int length, long startTime) {
        LongArrayUtils.checkArg("times", times, pos, length);
        if (startTime == Long.MIN_VALUE) throw new IllegalArgumentException("startTime == Long.MIN_VALUE");
        if (startTime == Long.MAX_VALUE) throw new IllegalArgumentException("startTime == Long.MAX_VALUE");
        if (!isValidTime(startTime)) throw new IllegalArgumentException("!isValidTime(period.getEndTime())");

        if (constantStepMillis != Long.MIN_VALUE) {
            long time = startTime;
            times[pos] = time;
            final long millis = constantStepMillis;
            for (int i = pos + 1, n = pos + length; i < n; i++) {
                time += millis;
                times[i] = time;
            }
        } else {
            int timeOfWeek = (int) ((startTime - anyStartOfWeekMillis) % 604800000L);
            if (timeOfWeek < 0) timeOfWeek = (int) (timeOfWeek + 604800000L);
            long pureWeek = startTime - timeOfWeek;
            int index = Arrays.binarySearch(timesOfWeek, timeOfWeek);
            if (index < 0)
                throw new IllegalArgumentException("!isValidTime(period.getStartTime())");
            times[pos] = startTime;
            // Walks the sorted entries and moves pureWeek forward one week each time the index
            // wraps past the last entry.
            for (int i = pos + 1, n = pos + length; i < n; i++) {
                index++;
                if (index == timesOfWeek.length) {
                    index = 0;
                    pureWeek += 604800000L;
                }
                times[i] = pureWeek + timesOfWeek[index];
            }
        }
    }

    /**
     * Only zones without daylight saving are accepted, because the offset is a single raw value.
     * The entries keep their local positions, so the absolute instants move with the new offset. A
     * matching offset returns this.
     */
    @Override
    public TimesOfWeekTimeStep forTimeZone(TimeZone timeZone) {
        if (timeZone == null) throw new IllegalArgumentException("timeZone == null");
        if (timeZone.useDaylightTime()) throw new IllegalArgumentException("timeZone.useDaylightTime()");
        if (timeZone.getRawOffset() == timeZoneOffsetMillis) return this;
        return new TimesOfWeekTimeStep(timesOfWeek, timeZone.getRawOffset(), null);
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
        if (constantStepMillis != Long.MIN_VALUE) {
            return (time - anyValidTime) % constantStepMillis == 0;
        } else {
            int timeOfWeek = (int) ((time - anyStartOfWeekMillis) % 604800000L);
            if (timeOfWeek < 0) timeOfWeek = (int) (timeOfWeek + 604800000L);
            return Arrays.binarySearch(timesOfWeek, timeOfWeek) >= 0;
        }
    }

    @Override
    public TimeStepType getType() {
        return TimeStepType.TIMES_OF_WEEK;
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
        out.writeInt(timesOfWeek.length);
        for (int timeOfWeek : timesOfWeek) out.writeInt(timeOfWeek);
        out.writeInt((int) timeZoneOffsetMillis);
    }

    public static TimeStepUnmarshaller getUnmarshaller() {
        return in -> {
            final int count = in.readInt();
            final int[] times = new int[count];
            for (int i = 0; i < times.length; i++) times[i] = in.readInt();
            final long timeZoneOffset = in.readInt();
            return new TimesOfWeekTimeStep(times, timeZoneOffset, null);
        };
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Comparing the cached hashes first rejects most unequal steps cheaply. The label takes no
        // part in equality, so steps differing only in label are equal.
        if (hashCode() != o.hashCode()) return false;

        final TimesOfWeekTimeStep that = (TimesOfWeekTimeStep) o;
        if (timeZoneOffsetMillis != that.timeZoneOffsetMillis)
            return false;
        return Arrays.equals(timesOfWeek, that.timesOfWeek);
    }

    @Override
    public int hashCode() {
        int h = cachedHashCode;
        if (h != 0) return h;
        h = Arrays.hashCode(timesOfWeek);
        h = 31 * h + (int) (timeZoneOffsetMillis ^ (timeZoneOffsetMillis >>> 32));
        cachedHashCode = h;
        return h;
    }

    @Override
    public String toString() {
        // A label, when set, replaces the derived text, and only the derived text is cached. The
        // day name is written only when it changes, and minutes always appear. For example, Mon
        // 8:00, Mon 17:00 and Tue 8:00 give "Mon 8:00 17:00 Tue 8:00", before
        // postFixTimeZoneString handles the offset.
        if (label != null) return label;
        String res = cachedToString;
        if (res != null) return res;

        final StringBuilder sb = new StringBuilder(timesOfWeek.length * 10);
        int oldDays = -1;
        for (int timeOfWeek : timesOfWeek) {
            if (sb.length() > 0) sb.append(' ');
            int days = (int) (timeOfWeek / 86400000L);
            int hours = (int) (timeOfWeek % 86400000L / 3600000L);
            int minutes = (int) (timeOfWeek % 3600000L / 60000L);
            int seconds = (int) (timeOfWeek % 60000L / 1000L);
            int millis = (int) (timeOfWeek % 1000L);
            if (oldDays != days) {
                sb.append(DAY_TEXT[days]);
                oldDays = days;
                sb.append(' ');
            }
            sb.append(hours);
            sb.append(':');
            if (minutes < 10) sb.append('0');
            sb.append(minutes);
            if (seconds == 0 && millis == 0) continue;
            sb.append(':');
            if (seconds < 10) sb.append('0');
            sb.append(seconds);
            if (millis == 0) continue;
            sb.append('.');
            if (millis < 10) sb.append('0');
            if (millis < 100) sb.append('0');
            sb.append(millis);
        }

        res = TimeStepUtils.postFixTimeZoneString(sb.toString(), timeZoneOffsetMillis);
        cachedToString = res;
        return res;
    }

    @Override
    public int compareTo(TimeStep o) {
        return TimeStepUtils.compare(this, o);
    }

    /**
     * Includes the wrap-around gap, computed as first minus (last minus one week). For Mon 0:00
     * (86400000) and Fri 0:00 (432000000), the wrap gap is 259200000 (three days) and the inner
     * gap is four days, so the minimum is three days. All values stay below one week, so the int
     * arithmetic does not overflow.
     */
    private static long detectMinStepMillis(int[] timesOfWeek) {
        if (timesOfWeek.length == 1) return 604800000L;
        final int lastWeekTime = timesOfWeek[timesOfWeek.length - 1] - 604800000;
        int previousTime = timesOfWeek[0];
        int res = previousTime - lastWeekTime;
        for (int i = 1; i < timesOfWeek.length; i++) {
            final int time = timesOfWeek[i];
            final int step = time - previousTime;
            if (step < res) res = step;
            previousTime = time;
        }
        return res;
    }

    /**
     * Same traversal as detectMinStepMillis, keeping the largest gap; four days in the Mon/Fri
     * example.
     */
    private static long detectMaxStepMillis(int[] timesOfWeek) {
        if (timesOfWeek.length == 1) return 604800000L;
        int lastWeekTime = timesOfWeek[timesOfWeek.length - 1] - 604800000;
        int previousTime = timesOfWeek[0];
        int res = previousTime - lastWeekTime;
        for (int i = 1; i < timesOfWeek.length; i++) {
            final int time = timesOfWeek[i];
            final int step = time - previousTime;
            if (step > res) res = step;
            previousTime = time;
        }
        return res;
    }

}
