/*
 * Double-buffers a BufferedOutputStream: a full buffer goes to a pool thread to be written while
 * the caller fills the other buffer. Every swap and every flush first waits for the previous
 * write. So at most one write is in flight, and bytes reach the target in order. flush writes what
 * is left on the caller's thread and then flushes the target.
 */
package nl.ixvodex.util.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.ThreadUtils;

public final class AsynchronousOutputStream extends BufferedOutputStream {
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            2, 10, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            ThreadUtils.createThreadFactory(new ThreadGroup("_AsynchronousOutputStream"), 4, "_flush_thread-"));

    private final byte[] buffer1;   // initial field 'buf'
    private final byte[] buffer2;   // alternates with buffer1 while the other one is written
    private final boolean interruptible;

    private Semaphore semaphore = null;
    private Future<Void> future = null;

    public AsynchronousOutputStream(OutputStream out) {
        this(out, 8192, true);
    }

    public AsynchronousOutputStream(OutputStream out, int size, boolean interruptible) {
        super(out, size);
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buffer1 = buf;
        buffer2 = new byte[size];
        this.interruptible = interruptible;
    }

    private void flushBuffer() throws IOException {
        waitForFuture();
        if (count == 0) {
            return;
        }
        final byte[] buf = this.buf;
        final int count = this.count;
        // The task keeps the full array and count as captured locals, so writes into the new buf
        // cannot touch the bytes being written.
        this.buf = (buf == buffer1) ? buffer2 : buffer1;
        this.count = 0;

        // Carries the caller's time factor over to the pool thread that does the write.
        final int timeFactor = ThreadUtils.getCurrentThreadTimeFactor();
        final Semaphore semaphore = new Semaphore(1);
        this.semaphore = semaphore;
        future = THREAD_POOL_EXECUTOR.submit(() -> {
            final boolean successful = semaphore.tryAcquire();
            if (!successful) {
                return null;
            }
            try {
                synchronized (this) {
                    ThreadUtils.setTimeFactorForCurrentThread(timeFactor);
                    out.write(buf, 0, count);
                    return null;
                }
            } finally {
                semaphore.release();
            }
        });
    }

    private void waitForFuture() throws IOException {
        if (future == null) {
            return;
        }
        try {
            if (interruptible) {
                ThreadUtils.waitForOrCancelOnInterrupt(future);
            } else {
                ThreadUtils.waitFor(future);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // The permit is kept after the wait, so a task that starts late, after a cancel, finds
            // it taken and writes nothing.
            future = null;
            semaphore.acquireUninterruptibly();
            semaphore = null;
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (count == buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * With an empty 8192 buffer, 10000 bytes copy 8192, hand that buffer off on the next pass,
     * then copy 1808 into the other buffer.
     */
    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        while (len > 0) {
            if (count == buf.length) {
                flushBuffer();
            }
            final int m = Math.min(len, buf.length - count);
            ByteArrayUtils.arraycopy(bytes, off, buf, count, m);
            count += m;
            len -= m;
            off += m;
        }
    }

    @Override
    public void flush() throws IOException {
        // Waiting first makes the pending buffer reach the target ahead of the current one.
        waitForFuture();
        out.write(buf, 0, count);
        count = 0;
        out.flush();
    }
}
