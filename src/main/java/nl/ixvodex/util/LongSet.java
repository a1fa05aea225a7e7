/*
 * Stores a set of distinct long values, splitting them across five lazily created buckets so that
 * common millisecond time values fit in compact int sets. A value that is an exact multiple of an
 * hour, minute or second in milliseconds is stored as its quotient in the matching IntSet when
 * that quotient fits in an int. Other int-range values go to a plain IntSet, and the rest go to a
 * HashSet of boxed longs. add, contains and remove share the same routing, so each value has
 * exactly one home. A single size counter is kept in step by the add and remove helpers, and
 * toArray rebuilds the longs by multiplying keys back out.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LongSet implements CloneableObject, MemorySizeProvider {
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(IntSet.class);

    /**
     * Capacity given to each bucket when it is first created, not a bound on the set.
     */
    private final int initialCapacity;
    private IntSet hours = null;
    private IntSet minutes = null;
    private IntSet seconds = null;
    private IntSet integers = null;
    private HashSet<Long> longs = null;
    /**
     * Total count across all five buckets; only addInteger, addLong, removeInteger and removeLong
     * change it.
     */
    private int size = 0;

    public LongSet(int initialCapacity) {
        super();
        this.initialCapacity = initialCapacity;
    }

    public LongSet(long[] elements) {
        this(elements.length);
        addAll(elements);
    }

    public int size() {
        return this.size;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }


    public boolean contains(long o) {
        // Routing tries the largest unit first with else-if. For example, 7200000 is also a
        // multiple of 60000 and 1000 but goes to hours as key 2, while 120000 goes to minutes as
        // key 2 and 5000 to seconds as key 5; 0 lands in hours. If the quotient is outside int
        // range, control falls through to the integer and long checks.
        if (o % 3600000L == 0) {
            long key = o / 3600000L;
            if (isInteger(key)) return hours != null && hours.contains((int) key);
        } else if (o % 60000L == 0) {
            long key = o / 60000L;
            if (isInteger(key)) return minutes != null && minutes.contains((int) key);
        } else if (o % 1000L == 0) {
            long key = o / 1000L;
            if (isInteger(key)) return seconds != null && seconds.contains((int) key);
        }
        // Reached for values that are not whole seconds, such as 1500, or whose unit quotient did
        // not fit in an int.
        if (isInteger(o)) return integers != null && integers.contains((int) o);
        return longs != null && longs.contains(o);
    }

    public void addAll(long[] c) {
        for (long v : c)
            add(v);
    }

    /**
     * Returns true only when the value was not yet present. Buckets are created on demand by the
     * getters, and the routing must match contains and remove exactly or stored values could not
     * be found again.
     */
    public boolean add(long o) {
        if (o % 3600000L == 0) {
            long key = o / 3600000L;
            if (isInteger(key)) return addInteger(getHours(), (int) key);
        } else if (o % 60000L == 0) {
            long key = o / 60000L;
            if (isInteger(key)) return addInteger(getMinutes(), (int) key);
        } else if (o % 1000L == 0) {
            long key = o / 1000L;
            if (isInteger(key)) return addInteger(getSeconds(), (int) key);
        }
        if (isInteger(o)) return addInteger(getIntegers(), (int) o);
        return addLong(o);
    }

    public boolean remove(long o) {
        if (o % 3600000L == 0) {
            long key = o / 3600000L;
            // Passes the field itself, which may still be null; removeInteger treats an
            // unallocated bucket as not containing the value.
            if (isInteger(key)) return removeInteger(hours, (int) key);
        } else if (o % 60000L == 0) {
            long key = o / 60000L;
            if (isInteger(key)) return removeInteger(minutes, (int) key);
        } else if (o % 1000L == 0) {
            long key = o / 1000L;
            if (isInteger(key)) return removeInteger(seconds, (int) key);
        }
        if (isInteger(o)) return removeInteger(integers, (int) o);
        return removeLong(longs, o);
    }


    /**
     * Creates the hours bucket on first use; the minute, second, integer and long buckets follow
     * the same pattern.
     */
    private IntSet getHours() {
        IntSet res = hours;
        if (res != null) return res;
        res = new IntSet(initialCapacity);
        hours = res;
        return res;
    }

    private IntSet getMinutes() {
        IntSet res = minutes;
        if (res != null) return res;
        res = new IntSet(initialCapacity);
        minutes = res;
        return res;
    }

    private IntSet getSeconds() {
        IntSet res = seconds;
        if (res != null) return res;
        res = new IntSet(initialCapacity);
        seconds = res;
        return res;
    }

    private boolean addInteger(IntSet integers, int o) {
        boolean res = integers.add(o);
        if (res) size++;
        return res;
    }

    private boolean addLong(long o) {
        HashSet<Long> longs = getLongs();
        boolean res = longs.add(o);
        if (res) size++;
        return res;
    }

    private boolean removeInteger(IntSet integers, int o) {
        if (integers == null) return false;
        boolean res = integers.remove(o);
        if (res) size--;
        return res;
    }

    private boolean removeLong(Set<Long> longs, long o) {
        if (longs == null) return false;
        boolean res = longs.remove(o);
        if (res) size--;
        return res;
    }

    private static int addInts(IntSet set, long multiplier, long[] array, int pos) {
        if (set == null || set.isEmpty()) return pos;
        int[] ints = set.toArray();
        // The int key is widened to long before multiplying, so even Integer.MAX_VALUE hours,
        // about 7.7e15 ms, does not overflow.
        for (int i = 0; i < ints.length; i++) array[pos + i] = ints[i] * multiplier;
        return pos + ints.length;
    }

    private static int addLongs(Set<Long> set, long[] array, int pos) {
        if (set == null || set.isEmpty()) return pos;
        for (long value : set) array[pos++] = value;
        return pos;
    }

    private IntSet getIntegers() {
        IntSet res = integers;
        if (res != null) return res;
        res = new IntSet(initialCapacity);
        integers = res;
        return res;
    }

    private HashSet<Long> getLongs() {
        HashSet<Long> res = longs;
        if (res != null) return res;
        res = new HashSet<Long>(initialCapacity);
        longs = res;
        return res;
    }

    /**
     * Values come out bucket by bucket (hours, minutes, seconds, integers, then longs), not in
     * numeric order. The array length relies on size matching the buckets' contents, which the
     * assert checks when assertions are enabled.
     */
    public long[] toArray() {
        if (size == 0) return LongArrayUtils.EMPTY_ARRAY;
        long[] res = new long[size];
        int pos = 0;
        pos = addInts(hours, 3600000L, res, pos);
        pos = addInts(minutes, 60000L, res, pos);
        pos = addInts(seconds, 1000L, res, pos);
        pos = addInts(integers, 1, res, pos);
        pos = addLongs(longs, res, pos);
        assert pos == size;
        return res;
    }

    public long[] toSortedArray() {
        long[] res = toArray();
        Arrays.sort(res);
        assert LongArrayUtils.isAscending(res);
        return res;
    }

    /**
     * True when o fits in a 32-bit int, both bounds included.
     */
    public static boolean isInteger(long o) {
        return Integer.MIN_VALUE <= o && o <= Integer.MAX_VALUE;
    }

    @Override
    public LongSet clone() {
        // Copies by re-adding every value, so the clone's buckets are rebuilt with a capacity
        // equal to the current size.
        LongSet res = new LongSet(size());
        res.addAll(toArray());
        return res;
    }

    @Override
    public long getMemorySize() {
        long res = SHALLOW_MEMORY_SIZE;
        res += MemorySizeUtils.sizeOf(hours);
        res += MemorySizeUtils.sizeOf(minutes);
        res += MemorySizeUtils.sizeOf(seconds);
        res += MemorySizeUtils.sizeOf(integers);
        res += MemorySizeUtils.getShallowSizeOf(longs);
        // Each boxed Long entry is estimated at 16 bytes on top of the HashSet's own shallow size.
        if (longs != null) res += 16 * longs.size();
        return res;
    }

    @Override
    public String toString() {
        // Up to five values are joined with spaces in toArray order; larger sets only report their
        // size.
        if (size == 0) return "empty";
        if (size > 5) return "size=" + size;
        return TextUtils.join(LongArrayUtils.box(toArray()), ' ');
    }

}
