/*
 * Wraps one JDBC Connection together with the lock that guards its use, timing and ownership
 * fields, and a cache of up to 50 prepared statements keyed by StatementKey. CLOSED is a shared
 * placeholder whose connection is ClosedConnection.INSTANCE, and new instances start with that
 * same connection until setConnection is called. toString turns the lock owner, the running
 * statement and the stored times into a one-line status.
 */
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.ThreadUtils;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.TransferableLock;

@SuppressWarnings({"FieldCanBeLocal"})
public class NativeConnection {
    // Built in the static block below, so every use of CLOSED shares the one instance.
    static final NativeConnection CLOSED;

    static {
        CLOSED = new NativeConnection();
        CLOSED.connection = ClosedConnection.INSTANCE;
    }

    private final TransferableLock lock = new TransferableLock();
    Connection connection = ClosedConnection.INSTANCE;
    // Long.MIN_VALUE means never tested; toString skips the not-responding message in that case.
    final AtomicLong testedTime = new AtomicLong(Long.MIN_VALUE); // Time when connection is tested and ok
    long startTransactionTime = Long.MIN_VALUE; // System.currentTimeMillis() when transaction started
    long queryTimeoutMillis = 0;
    long issuedTime = Long.MIN_VALUE; // System.currentTimeMillis() when connection was last issued
    volatile BlockingQueue<NativeConnection> freeConnections = null;
    boolean dead = false;
    volatile Thread thread = null;
    volatile DefaultExtendedStatement runningStatement = null; // For logging purposes
    final AtomicLong startRunningTime = new AtomicLong(Long.MIN_VALUE); // For logging purposes
    final AtomicLong stopRunningTime = new AtomicLong(Long.MIN_VALUE); // For logging purposes
    volatile boolean commitOccurredLocallyOnOtherConnection = false;

    // A LinkedHashMap in insertion order, so once the map reaches 51 entries the earliest inserted
    // statement is closed permanently and removed, even if it was used recently.
    final Map<StatementKey, DefaultExtendedStatement> freePreparedStatements = new LinkedHashMap<StatementKey, DefaultExtendedStatement>() {
        private static final int MAX_ENTRIES = 50;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<StatementKey, DefaultExtendedStatement> eldest) {
            if (size() <= MAX_ENTRIES) return false;
            eldest.getValue().closePermanent();
            return true;
        }
    };

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(final Connection connection) {
        this.connection = connection;
    }

    // Each statement is closed on its own and failures are ignored, so one failing close does not
    // stop the rest from closing. clear() does not go through removeEldestEntry, so nothing is
    // closed twice.
    public void clearPreparedStatementPool() {
        for (final DefaultExtendedStatement statement : freePreparedStatements.values()) {
            try {
                statement.closePermanent();
            } catch (final Exception e) {
                // ignore
            }
        }
        freePreparedStatements.clear();
    }


    // Stamps stopRunningTime after acquiring the lock, so the idle time shown by toString is
    // counted from this moment.
    public void lock() {
        lock.lock();
        stopRunningTime.set(System.currentTimeMillis());
    }

    // On the event dispatch thread the wait is capped at 5000 ms and a timeout becomes an
    // SQLException naming the URL; other threads wait without a time limit but can be interrupted.
    // Unlike lock(), this path does not stamp stopRunningTime.
    public void lockInterruptibly(final String connectUrl) throws SQLException {
        if (ThreadUtils.isEventDispatchThread()) {
            boolean successful = ThreadUtils.tryLock(lock, 5000, TimeUnit.MILLISECONDS);
            if (!successful) {
                throw new SQLException("Connection time out " + connectUrl);
            }
        } else {
            ThreadUtils.lockInterruptibly(lock);
        }
    }

    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        lock.transferOwnerThread(Thread.currentThread());
        lock.unlock();
    }

    public boolean isCommitOccurredLocallyOnOtherConnection() {
        return commitOccurredLocallyOnOtherConnection;
    }

    @Override
    public String toString() {
        final Thread owner = lock.getOwner();
        // The volatile field is copied once, so the null test and the later use see the same
        // statement.
        final DefaultExtendedStatement runningStatement = this.runningStatement;
        // All three durations share one clock reading, so they stay consistent with each other.
        final long time = System.currentTimeMillis();
        final long waitingTime = time - stopRunningTime.get();
        final long runningTime = time - startRunningTime.get();
        final long notReachableTime = time - testedTime.get();
        // A busy status is chosen when the lock has an owner and either a statement is running or
        // the connection has been held for at least 1000 ms. Otherwise the connection counts as
        // not responding if its last successful test is at least 120000 ms old. For example, an
        // owner with no statement and stopRunningTime 3000 ms ago gives the "but not running any
        // query" text.
        if (owner != null && (runningStatement != null || waitingTime >= 1000L)) {
            final String parentThread = thread == null && thread != owner ? "" : " parent thread " + thread;
            if (runningStatement != null)
                return " running for " + TimeSpan.formatTimeSpan(runningTime, new ArrayList<String>()) + ' ' + runningStatement.getSqlWithParameters() + " by thread " + owner + parentThread;
            return "used by thread " + owner + parentThread + " but not running any query for " + TimeSpan.formatTimeSpan(waitingTime, new ArrayList<String>());
        } else if (testedTime.get() != Long.MIN_VALUE && notReachableTime >= 120000L)
            return "free but server not responding for " + TimeSpan.formatTimeSpan(notReachableTime, new ArrayList<String>());
        else if (thread != null)
            return "free but allocated to " + thread;
        return "free";
    }
}
