/*
 * Groups the caches created for one owner so that dispose() releases them together, and can keep
 * one cache per class.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class Caches implements Disposable {
    /**
     * Hands out Cache.NONE from add and addIfAbsent, so nothing is stored or tracked.
     */
    public static final Caches NONE = new Caches();
    private final List<Cache> list = Collections.synchronizedList(new ArrayList<Cache>());
    private final ConcurrentMap<Class, Cache> cachePerClass = new ConcurrentHashMap<Class, Cache>();

    @Override public void dispose() {
        for (int i = 0, n = list.size(); i < n; i++) {
            list.get(i).dispose();
        }
    }

    public <K, V> Cache<K, V> add() {
        if (this == NONE) {
            return Cache.NONE;
        } else {
            final Cache<K, V> res = new Cache<K, V>();
            list.add(res);
            return res;
        }
    }

    /**
     * Looks up, creates, then calls putIfAbsent. When two threads race for one class, the loser
     * disposes its new cache and returns the winner's, so all callers share one cache per class.
     */
    public <K, V> Cache<K, V> addIfAbsent(Class clz) {
        if (this == NONE) {
            return Cache.NONE;
        } else {
            Cache res = cachePerClass.get(clz);
            if (res != null) {
                return res;
            }
            res = add();
            final Cache existing = cachePerClass.putIfAbsent(clz, res);
            if (existing == null) {
                return res;
            } else {
                res.dispose();
                return existing;
            }
        }
    }

    @Override public String toString() {
        return this == NONE ? "NONE" : "size=" + list.size();
    }
}
