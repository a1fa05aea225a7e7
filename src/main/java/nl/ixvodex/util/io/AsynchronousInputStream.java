/*
 * Wraps a stream so that once a read empties the local buffer, a pool thread fetches the next
 * block, sized like that read. The next call waits for the fetch, copies from the buffer and reads
 * any shortfall directly. The buffer, pos, length and eofReached are shared with the task under
 * the stream's monitor. Each public method waits for the task before taking the monitor, because
 * the task needs the monitor too.
 */
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.ThreadUtils;

/**
 * Input stream that, after each read, reads ahead the next block of the same size on a pooled thread.
 */
public class AsynchronousInputStream extends InputStreamWrapper {
    /**
     * Shared by all instances; with an unbounded queue the pool never grows past its 2 core
     * threads, so extra read-aheads wait in the queue.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            2, 10, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            ThreadUtils.createThreadFactory(new ThreadGroup("_AsynchronousInputStream"), 4, "_read_ahead_thread-"));

    private byte[] buffer = ByteArrayUtils.EMPTY_ARRAY;
    /**
     * The read-ahead fills exactly this many bytes, so buffer grows to the largest request seen.
     */
    private int lastRequestSize = -1;
    private int length = 0;
    private int pos = 0;
    private boolean eofReached = false;
    /**
     * Whichever takes the permit first wins: a waiter keeps it after the wait, so a task that
     * starts late finds it taken and reads nothing.
     */
    private Semaphore semaphore = null;
    private Future<Void> future = null;

    public AsynchronousInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long skip(long n) throws IOException {
        // Waiting while holding the monitor would block forever, because the task needs that
        // monitor to finish.
        waitForFuture();
        synchronized (this) {
            if (n <= length) {
                pos = (int) (pos + n);
                length = (int) (length - n);
                return n;
            }
            final int oldLength = length;
            length = 0;
            if (eofReached) {
                return oldLength;
            }
            // Buffered bytes are dropped and the rest is skipped on the wrapped stream; no
            // read-ahead starts here.
            return oldLength + super.skip(n - oldLength);
        }
    }

    @Override
    public int available() throws IOException {
        waitForFuture();
        synchronized (this) {
            final int length = this.length;
            if (length > 0) {
                return length;
            }
            if (eofReached) {
                return 0;
            }
            // A zero from the wrapped stream only means nothing can be read without blocking now;
            // the end of the stream is found by read.
            return super.available();
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        waitForFuture();
        synchronized (this) {
            if (length == 0 && eofReached) {
                return -1;
            }

            int res = 0;
            if (length > 0) {
                res = Math.min(length, len);
                ByteArrayUtils.arraycopy(buffer, pos, b, off, res);
                pos += res;
                length -= res;
            }

            // Reads the shortfall on this thread until len bytes or end of stream; with len 100
            // and 30 buffered, 30 are copied and 70 read directly.
            if (res < len && len > 0 && !eofReached) {
                res += tryReadFully(inputStream, b, off + res, len - res);
            }

            // The next block is requested only once the buffer is empty, so a caller that reads in
            // fixed-size blocks gets each block prefetched.
            if (len > 0 && !eofReached && length == 0) {
                lastRequestSize = len;
                createFuture();
            }
            return res;
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        try {
            if (future == null) {
                return;
            }
            // Cancelling interrupts a running task. Acquiring the permit then waits for that task,
            // or stops one that has not started.
            future.cancel(true);
            semaphore.acquireUninterruptibly();
            future = null;
            semaphore = null;
        } finally {
            super.close();
        }
    }

    private void createFuture() {
        final Semaphore semaphore = new Semaphore(1);
        this.semaphore = semaphore;
        future = THREAD_POOL_EXECUTOR.submit(() -> {
            final boolean successful = semaphore.tryAcquire();
            if (!successful) {
                return null;
            }
            try {
                synchronized (this) {
                    if (buffer.length < lastRequestSize) {
                        buffer = new byte[lastRequestSize];
                    }
                    length = tryReadFully(inputStream, buffer, 0, lastRequestSize);
                    pos = 0;
                    return null;
                }
            } finally {
                semaphore.release();
            }
        });
    }

    /**
     * Sets eofReached at end of stream and returns the count read so far; read returns −1 only
     * after the buffer is also empty.
     */
    public int tryReadFully(final InputStream in, final byte[] b, final int pos, final int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int n = 0;
        while (n < length) {
            final int count = in.read(b, pos + n, length - n);
            assert count != 0;
            if (count == -1) {
                eofReached = true;
                return n;
            }
            n += count;
        }
        return n;
    }

    private void waitForFuture() throws IOException {
        final Future<Void> future = this.future;
        if (future == null) {
            return;
        }
        try {
            ThreadUtils.waitForOrCancelOnInterrupt(future);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            this.future = null;
            semaphore.acquireUninterruptibly();
            semaphore = null;
        }
    }
}
