package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheUtilsTest {
	@Test
	public void cachedValuesAreCountedUntilAllCachesAreCleared() {
		final Caches caches = new Caches();
		final Cache<String, int[]> cache = caches.addIfAbsent(CacheUtilsTest.class);
		assertSame(cache, caches.addIfAbsent(CacheUtilsTest.class));
		final int[] value = new int[1000];
		assertSame(value, cache.cache("a", value, 4016));
		// the first value stays; a second one for the same key is not counted
		assertSame(value, cache.cache("a", new int[1], 20));
		assertSame(value, cache.get("a"));
		final ThreadLocalCache<double[]> local = new ThreadLocalCache<>();
		final double[] buffer = new double[10];
		local.set(buffer, 96);
		assertSame(buffer, local.get());

		final long before = CacheUtils.getMemoryUsage();
		assertTrue(cache.getMemorySize() > 4016 && cache.getMemorySize() < 4016 + 100);
		assertTrue(before >= cache.getMemorySize() + 96);
		CacheUtils.clearAll();
		assertNull(cache.get("a"));
		assertNull(local.get());
		assertEquals(0, cache.getMemorySize());
		assertTrue(CacheUtils.getMemoryUsage() <= before - 4016 - 96);
		// a value set again after clearing is counted and cleared too
		final long cleared = CacheUtils.getMemoryUsage();
		local.set(buffer, 96);
		assertEquals(cleared + 96, CacheUtils.getMemoryUsage());
		CacheUtils.clearAll();
		assertNull(local.get());

		// a disposed cache no longer counts in the totals
		cache.cache("b", value, 4016);
		caches.dispose();
		assertNull(cache.get("b"));
		assertFalse(cache.iterator().hasNext());
	}
}
