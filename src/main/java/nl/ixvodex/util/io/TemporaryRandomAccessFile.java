package nl.ixvodex.util.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Filter;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;

/**
 * Concurrent, random access temporary file that accepts nested files of arbitrary size.
 * Each nested file is stored as its length (a long) followed by its content.
 */
public final class TemporaryRandomAccessFile<K> implements MemorySizeProvider, Iterable<K> {
    /**
     * Fixed per-instance overhead used as the base of getMemorySize().
     */
    static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(TemporaryRandomAccessFile.class);

    private File file = null;
    private volatile RandomAccessFile randomAccessFile = null;
    /**
     * Key to the byte position of that entry's 8-byte length header. Guarded by its own monitor so
     * reads and lookups need not wait on the instance lock held by write().
     */
    private final Map<K, Long> offsets = new HashMap<K, Long>(100);
    /**
     * End of the last complete entry and the position where the next header goes. Only advanced
     * after both content and header are written.
     */
    private long fileSize = 0;
    /**
     * Reused copy buffer. Safe to share because both write methods hold the instance lock.
     */
    private final byte[] writeBuffer = new byte[1024];
    /**
     * Guards the shared file pointer: every seek with its read or write is done under it.
     */
    private final Lock fileLock = new ReentrantLock();

    private final String prefix;

    public TemporaryRandomAccessFile(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * Clears all content.
     *
     * @throws IOException If an I/O error occurs.
     */
    public synchronized void clear() throws IOException {
        // Nothing to clear if nothing was written yet, because the file is created
        // lazily by the first write.
        if (randomAccessFile == null)
            return;
        randomAccessFile.setLength(0L);
        synchronized (offsets) {
            offsets.clear();
        }
        fileSize = 0L;
    }

    /**
     * Returns null for an unknown key and otherwise the whole entry content in memory.
     */
    public byte[] readBytes(final K key) throws IOException {
        try (final InputStream in = read(key)) {
            if (in == null)
                return null;

            return IOUtils.readBytes(in);
        }
    }

    /**
     * Returns null for an unknown key. The stream reads the content directly after the 8-byte
     * header, limited to the stored length, so entries never read into each other.
     */
    public InputStream read(final K key) throws IOException {
        final Long pos;
        synchronized (offsets) {
            pos = offsets.get(key);
        }

        if (pos == null)
            return null;
        // The stream coordinates its seeks by the file lock, as getLength and the header write do.
        return new UnsyncBufferedInputStream(new RandomAccessFileInputStream(randomAccessFile, pos + 8, getLength(pos), fileLock));
    }

    public synchronized void write(final K key, final byte[] bytes) throws IOException {
        write(key, new ByteArrayInputStream(bytes));
    }

    /**
     * Entry layout at fileSize: an 8-byte length, then the content. With fileSize 100 and 20
     * content bytes, the header is at 100, the content at 108 to 127, and fileSize becomes 128.
     */
    public synchronized void write(final K key, final InputStream inputStream) throws IOException {
        // check key; it is published with its offset only once the entry is complete
        synchronized (offsets) {
            if (offsets.containsKey(key))
                throw new IllegalArgumentException(key + " already exists");
        }

        // create random access file
        if (randomAccessFile == null) {
            file = File.createTempFile(prefix, ".tmp");
            // Registers the file for deletion at JVM exit in case close() is never called.
            file.deleteOnExit();
            randomAccessFile = new RandomAccessFile(file, "rw");
        }

        // Content is written first, after room is left for the header, because its length is only
        // known once the copy ends.
        final RandomAccessFileOutputStream stream = new RandomAccessFileOutputStream(randomAccessFile, fileSize + 8, fileLock);
        final long size = IOUtils.copy(inputStream, stream, writeBuffer);

        fileLock.lock();
        try {
            // Seeking and writing on the shared file are grouped under the file lock so getLength
            // cannot move the file pointer between the two calls.
            randomAccessFile.seek(fileSize);
            randomAccessFile.writeLong(size);
            synchronized (offsets) {
                offsets.put(key, fileSize);
            }
            fileSize += 8 + size;
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Reads the 8-byte content length stored at the entry's start. Seek and read must stay atomic
     * with respect to other seekers.
     */
    private long getLength(final long pos) throws IOException {
        fileLock.lock();
        try {
            randomAccessFile.seek(pos);
            return randomAccessFile.readLong();
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Estimates heap use only: the map, its entries, and about 4 bytes of hash and 8 bytes each
     * for the key and offset references. The file content is not counted.
     */
    public long getMemorySize() {
        final long size = offsets.size();
        long res = SHALLOW_MEMORY_SIZE;

        res += MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP; // offsets
        res += size * MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY;
        res += size * 4; // hash
        res += size * 8; // key
        res += size * 8; // offset

        return res;
    }

    /**
     * Includes bytes of removed entries, because removal never reclaims space in the file.
     */
    public synchronized long getFileSize() {
        return fileSize;
    }

    /**
     * Removes key, file will in fact be removed at {@link #close()}
     *
     * @param key the key to remove.
     * @return true if key was removed
     */
    public boolean remove(final K key) {
        synchronized (offsets) {
            return offsets.remove(key) != null;
        }
    }

    /**
     * Removes every key the filter accepts and returns how many were removed. The iterator is used
     * so that removal during iteration does not throw.
     */
    public int remove(final Filter<K> filter) {
        int res = 0;
        synchronized (offsets) {
            for (final Iterator<K> iterator = offsets.keySet().iterator(); iterator.hasNext(); ) {
                final K key = iterator.next();
                if (filter.accept(key)) {
                    iterator.remove();
                    res++;
                }
            }
        }
        return res;
    }

    public boolean contains(final K key) {
        synchronized (offsets) {
            return offsets.containsKey(key);
        }
    }

    /**
     * Clears the keys before closing so lookups under the offsets lock find nothing. A stream
     * already handed out by read() still refers to the closed file.
     */
    public synchronized void close() throws IOException {
        if (randomAccessFile == null)
            return;

        // immediately become unavailable
        synchronized (offsets) {
            offsets.clear();
        }

        randomAccessFile.close();
        randomAccessFile = null;
        FileUtils.deleteIfExists(file);
        file = null;
    }

    /**
     * Reports "closed" both after close() and before the first write.
     */
    public String toString() {
        if (file == null)
            return "closed";
        return file.toString();
    }

    /**
     * Iterates a copy of the keys, so writes and removes during the iteration do not break it.
     */
    public Iterator<K> iterator() {
        synchronized (offsets) {
            return new ArrayList<K>(offsets.keySet()).iterator();
        }
    }
}
