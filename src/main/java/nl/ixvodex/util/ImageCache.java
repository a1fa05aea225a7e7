package nl.ixvodex.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Images kept behind soft references. All live instances are registered, so CacheUtils can total
 * their memory and clear them when the heap runs short.
 *
 * @param <K> type of the keys
 */
public final class ImageCache<K> {
	/**
	 * Weak keys, so registering does not keep a cache alive. The value is unused; only the key set
	 * counts.
	 */
	private static final WeakHashMap<ImageCache<?>, Object> INSTANCES = new WeakHashMap<>();

	private final HashMap<K, SoftReference<BufferedImage>> images = new HashMap<>();

	public ImageCache() {
		synchronized (INSTANCES) {
			INSTANCES.put(this, null);
		}
	}

	/**
	 * Locks are taken in the order INSTANCES, then the instance, as in getMemorySizeAll and
	 * clearAll. Taking INSTANCES while holding an instance lock could deadlock.
	 */
	private synchronized long getMemorySize() {
		long res = 0;
		for (final SoftReference<BufferedImage> reference : images.values()) {
			final BufferedImage image = reference.get();
			// Images already collected cost nothing.
			if (image == null) continue;
			final DataBuffer buffer = image.getRaster().getDataBuffer();
			// Bytes are elements times banks times bits over 8: a 100x100 int ARGB image gives
			// 10000 * 1 * 32 / 8 = 40000.
			res += (long) buffer.getSize() * buffer.getNumBanks() * DataBuffer.getDataTypeSize(buffer.getDataType()) / 8;
		}
		return res;
	}

	private synchronized void clear() {
		for (final SoftReference<BufferedImage> reference : images.values()) reference.clear();
		images.clear();
	}

	static long getMemorySizeAll() {
		long res = 0;
		synchronized (INSTANCES) {
			for (final ImageCache<?> instance : INSTANCES.keySet()) res += instance.getMemorySize();
		}
		return res;
	}

	static void clearAll() {
		synchronized (INSTANCES) {
			for (final ImageCache<?> instance : INSTANCES.keySet()) instance.clear();
		}
	}
}
