/*
 * Holds one soft-referenced value per thread for each cache instance, with a memory size the
 * caller gives, so the garbage collector can drop values under memory pressure. Each instance
 * registers in a weak static registry and records every thread's box in a weak map, which lets the
 * static clearAll and getMemorySizeAll reach all threads' values, something a ThreadLocal alone
 * cannot do.
 */
package nl.ixvodex.util;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public final class ThreadLocalCache<T> {
    /**
     * Weak keys let caches nobody references drop out of the registry; the values are unused
     * nulls.
     */
    private static final WeakHashMap<ThreadLocalCache, Object> INSTANCES = new WeakHashMap<ThreadLocalCache, Object>();

    private final Map<Thread, Box> boxes = new WeakHashMap<Thread, Box>();
    private final ThreadLocal<Box> threadLocal = new ThreadLocal<Box>();

    private static class Box<T> {
        SoftReference<T> reference = null;
        long memorySize = 0;
    }

    public ThreadLocalCache() {
        synchronized (INSTANCES) {
            INSTANCES.put(this, null);
        }
    }

    public T get() {
        final Box box = threadLocal.get();
        if (box == null) return null;
        final SoftReference<T> reference = box.reference;
        if (reference == null) return null;
        return reference.get();
    }

    /**
     * Clears the old soft reference before storing the new value, and registers the box again.
     */
    public void set(T value, final long memorySize) {
        Box box = threadLocal.get();
        if (box == null) {
            box = new Box();
            threadLocal.set(box);
        }
        // Put back on every set, because clearAll empties the registry but not the thread local
        synchronized (boxes) {
            boxes.put(Thread.currentThread(), box);
        }
        box.memorySize = memorySize;
        final SoftReference reference = box.reference;
        if (reference != null) {
            reference.clear();
        }
        box.reference = new SoftReference<T>(value);
    }

    /**
     * Returns the value still held and clears it; the box and its memory size stay.
     */
    public T clear() {
        final Box box = threadLocal.get();
        if (box == null) return null;
        final SoftReference<T> reference = box.reference;
        if (reference == null) return null;
        final T res = reference.get();
        reference.clear();
        return res;
    }

    /**
     * Clears every thread's value in every cache and empties each thread map, while the boxes stay
     * in their thread locals.
     */
    static void clearAll() {
        synchronized (INSTANCES) {
            for (ThreadLocalCache instance : INSTANCES.keySet()) {
                synchronized (instance.boxes) {
                    final Collection<Box> values = instance.boxes.values();
                    for (Box box : values) {
                        final SoftReference reference = box.reference;
                        if (reference == null) continue;
                        reference.clear();
                        box.reference = null;
                    }
                    instance.boxes.clear();
                }
            }
        }
    }

    /**
     * Counts only boxes whose value is still reachable, so collected or cleared values are
     * skipped.
     */
    static long getMemorySizeAll() {
        long res = 0;
        synchronized (INSTANCES) {
            for (ThreadLocalCache instance : INSTANCES.keySet()) {
                synchronized (instance.boxes) {
                    final Collection<Box> values = instance.boxes.values();
                    for (Box box : values) {
                        final SoftReference reference = box.reference;
                        if (reference == null) continue;
                        if (reference.get() == null) continue;
                        synchronized (box) {
                            res += box.memorySize;
                        }
                    }
                }
            }
        }
        return res;
    }
}
