/*
 * Sums memory estimates and clears entries across three cache families, in the order Cache,
 * ThreadLocalCache, ImageCache.
 */
package nl.ixvodex.util;

public final class CacheUtils {
    private CacheUtils() {
    }

    public static long getMemoryUsage() {
        long res = Cache.getMemorySizeAll();
        res += ThreadLocalCache.getMemorySizeAll();
        res += ImageCache.getMemorySizeAll();
        return res;
    }

    public static void clearAll() {
        Cache.clearAll();
        ThreadLocalCache.clearAll();
        ImageCache.clearAll();
    }
}
