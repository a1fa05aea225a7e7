package nl.ixvodex.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * This class is for acquiring the moving average of bytes per second over a time window.
 * The window of {@code maxMovingAverageTimeSpanMillis} is divided into {@code INTERVAL_COUNT} intervals, keyed by floored time.
 */
public final class SpeedMonitor {
    /**
     * The number of slots the window is split into. Each slot covers
     * maxMovingAverageTimeSpanMillis / INTERVAL_COUNT ms.
     */
    private final static int INTERVAL_COUNT = 100;

    private final long maxMovingAverageTimeSpanMillis;
    private final AtomicLongArray byteCounts = new AtomicLongArray(INTERVAL_COUNT);
    private final AtomicLongArray flooredTimes = new AtomicLongArray(INTERVAL_COUNT);
    private final AtomicLong totalByteCount = new AtomicLong(0L);

    public SpeedMonitor(long maxMovingAverageTimeSpanMillis) {
        // The span must divide evenly into the slots so the slot width is a whole number of ms:
        // 1000 gives 10 ms slots, and 1050 is rejected.
        if (maxMovingAverageTimeSpanMillis % INTERVAL_COUNT != 0L)
            throw new IllegalArgumentException("movingAverageTimeSpanMillis % INTERVAL_COUNT != 0L");
        this.maxMovingAverageTimeSpanMillis = maxMovingAverageTimeSpanMillis;
    }

    public void logBytes(long count) {
        totalByteCount.addAndGet(count);

        long currentTime = System.currentTimeMillis();

        long cardinalTime = DateUtils.floorTime(currentTime, 0L, maxMovingAverageTimeSpanMillis);

        long flooredTime = DateUtils.floorTime(currentTime, 0L, maxMovingAverageTimeSpanMillis / INTERVAL_COUNT);

        // The number of whole slots between the window start and the slot start. A slot starting
        // 3400 ms after a 10000 ms window start gives 34.
        int pos = (int) ((flooredTime - cardinalTime) / (maxMovingAverageTimeSpanMillis / INTERVAL_COUNT));

        long oldCount = byteCounts.get(pos);
        long oldFlooredTime = flooredTimes.get(pos);
        // A slot still stamped with an older time belongs to an earlier window and is cleared
        // before reuse.
        if (oldFlooredTime != flooredTime) {
            // Only the thread whose compare-and-set succeeds restamps the slot. A thread that
            // loses still adds its bytes below.
            boolean resetSuccessful = byteCounts.compareAndSet(pos, oldCount, 0L);
            if (resetSuccessful)
                flooredTimes.set(pos, flooredTime);
        }

        byteCounts.addAndGet(pos, count);
    }

    public void resetAverageBytesPerSecond() {
        // Only counts are cleared. Slot times and totalByteCount stay.
        for (int i = 0; i < INTERVAL_COUNT; i++)
            byteCounts.set(i, 0L);
    }

    /**
     * Gets the average speed per second since sinceTime till current time.
     *
     * @param sinceTime the start time in milliseconds
     * @return the average speed per second from the sinceTime
     */
    public double getAverageBytesPerSecondSince(long sinceTime) {
        long currentTime = DateUtils.floorTime(System.currentTimeMillis(), 0L, maxMovingAverageTimeSpanMillis / INTERVAL_COUNT);
        sinceTime = DateUtils.floorTime(sinceTime, 0L, maxMovingAverageTimeSpanMillis / INTERVAL_COUNT);

        // Data older than one window has been overwritten, so the start is clamped to at most one
        // span back.
        if (sinceTime < currentTime - maxMovingAverageTimeSpanMillis)
            sinceTime = currentTime - maxMovingAverageTimeSpanMillis;

        double seconds = ((double) (currentTime - sinceTime)) / 1000.0;
        // A zero-length interval would divide by zero, so 0 is returned.
        if (seconds == 0.0)
            return 0.0;

        long count = 0L;
        for (int i = 0; i < INTERVAL_COUNT; i++) {
            long time = flooredTimes.get(i);
            // A slot counts only when its stamp is at or after the start, so stale slots from
            // older windows are ignored.
            if (time >= sinceTime)
                count += byteCounts.get(i);
        }
        return ((double) count) / seconds;
    }

    public long getTotalByteCount() {
        return totalByteCount.get();
    }
}
