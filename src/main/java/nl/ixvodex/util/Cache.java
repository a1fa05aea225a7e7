/*
 * Caches values in a concurrent map held behind a soft reference, so the garbage collector may
 * drop the whole map under memory pressure; getMap then supplies a fresh empty one and lookups
 * simply miss. Each insert and removal adjusts a byte estimate stored beside the map. Every
 * constructed cache joins a static weak registry, which clearAll and getMemorySizeAll walk.
 */
package nl.ixvodex.util;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A thread-safe cache that keeps its entries behind a soft reference and tracks their memory size.
 */
public final class Cache<K, V> implements MemorySizeProvider, Iterable<V>, Disposable {
    /**
     * Calling cache() on NONE returns the value without storing it. While NONE is being
     * constructed this field is still null, so the constructor never registers NONE.
     */
    public static final Cache NONE = new Cache();

    /**
     * Works as a weak set of live caches and is locked on every access. A cache no longer
     * referenced elsewhere drops out of it by itself.
     */
    private static final WeakHashMap<Cache, Object> INSTANCES = new WeakHashMap<Cache, Object>();

    /**
     * The map and its estimate share one soft referent, so a collection resets both together.
     */
    private static class MapBox<K, V> {
        final ConcurrentHashMap<K, Box<V>> map = new ConcurrentHashMap<K, Box<V>>();
        final AtomicLong memorySize = new AtomicLong(0);
    }

    /**
     * Pairs a value with the memory size the caller declared for it.
     */
    public static final class Box<V> {
        static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(Box.class);
        final V value;
        final long memorySize;

        private Box(V value, long memorySize) {
            this.value = value;
            this.memorySize = memorySize;
        }
    }

    private final AtomicReference<SoftReference<MapBox<K, V>>> reference = new AtomicReference<SoftReference<MapBox<K, V>>>();

    public Cache() {
        if (NONE == null) {
            return;
        }
        synchronized (INSTANCES) {
            INSTANCES.put(this, null);
        }
    }

    /**
     * Null means the key was never cached, or the map was cleared or collected.
     */
    public V get(K key) {
        final Box<V> box = getMap().map.get(key);
        if (box == null) {
            return null;
        } else {
            return box.value;
        }
    }

    /**
     * Returns only the size passed to cache(), without the per-entry overhead; returns 0 when the
     * key is absent.
     */
    public long getMemorySize(K key) {
        final Box<V> box = getMap().map.get(key);
        if (box == null) {
            return 0;
        } else {
            return box.memorySize;
        }
    }

    public V remove(K key) {
        final MapBox<K, V> mapBox = getMap();
        final Box<V> box = mapBox.map.remove(key);
        if (box == null) {
            return null;
        } else {
            // Subtracts exactly what cache() added for this entry, keeping the estimate balanced.
            mapBox.memorySize.addAndGet(-MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY - 4 - Box.SHALLOW_MEMORY_SIZE - box.memorySize);
            return box.value;
        }
    }

    /**
     * The first writer wins: for a key already present, the existing value is returned and the new
     * value and size are ignored. A new entry is charged the map-entry shallow size, 4, the box
     * shallow size and memorySize.
     */
    public V cache(K key, V value, long memorySize) {
        if (this == NONE) {
            return value;
        }
        final MapBox<K, V> mapBox = getMap();
        final Box<V> existing = mapBox.map.putIfAbsent(key, new Box<V>(value, memorySize));
        if (existing != null) {
            return existing.value;
        } else {
            mapBox.memorySize.addAndGet(MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY + 4 + Box.SHALLOW_MEMORY_SIZE + memorySize);
            return value;
        }
    }

    /**
     * After building a new map it reads the reference again and returns any map that appeared in
     * the meantime, discarding its own.
     */
    private MapBox<K, V> getMap() {
        SoftReference<MapBox<K, V>> softReference = reference.get();
        if (softReference != null) {
            final MapBox<K, V> res = softReference.get();
            if (res != null) return res;
        }
        final MapBox<K, V> newMap = new MapBox<K, V>();
        final SoftReference<MapBox<K, V>> newSoftReference = new SoftReference<MapBox<K, V>>(newMap);
        softReference = reference.get();
        if (softReference != null) {
            final MapBox<K, V> res = softReference.get();
            if (res != null) return res;
        }
        reference.set(newSoftReference);
        return newMap;
    }

    /**
     * The next access starts with an empty map and an estimate of 0.
     */
    public void clear() {
        reference.set(null);
    }

    public long getMemorySize() {
        return getMap().memorySize.get();
    }

    public static void clearAll() {
        synchronized (INSTANCES) {
            for (final Cache instance : INSTANCES.keySet()) {
                instance.clear();
            }
        }
    }

    public static long getMemorySizeAll() {
        long res = 0;
        synchronized (INSTANCES) {
            for (final Cache instance : INSTANCES.keySet()) {
                res += instance.getMemorySize();
            }
        }
        return res;
    }

    /**
     * Walks the values of the map that is live at call time. remove() debits the box returned by
     * the last next(), so next() must come first.
     */
    @Override public Iterator<V> iterator() {
        final MapBox<K, V> mapBox = getMap();
        final ConcurrentHashMap<K, Box<V>> map = mapBox.map;
        if (map.isEmpty()) {
            return EmptyIterator.getInstance();
        }
        final Iterator<Box<V>> iterator = map.values().iterator();
        return new Iterator<V>() {
            private Box<V> box = null;

            @Override public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override public V next() {
                box = iterator.next();
                return box.value;
            }

            @Override public void remove() {
                mapBox.memorySize.addAndGet(-MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY - 4 - Box.SHALLOW_MEMORY_SIZE - box.memorySize);
                iterator.remove();
            }
        };
    }

    public Iterator<Map.Entry<K, Box<V>>> entryIterator() {
        final MapBox<K, V> mapBox = getMap();
        final ConcurrentHashMap<K, Box<V>> map = mapBox.map;
        if (map.isEmpty()) {
            return EmptyIterator.getInstance();
        }
        final Iterator<Map.Entry<K, Box<V>>> iterator = map.entrySet().iterator();
        return new Iterator<Map.Entry<K, Box<V>>>() {
            private Box<V> box = null;

            @Override public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override public Map.Entry<K, Box<V>> next() {
                final Map.Entry<K, Box<V>> res = iterator.next();
                box = res.getValue();
                return res;
            }

            @Override public void remove() {
                mapBox.memorySize.addAndGet(-MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY - 4 - Box.SHALLOW_MEMORY_SIZE - box.memorySize);
                iterator.remove();
            }
        };
    }

    /**
     * Also unregisters the cache, so the static clearAll and getMemorySizeAll skip it.
     */
    @Override public void dispose() {
        clear();
        synchronized (INSTANCES) {
            INSTANCES.remove(this);
        }
    }

    @Override public String toString() {
        return this == NONE ? "NONE" : super.toString();
    }
}
