/*
 * Pools a fixed number of JDBC connections opened through a Driver and hands them out wrapped as
 * extended connections, at most one open per thread. Free native connections wait in a shared
 * background queue, in per-thread queues reserved by allocateConnectionsToCurrentThread, or as one
 * connection kept aside for the Swing event dispatch thread; closeConnection puts each back into
 * whichever queue its freeConnections field names. A static daemon thread shared by every open
 * data source pings idle non-embedded connections and cancels long statements of interrupted
 * threads. Before a connection is handed out it is reconnected if dead and rolled back when its
 * transaction is old or another connection committed. Table, view, key, index and SQL name lookups
 * are cached per instance.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.SpeedMonitor;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.log4j.Logger;

@SuppressWarnings({"StringEquality", "ObjectEquality", "CallToSystemGC"})
public class DefaultExtendedDataSource implements ExtendedDataSource {

    private static final Logger log = Logger.getLogger(DefaultExtendedDataSource.class);
    // Returned by getOpenDataSources when nothing is registered, so no new array is built for that
    // case.
    private static final DefaultExtendedDataSource[] EMPTY_ARRAY = new DefaultExtendedDataSource[0];
    // Registry of open instances: added at the end of the constructor and removed in close. The
    // monitor thread and getRunningSqlWithParameters iterate it while other threads change it,
    // hence the concurrent backing map.
    protected static final Set<DefaultExtendedDataSource> DATA_SOURCES = Collections.newSetFromMap(new ConcurrentHashMap<DefaultExtendedDataSource, Boolean>());
    // Optional per-thread divisor applied to measured acquire time before it is added to
    // connectionAcquireNanos; when unset the time is added unscaled.
    private static final ThreadLocal<Integer> TIME_FACTOR_PER_THREAD = new ThreadLocal<Integer>();
    // Held for the whole of repairCompactAndDefrag; other threads lock and immediately release it
    // just to wait until a run has finished.
    private final Lock repairCompactAndDefragLock = new ReentrantLock();
    // Serializes opening of native connections, so at most one connect attempt runs at a time per
    // data source.
    private final Lock reconnectLock = new ReentrantLock();
    // Fair lock, so threads waiting for background connections, or reserving several at once, are
    // served in arrival order and a multi-connection reservation is not interleaved with single
    // takes.
    private final Lock dispatchFairLock = new ReentrantLock(true);
    // Total nanoseconds spent acquiring or reserving connections, each sample divided by the
    // acquiring thread's time factor when one is set.
    private final AtomicLong connectionAcquireNanos = new AtomicLong(0);
    // Read once per instance; when true every issued connection records the stack of the thread
    // that got it, so unclosed connections can be reported with their origin.
    protected final boolean logUnclosedConnectionStackTrace = System.getProperty("extendedDataSource.logUnclosedConnectionStackTrace", "false").equalsIgnoreCase("true");

    // All native connections, one slot per connectionCount, never resized; when the event dispatch
    // thread connection is allowed it occupies the last slot.
    protected final NativeConnection[] connections;
    // Free connections not reserved to any thread; their thread field is null and their
    // freeConnections points back at this queue.
    protected final BlockingQueue<NativeConnection> backgroundFreeConnections = new LinkedBlockingDeque<NativeConnection>();
    // For each thread that reserved connections: its queue of currently free reserved connections
    // and the number reserved, which deallocate compares against to make sure all were returned.
    protected final ConcurrentHashMap<Thread, Box<BlockingQueue<NativeConnection>, Integer>> perThreadFreeConnections = new ConcurrentHashMap<Thread, Box<BlockingQueue<NativeConnection>, Integer>>();
    // Every wrapper handed out and not yet closed, across all threads; drives
    // getOpenConnectionCount and the waits in close and repairCompactAndDefrag.
    protected final Set<DefaultExtendedConnection> issuedConnections = Collections.newSetFromMap(new ConcurrentHashMap<DefaultExtendedConnection, Boolean>());
    // The connection reserved for the event dispatch thread, or null when not allowed or after
    // close; it is never placed in any queue.
    protected volatile NativeConnection edtConnection = null;
    // Column names per SQL text of a result set's statement, shared by all connections of this
    // data source.
    private final ConcurrentMap<String, Names> resultSetColumnsNamesMap = new ConcurrentHashMap<String, Names>();
    private final ConcurrentMap<String, Names> sqlParameterNamesCache = new ConcurrentHashMap<String, Names>();
    protected final Driver driver;
    private final String url;
    protected final Properties info;
    protected final String user;
    protected final String password;
    private final String databaseTypeName;
    // Not final because setSqlPreprocessor can replace it after construction.
    private SqlPreprocessor sqlPreprocessor;
    // Once set by close, getConnection refuses to issue connections.
    protected boolean closed = false;
    private ExecuteUpdateListener executeUpdateListener = ExecuteUpdateListener.NONE;
    protected Charset charSet = null;
    protected TimeZone timeZone;
    protected boolean roundTimeToSeconds = true;
    protected boolean storeClobsAsBlobs = false;
    protected boolean storeBooleansAsInts = false;
    protected boolean readonly = false;
    // Wall-clock millis at which the current run of connect attempts began, or Long.MIN_VALUE
    // after a successful connect; shared by all reconnects and used for both the overall timeout
    // and the backoff.
    private final AtomicLong recoverableExceptionTime = new AtomicLong(Long.MIN_VALUE);
    private final int connectionCount;
    private final boolean allowEventDispatchThreadConnection;
    // The wrapper issued to the calling thread and not yet closed, used to enforce one open
    // connection per thread.
    private final ThreadLocal<DefaultExtendedConnection> issuedConnection = new ThreadLocal<DefaultExtendedConnection>();
    // When true, getConnection skips the one-connection-per-thread check.
    private boolean connectionIssuedCheckDisabled = false;
    // Filled as "major.minor" from driver metadata on the first non-embedded connect.
    private String databaseProductVersion = null;
    private final SpeedMonitor readMonitor = new SpeedMonitor(10000);
    private final AtomicLong totalQueryNanos = new AtomicLong();
    private final AtomicLong totalQueryCount = new AtomicLong();
    private final AtomicLong totalQueryRowCount = new AtomicLong();
    private volatile long logQueryMinimalExecutionMillis = Long.MAX_VALUE;
    // Volatile so other threads, especially the event dispatch thread which fails instead of
    // waiting, see a running repair without taking its lock.
    private volatile boolean repairCompactAndDefragRunning = false;
    // Index column pairs (upper-case column, unique) per upper-case table name, filled lazily by
    // getIndexInfo.
    private ConcurrentHashMap<String, Set<CompoundKey<String, Boolean>>> cachedIndexInfo = new ConcurrentHashMap<String, Set<CompoundKey<String, Boolean>>>();
    private final ConcurrentHashMap<String, String[]> cachedPrimaryKeys = new ConcurrentHashMap<String, String[]>();
    // Upper-case to actual table name, built once on first use and then reused for the life of the
    // instance.
    private Map<String, String> cachedTableNames = null;
    private Map<String, String> cachedViewNames = null;

    // One thread for all instances, started as a daemon in the static initializer below so it
    // never keeps the JVM alive.
    private static final Thread MONITOR_CONNECTIONS_THREAD = new Thread(DefaultExtendedDataSource::monitorConnectionsRunnable, "_Monitor database connections");

    static {
        MONITOR_CONNECTIONS_THREAD.setDaemon(true);
        MONITOR_CONNECTIONS_THREAD.start();
    }

    // Runs once per second over every registered data source. Embedded ones are skipped, matching
    // the asserts in the two methods called. The loop only ends on an Interruption, treated as
    // shutdown.
    private static void monitorConnectionsRunnable() {
        try {
            while (true) {
                ThreadUtils.sleep(1000);
                for (DefaultExtendedDataSource dataSource : DATA_SOURCES) {
                    if (dataSource.isEmbedded()) continue;
                    dataSource.keepConnectionsAlive();
                    dataSource.cancelInterruptedStatements();
                }
            }
        } catch (Interruption e) {
            /* Shutdown */
        }
    }

    // Returns a snapshot array; the registry may change right after the call.
    public static DefaultExtendedDataSource[] getOpenDataSources() {
        if (DATA_SOURCES.isEmpty()) {
            return EMPTY_ARRAY;
        }
        return DATA_SOURCES.toArray(new DefaultExtendedDataSource[DATA_SOURCES.size()]);
    }

    // Validates arguments, builds the driver properties and opens all native connections before
    // registering, so the monitor thread never sees a half-built instance and a failed connect
    // leaves nothing registered. One connection with the event dispatch connection allowed is
    // rejected because it would leave zero background connections.
    public DefaultExtendedDataSource(Driver driver, String url, String user, String password, SqlPreprocessor sqlPreprocessor, String databaseTypeName, TimeZone timeZone, int connectionCount, boolean allowEventDispatchThreadConnection) throws SQLException {
        if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        if (sqlPreprocessor == null) {
            throw new IllegalArgumentException("sqlPreprocessor == null");
        }
        if (databaseTypeName == null) {
            throw new IllegalArgumentException("databaseTypeName == null");
        }
        if (timeZone == null) {
            throw new IllegalArgumentException("timeZone == null");
        }
        if (!driver.acceptsURL(url)) {
            throw new IllegalArgumentException("!driver.acceptsURL(url)");
        }
        if (connectionCount <= 0) {
            throw new IllegalArgumentException("connectionCount <= 0");
        }
        if (connectionCount == 1 && allowEventDispatchThreadConnection) {
            throw new IllegalArgumentException("connectionCount == 1 && allowEventDispatchThreadConnection");
        }

        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
        this.sqlPreprocessor = sqlPreprocessor;
        this.databaseTypeName = databaseTypeName;
        this.timeZone = timeZone;
        this.connectionCount = connectionCount;
        this.allowEventDispatchThreadConnection = allowEventDispatchThreadConnection;
        this.connections = new NativeConnection[connectionCount];
        // Passed to every connect; user and password are set only when non-null, so a driver can
        // use its own defaults otherwise.
        info = new Properties();
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        initConnections();
        DATA_SOURCES.add(this);
    }

    // Opens the background connections and, when allowed, the event dispatch connection in the
    // last slot. Example: connectionCount 4 with the event dispatch connection allowed gives slots
    // 0 to 2 as background and slot 3 for that thread. The asserts require empty queues, so this
    // runs only on fresh state.
    protected void initConnections() throws SQLException {
        int nonEdtConnectionCount = allowEventDispatchThreadConnection ? connectionCount - 1 : connectionCount;
        assert backgroundFreeConnections.isEmpty();
        assert issuedConnections.isEmpty();
        for (int i = 0; i < nonEdtConnectionCount; i++) {
            NativeConnection connection = new NativeConnection();
            // 24 * 3600 * 1000 = 86,400,000 ms, one day, for background work; the event dispatch
            // connection gets 15000 ms below.
            connection.queryTimeoutMillis = 24 * 3600 * 1000L;
            // The JDBC connection is opened before the holder becomes reachable through the queue
            // or array.
            reconnectNativeConnection(connection);
            connection.freeConnections = backgroundFreeConnections;
            connection.thread = null;
            backgroundFreeConnections.add(connection);
            connections[i] = connection;
        }
        if (!allowEventDispatchThreadConnection) {
            return;
        }
        NativeConnection connection = new NativeConnection();
        connection.queryTimeoutMillis = 15000;
        reconnectNativeConnection(connection);
        connection.freeConnections = backgroundFreeConnections;
        connection.thread = SystemUtils.getEventDispatchThread();
        connections[nonEdtConnectionCount] = connection;
        connection.freeConnections = null;
        edtConnection = connection;
    }

    @Override
    public final ExtendedConnection getConnection() throws SQLException {
        // Decides the event dispatch case from the calling thread itself.
        return getConnection(Thread.currentThread(), ThreadUtils.isEventDispatchThread());
    }

    @Override
    public final ExtendedConnection getConnection(Thread thread) throws SQLException {
        Thread currentThread = Thread.currentThread();
        if (thread != currentThread && edtConnection != null && thread == edtConnection.thread) {
            throw new IllegalArgumentException("thread != currentThread && edtConnection != null && thread == edtConnection.thread");
        }
        assert thread == currentThread || !thread.getName().startsWith("AWT-EventQueue");
        return getConnection(thread, thread == currentThread && ThreadUtils.isEventDispatchThread());
    }

    // Enforces close, one-per-thread and event dispatch rules, then takes a connection from the
    // event dispatch slot, from the thread's reserved queue, or from the background queue waiting
    // without limit. The one-per-thread record is kept for the calling thread even when acquiring
    // for another thread.
    private ExtendedConnection getConnection(Thread thread, boolean eventDispatchThread) throws SQLException {
        if (closed) {
            throw new SQLException("dataSource is closed " + this);
        }
        DefaultExtendedConnection extendedConnection = issuedConnection.get();
        if (extendedConnection != null && !connectionIssuedCheckDisabled) {
            StackTraceElement[] stackTraceElements = extendedConnection.getStackTrace();
            if (stackTraceElements != null) {
                throw new IllegalThreadStateException("Only one connection allowed per thread, first close the open connection. Connection not closed by:\nat " + TextUtils.join(stackTraceElements, "\n  at "));
            } else {
                throw new IllegalThreadStateException("Only one connection allowed per thread, first close the open connection, to find cause add -DextendedDataSource.logUnclosedConnectionStackTrace=true to JRE arguments, ");
            }
        }
        if (eventDispatchThread) {
            if (!allowEventDispatchThreadConnection) {
                throw new IllegalThreadStateException("Database connections on Swing Event Dispatch Thread are not allowed");
            }
            // The event dispatch thread must not block, so it fails at once while repair runs;
            // every other thread waits for the repair to finish.
            if (isRepairCompactAndDefragRunning()) {
                throw new IllegalStateException("No connection available, repair, compact and defrag is running");
            }
        } else {
            waitForRepairCompactAndDefragFinished();
        }
        long start = System.nanoTime();
        DefaultExtendedConnection res = null;
        try {
            if (eventDispatchThread) {
                return res = getConnection(edtConnection);
            }
            Box<BlockingQueue<NativeConnection>, Integer> box = perThreadFreeConnections.get(thread);
            if (box == null) {
                return res = getBackgroundConnection(Long.MAX_VALUE);
            }
            return res = getThreadAllocatedConnection(box.getObject0(), thread);
        } finally {
            // Only successful acquisitions are recorded as issued, but the elapsed time is added
            // either way.
            if (res != null) {
                issuedConnection.set(res);
                issuedConnections.add(res);
            }

            Integer factor = TIME_FACTOR_PER_THREAD.get();
            long nanos = System.nanoTime() - start;
            if (factor != null) {
                // Example: 5,000,000 ns measured with a factor of 5 adds 1,000,000 ns.
                nanos /= factor;
            }
            connectionAcquireNanos.addAndGet(nanos);
        }
    }

    // Long.MAX_VALUE waits indefinitely, interruptibly; any other value is milliseconds applied
    // separately to the lock wait and to the queue poll, so the call can take up to twice that,
    // and it returns null when either times out. The fair lock stays held while waiting on the
    // queue, so waiters receive connections in order.
    private DefaultExtendedConnection getBackgroundConnection(long timeOut) throws SQLException {
        NativeConnection nativeConnection;
        if (timeOut == Long.MAX_VALUE) {
            // Fails fast when already interrupted, before queuing on the fair lock.
            ThreadUtils.checkInterrupted();
            ThreadUtils.lockInterruptibly(dispatchFairLock);
            try {
                nativeConnection = ThreadUtils.take(backgroundFreeConnections);
            } finally {
                dispatchFairLock.unlock();
            }
        } else {
            boolean successful = ThreadUtils.tryLock(dispatchFairLock, timeOut, TimeUnit.MILLISECONDS);
            if (!successful) {
                return null;
            }
            try {
                nativeConnection = ThreadUtils.poll(backgroundFreeConnections, timeOut, TimeUnit.MILLISECONDS);
                if (nativeConnection == null) {
                    return null;
                }
            } finally {
                dispatchFairLock.unlock();
            }
        }

        DefaultExtendedConnection res = null;
        try {
            assert nativeConnection.thread == null;
            assert nativeConnection.freeConnections == backgroundFreeConnections;
            return res = getConnection(nativeConnection);
        } finally {
            // If wrapping or validation throws, the native connection goes back to the background
            // queue instead of being lost.
            if (res == null) {
                backgroundFreeConnections.add(nativeConnection);
            }
        }
    }

    // Alternates a 10 ms poll of the thread's reserved queue with a 10 ms attempt on the
    // background queue until one yields, so a thread whose reserved connections are all busy can
    // still use a background one. A reserved connection that fails to wrap is put back into the
    // reserved queue.
    private DefaultExtendedConnection getThreadAllocatedConnection(BlockingQueue<NativeConnection> connections, Thread thread) throws SQLException {
        DefaultExtendedConnection res;
        do {
            //Wait for connection allocated to this thread, but accept any background connection after 10 ms
            NativeConnection nativeConnection = ThreadUtils.poll(connections, 10, TimeUnit.MILLISECONDS);
            if (nativeConnection != null) {
                DefaultExtendedConnection allocatedRes = null;
                try {
                    assert nativeConnection.freeConnections == connections;
                    assert nativeConnection.thread == thread;
                    return allocatedRes = getConnection(nativeConnection);
                } finally {
                    if (allocatedRes == null) {
                        connections.add(nativeConnection);
                    }
                }
            }
            res = getBackgroundConnection(10);
        } while (res == null);
        return res;
    }

    // The native connection's lock stays held for as long as the wrapper is issued and is released
    // in closeConnection; keepConnectionsAlive and endAllOtherTransactions use tryLock on it to
    // skip connections in use. Any failure here unlocks at once so the lock is not leaked.
    private DefaultExtendedConnection getConnection(NativeConnection nativeConnection) throws SQLException {
        nativeConnection.lockInterruptibly(url);
        boolean successful = false;
        try {
            validateNativeConnection(nativeConnection);
            DefaultExtendedConnection res = createExtendedConnection(nativeConnection);
            if (logUnclosedConnectionStackTrace) res.setStackTrace(Thread.currentThread().getStackTrace());
            assert !res.isClosed();
            nativeConnection.issuedTime = System.nanoTime();
            successful = true;
            return res;
        } finally {
            if (!successful) {
                nativeConnection.unlock();
            }
        }
    }

    // Reconnects a dead or closed connection, then ends its open transaction when it is
    // non-embedded and began at least 1000 ms ago, or when another connection committed. Example:
    // started 1500 ms ago gives 1500 >= 1000, so it rolls back; started 400 ms ago with no local
    // commit keeps it. Recoverable exceptions propagate; other rollback failures are only logged
    // and the connection is still handed out.
    private void validateNativeConnection(NativeConnection nativeConnection) throws SQLException {
        if (nativeConnection.dead || nativeConnection.connection.isClosed()) {
            reconnectNativeConnection(nativeConnection);
        }
        assert !nativeConnection.dead;
        assert !nativeConnection.connection.isClosed();
        boolean commitOccurredRemotely = !isEmbedded() && (System.currentTimeMillis() - nativeConnection.startTransactionTime) >= 1000;
        if (commitOccurredRemotely || nativeConnection.commitOccurredLocallyOnOtherConnection) {
            try {
                // The timestamp and flag are reset before the rollback, so a failed rollback does
                // not force another attempt on the next acquisition.
                nativeConnection.startTransactionTime = System.currentTimeMillis();
                nativeConnection.commitOccurredLocallyOnOtherConnection = false;
                nativeConnection.connection.rollback();
            } catch (SQLRecoverableException e) {
                throw e;
            } catch (Exception e) {
                if (log.isInfoEnabled()) log.info("Connection validation failed " + e.getMessage(), e);
            }
        }
        assert !nativeConnection.connection.isClosed();
    }

    @Override
    public void allocateConnectionsToCurrentThread(int count) throws SQLException {
        if (count <= 0) {
            throw new IllegalArgumentException("count <= 0");
        }
        int backgroundConnectionCount = allowEventDispatchThreadConnection ? connectionCount - 1 : connectionCount;
        if (count > backgroundConnectionCount) {
            throw new IllegalArgumentException("count > backgroundConnectionCount");
        }
        if (ThreadUtils.isEventDispatchThread()) {
            throw new IllegalThreadStateException("EventQueue.isDispatchThread()");
        }
        long start = System.nanoTime();
        Thread thread = Thread.currentThread();
        Box<BlockingQueue<NativeConnection>, Integer> box = perThreadFreeConnections.get(thread);
        if (box != null) {
            throw new IllegalStateException("Connection already reserved for current thread");
        }
        BlockingQueue<NativeConnection> threadFreeConnections = new LinkedBlockingDeque<NativeConnection>(count);
        ThreadUtils.lockInterruptibly(dispatchFairLock);
        try {
            boolean successful = false;
            try {
                for (int i = 0; i < count; i++) {
                    NativeConnection connection = ThreadUtils.take(backgroundFreeConnections);
                    connection.thread = thread;
                    connection.freeConnections = threadFreeConnections;
                    threadFreeConnections.add(connection);
                }
                successful = true;
            } finally {
                if (!successful) {
                    for (NativeConnection connection : threadFreeConnections) {
                        connection.thread = null;
                        connection.freeConnections = backgroundFreeConnections;
                        backgroundFreeConnections.add(connection);
                    }
                    threadFreeConnections.clear();
                }
            }
        } finally {
            dispatchFairLock.unlock();

            long nanos = System.nanoTime() - start;
            Integer factor = TIME_FACTOR_PER_THREAD.get();
            if (factor != null) {
                nanos /= factor;
            }
            connectionAcquireNanos.addAndGet(nanos);
        }
        assert threadFreeConnections.size() == count;
        // Recorded only after the full count was reserved; the stored count lets deallocate verify
        // every reserved connection is free again.
        perThreadFreeConnections.put(thread, new Box<BlockingQueue<NativeConnection>, Integer>(threadFreeConnections, count));
    }

    @Override
    public void deallocateConnectionsFromCurrentThread() {
        if (ThreadUtils.isEventDispatchThread()) {
            throw new IllegalThreadStateException("EventQueue.isDispatchThread()");
        }
        Thread currentThread = Thread.currentThread();
        Box<BlockingQueue<NativeConnection>, Integer> box = perThreadFreeConnections.get(currentThread);
        if (box == null) {
            return;
        }
        perThreadFreeConnections.remove(currentThread);
        BlockingQueue<NativeConnection> threadFreeConnections = box.getObject0();
        if (threadFreeConnections.size() != box.getObject1()) {
            throw new IllegalStateException("Close connections before calling deallocateConnectionsFromCurrentThread(), " + threadFreeConnections.size() + " != " + box.getObject1());
        }
        for (NativeConnection connection : threadFreeConnections) {
            connection.thread = null;
            connection.freeConnections = backgroundFreeConnections;
            backgroundFreeConnections.add(connection);
        }
    }

    // Retries recoverable connect failures until timeoutMillis has passed since the run of
    // attempts began, then throws SQLTimeOutException; other SQLExceptions are rethrown with the
    // url added. Each attempt gets a connect timeout of at most 10000 ms. With Long.MAX_VALUE it
    // retries until interrupted. Because the start time is shared, a run begun by one reconnect
    // also counts against others.
    private Connection newNativeConnection(long timeoutMillis) throws SQLException {
        // Marks the start of a run only if none is in progress; success resets it below.
        recoverableExceptionTime.compareAndSet(Long.MIN_VALUE, System.currentTimeMillis());
        long lastCheckNanoTime = Long.MIN_VALUE;
        while (true) {
            try {
                // Lets an interrupt end the retry loop; the returned time is passed back on the
                // next pass.
                lastCheckNanoTime = ThreadUtils.checkInterrupted(lastCheckNanoTime);
                Connection res = createNativeConnection(Math.min(timeoutMillis, 10000), timeoutMillis);
                recoverableExceptionTime.set(Long.MIN_VALUE);
                return res;
            } catch (SQLRecoverableException e) {
                long time = recoverableExceptionTime.get();
                if (time != Long.MIN_VALUE && System.currentTimeMillis() - time > timeoutMillis) {
                    throw new SQLTimeOutException("Connection timeout (" + DateUtils.formatTimeSpanMillis(timeoutMillis) + ") " + url + '\n' + e.getMessage(), e);
                }
                int requiredSleepMillis = getRequiredSleepMillis();
                if (requiredSleepMillis == 0) {
                    continue;
                }
                assert requiredSleepMillis % 10 == 0;
                ThreadUtils.sleep(requiredSleepMillis);
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + '\n' + url, e);
            }
        }
    }

    // Backoff between failed connects: 0 with no run in progress, during its first second, or on
    // the event dispatch thread; 1000 ms while the run is under a minute old; 60000 ms after that.
    // Example: failing for 30 s gives 1000 ms, failing for 2 minutes gives 60000 ms.
    private int getRequiredSleepMillis() {
        long time = recoverableExceptionTime.get();
        if (time == Long.MIN_VALUE) {
            return 0;
        }
        if (System.currentTimeMillis() - time < 1000) {
            return 0;
        }
        if (ThreadUtils.isEventDispatchThread()) {
            return 0;
        }
        if (System.currentTimeMillis() - time < 60000L) {
            return 1000;
        }
        return 60000;
    }

    // Subclasses can return their own wrapper type here.
    protected DefaultExtendedConnection createExtendedConnection(NativeConnection nativeConnection) throws SQLException {
        return new DefaultExtendedConnection(this, nativeConnection);
    }

    // The driver gets a fresh copy of info, so info itself is never handed to it; both timeouts
    // are ignored here and only used by overrides.
    protected Connection createNativeConnection(long connectTimeoutMillis, long queryTimeoutMillis) throws SQLException {
        Properties properties = new Properties();
        properties.putAll(info);
        return driver.connect(url, properties);
    }

    // Detaches the wrapper by pointing it at the CLOSED holder, clears the issued records and
    // unlocks before requeueing, so the next taker can lock the connection at once. The event
    // dispatch connection is not queued because it is always reached through edtConnection.
    protected void closeConnection(DefaultExtendedConnection connection) {
        NativeConnection nativeConnection = connection.nativeConnection;
        connection.nativeConnection = NativeConnection.CLOSED;
        issuedConnection.set(null);
        issuedConnections.remove(connection);
        nativeConnection.unlock();
        if (nativeConnection != edtConnection) {
            nativeConnection.freeConnections.add(nativeConnection);
        }
    }

    // A connection that is still ClosedConnection.INSTANCE counts as the initial connect and gets
    // the 10 s timeout; otherwise the old connection is closed and the timeout depends on the
    // calling thread. Connecting happens under reconnectLock.
    private void reconnectNativeConnection(NativeConnection nativeConnection) throws SQLException {
        Connection oldConnection = nativeConnection.connection;
        boolean initialConnect = oldConnection == ClosedConnection.INSTANCE;
        if (!initialConnect) {
            log.info("Reconnecting " + ObjectArrayUtils.indexOfReference(connections, nativeConnection) + " " + this);
            closeNativeConnection(nativeConnection);
        }
        long timeoutMillis = getTimeOutMillis(initialConnect);
        reconnectLock(timeoutMillis);
        try {
            nativeConnection.connection = newNativeConnection(timeoutMillis);
        } catch (SQLException e) {
            // Reconnect failures propagate unchanged; only a failed first connect is wrapped with
            // a hint to check the url and credentials.
            if (oldConnection != ClosedConnection.INSTANCE) {
                throw e;
            }
            throw new SQLException("Failed to connect to " + url + "\nCheck the correctness of this url and the credentials in DbVisualizer.\n" + e.getMessage(), e);
        } finally {
            // On failure the holder still has the ClosedConnection marker, so the previous
            // connection object is put back; on success this test is false and the new connection
            // stays.
            if (nativeConnection.connection == ClosedConnection.INSTANCE) {
                nativeConnection.connection = oldConnection;
            }
            reconnectLock.unlock();
        }
        if (!isEmbedded()) {
            try {
                oldConnection.close();
            } catch (SQLException ignored) {
            }
        }
        // Reads the server version once, from the first non-embedded connection that opens.
        if (databaseProductVersion == null && !isEmbedded()) {
            DatabaseMetaData metaData = nativeConnection.connection.getMetaData();
            databaseProductVersion = metaData.getDatabaseMajorVersion() + "." + metaData.getDatabaseMinorVersion();
        }
        // A fresh connection starts a fresh transaction window for validateNativeConnection and is
        // no longer marked dead.
        nativeConnection.startTransactionTime = System.currentTimeMillis();
        nativeConnection.dead = false;
    }

    // 10 s for the first connect; 5 s on the monitor thread and the event dispatch thread so
    // neither stalls long; unbounded, but interruptible, for everything else.
    private static long getTimeOutMillis(boolean initialConnect) {
        if (initialConnect) {
            return 10000L;
        } else if (Thread.currentThread() == MONITOR_CONNECTIONS_THREAD) {
            return 5000L;
        } else if (ThreadUtils.isEventDispatchThread()) {
            return 5000L;
        } else {
            return Long.MAX_VALUE;
        }
    }

    // Unbounded waits block interruptibly; bounded ones give up after timeoutMillis with
    // SQLTimeOutException. The lock wait and the connect loop can each use the full timeout.
    private void reconnectLock(long timeoutMillis) throws SQLException {
        if (timeoutMillis == Long.MAX_VALUE) {
            ThreadUtils.lockInterruptibly(reconnectLock);
        } else {
            boolean successful = ThreadUtils.tryLock(reconnectLock, timeoutMillis, TimeUnit.MILLISECONDS);
            if (!successful) {
                throw new SQLTimeOutException("Connection timeout (" + DateUtils.formatTimeSpanMillis(timeoutMillis) + ')' + url);
            }
        }
    }

    // Drops pooled prepared statements, rolls back an open transaction and closes, ignoring every
    // failure, then marks the holder with ClosedConnection.INSTANCE, which the monitor skips and
    // reconnect treats as an initial connect.
    protected void closeNativeConnection(NativeConnection nativeConnection) {
        nativeConnection.clearPreparedStatementPool();
        try {
            if (!nativeConnection.connection.getAutoCommit()) {
                nativeConnection.connection.rollback();
            }
        } catch (SQLException ignored) {
        }
        try {
            nativeConnection.connection.close();
        } catch (Exception ignored) {
        }
        nativeConnection.connection = ClosedConnection.INSTANCE;
    }

    // Marks every other connection, including idle ones and the event dispatch one, so each rolls
    // back on its next validation and starts a new transaction.
    protected void afterCommit(DefaultExtendedConnection currentConnection) throws SQLException {
        //When commit occurred, pessimistically mark all other connections
        for (NativeConnection connection : connections) {
            if (connection != currentConnection.nativeConnection) {
                connection.commitOccurredLocallyOnOtherConnection = true;
            }
        }
    }

    // Marks every other connection and then tries to roll back each free one now. If the first
    // tryLock fails a second is tried; when it succeeds but the flag was already cleared by a
    // validation in between, the connection is left as is. A connection locked on the first try
    // keeps its flag, so it rolls back again on its next validation. Busy connections are skipped
    // and roll back when next acquired.
    public void endAllOtherTransactions(DefaultExtendedConnection currentConnection) {
        for (NativeConnection connection : connections) {
            if (connection != currentConnection.nativeConnection) {
                connection.commitOccurredLocallyOnOtherConnection = true;
                boolean successful = connection.tryLock();
                if (!successful) {
                    successful = connection.tryLock();
                    if (successful) {
                        if (!connection.commitOccurredLocallyOnOtherConnection) {
                            connection.unlock();
                            continue;
                        }
                        connection.commitOccurredLocallyOnOtherConnection = false;
                    } else {
                        continue;//Someone else is busy with that connection
                    }
                }
                try {
                    connection.connection.rollback();
                    connection.startTransactionTime = System.currentTimeMillis();
                } catch (Exception ignored) {
                } finally {
                    connection.unlock();
                }
            }
        }
    }

    @Override
    public final Connection getConnection(String username, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws SQLException {
        waitForRepairCompactAndDefragFinished();
        if (closed) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Close data source " + url);
        }
        closed = true;
        closeIssuedConnections();

        if (isEmbedded()) {
            closeNativeConnections();
        } else {
            try {
                ThreadUtils.runWithinTime("Close native connections " + url, 10000, () -> {
                    closeNativeConnections();
                    return null;
                });
            } catch (Exception e) {
                throw new SQLException(e.getMessage() + '\n' + url, e);
            } catch (Interruption e) {
                Thread.currentThread().interrupt();
            }
        }

        // The queues are cleared and the instance unregistered, so the monitor thread stops
        // visiting it.
        issuedConnections.clear();
        backgroundFreeConnections.clear();
        edtConnection = null;
        DATA_SOURCES.remove(this);
    }

    // Locks each connection in array order, waiting for any holder to release it, so a connection
    // is never closed under a running statement.
    protected void closeNativeConnections() throws SQLException {
        for (NativeConnection connection : connections) {
            connection.lock();//Wait until done
            try {
                closeNativeConnection(connection);
            } finally {
                connection.unlock();
            }
        }
    }

    // Reopens every slot, including the event dispatch one, after closeNativeConnections.
    protected void openNativeConnections() throws SQLException {
        for (NativeConnection connection : connections) {
            reconnectNativeConnection(connection);
        }
    }

    // Logs once with the current stack, then closes each leaked wrapper and logs where it was
    // acquired when that was recorded. Iterates a copy because closing removes entries from the
    // set.
    private void closeIssuedConnections() {
        if (issuedConnections.isEmpty()) {
            return;
        }
        Exception e = new Exception();
        e.fillInStackTrace();
        if (!logUnclosedConnectionStackTrace) {
            log.error(issuedConnections.size() + " JDBC connections not closed, to find cause add -DextendedDataSource.logUnclosedConnectionStackTrace=true to JRE arguments", e);
        } else {
            log.error(issuedConnections.size() + " JDBC connections not closed", e);
        }
        for (DefaultExtendedConnection connection : issuedConnections.toArray(new DefaultExtendedConnection[issuedConnections.size()])) {
            connection.close();
            StackTraceElement[] stackTraceElements = connection.getStackTrace();
            if (stackTraceElements != null) {
                log.error("Connections not closed by:\nat " + TextUtils.join(stackTraceElements, "\n  at "));
            }
        }
        assert issuedConnections.isEmpty();
    }

    // Only connections with an owning thread, reserved ones and the event dispatch one, can be
    // cancelled here; background connections have a null thread. A statement is cancelled only
    // once it has run for at least 1000 ms, and the interrupted thread is recorded on it first.
    private void cancelInterruptedStatements() {
        assert !isEmbedded();
        for (NativeConnection connection : connections) {
            if (connection.connection == ClosedConnection.INSTANCE) {
                continue;
            }
            Thread thread = connection.thread;
            if (thread != null && thread.isInterrupted()) {
                DefaultExtendedStatement runningStatement = connection.runningStatement;
                if (runningStatement != null && (System.currentTimeMillis() - connection.startRunningTime.get()) >= 1000) {
                    //Only cancel queries running for more than a sec
                    try {
                        runningStatement.setInterruptedThread(thread);
                        runningStatement.cancel();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }
    }

    // Pings each open connection not tested in the last 60000 ms, skipping ones that are locked
    // because in use. Example: tested 61 s ago it is pinged, 59 s ago it is skipped. A successful
    // ping also ends the idle transaction; a failed one triggers a reconnect with the monitor
    // thread's 5 s timeout, whose failure is ignored so the next pass tries again.
    private void keepConnectionsAlive() {
        assert !isEmbedded();
        long now = System.currentTimeMillis();
        for (int i = 0; i < connections.length; i++) {
            NativeConnection connection = connections[i];
            if (connection.connection != ClosedConnection.INSTANCE && connection.testedTime.get() <= now - 60000) {
                boolean successful = connection.tryLock();
                if (!successful) {
                    continue;//Connection is in use
                }
                try {
                    keepAlive(connection.connection);
                    connection.testedTime.set(System.currentTimeMillis());
                    connection.startTransactionTime = System.currentTimeMillis();
                    connection.commitOccurredLocallyOnOtherConnection = false;
                    try {
                        connection.connection.rollback();
                    } catch (SQLException e) {
                        log.error(e.getMessage(), e);
                    }
                } catch (SQLException e) {
                    log.info("Connection " + i + " could not be kept alive, " + e.getMessage(), e);
                    try {
                        reconnectNativeConnection(connection);
                        connection.startTransactionTime = System.currentTimeMillis();
                        connection.dead = false;
                    } catch (SQLException ignored) {
                    }
                } finally {
                    connection.unlock();
                }
            }
        }
    }

    @Override
    public void dropAll() throws SQLException {
        throw new UnsupportedOperationException("dropAll");
    }

    @Override
    public boolean isReusingDiskSpaceDeletedRows() {
        return true;
    }

    @Override
    public SqlPreprocessor getSqlPreprocessor() {
        return sqlPreprocessor;
    }

    @Override
    public String getDatabaseTypeName() {
        return databaseTypeName;
    }

    @Override
    public void setSqlPreprocessor(SqlPreprocessor sqlPreprocessor) {
        this.sqlPreprocessor = sqlPreprocessor;
    }

    // Sets the running flag so event dispatch callers fail fast while others block in
    // getConnection, waits in 100 ms steps until every issued connection is closed, closes all
    // native connections, runs the subclass work and reopens. Non-SQL exceptions from the subclass
    // are wrapped in SQLException.
    @Override
    public final void repairCompactAndDefrag() throws SQLException {
        ThreadUtils.lockInterruptibly(repairCompactAndDefragLock);
        try {
            repairCompactAndDefragRunning = true;
            while (!issuedConnections.isEmpty()) {
                ThreadUtils.sleep(100);
            }
            closeNativeConnections();
            try {
                repairCompactAndDefragImp();
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException(e);
            }
            openNativeConnections();
        } finally {
            repairCompactAndDefragRunning = false;
            repairCompactAndDefragLock.unlock();
        }
    }

    @Override
    public double getRepairCompactAndDefragProgress() {
        return 1;
    }

    //Subclasses perform the actual repair, compact and defrag here, native connections are closed meanwhile
    protected void repairCompactAndDefragImp() throws Exception {
    }

    // Acquiring and releasing the lock blocks only while a repair holds it; it returns at once
    // otherwise.
    private void waitForRepairCompactAndDefragFinished() {
        ThreadUtils.lockInterruptibly(repairCompactAndDefragLock);
        repairCompactAndDefragLock.unlock();
    }

    @Override
    public final boolean isRepairCompactAndDefragRunning() {
        return repairCompactAndDefragRunning;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public long getMaxSize() {
        return Long.MAX_VALUE;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setLogWriter(@SuppressWarnings("NullableProblems") PrintWriter out) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return 10000;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public <T> T unwrap(@SuppressWarnings("NullableProblems") Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isWrapperFor(@SuppressWarnings("NullableProblems") Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public ExecuteUpdateListener getExecuteUpdateListener() {
        return executeUpdateListener;
    }

    @Override
    public void setExecuteUpdateListener(ExecuteUpdateListener executeUpdateListener) {
        if (executeUpdateListener == null) {
            throw new IllegalArgumentException("executeUpdateListener == null");
        }
        this.executeUpdateListener = executeUpdateListener;
    }

    @Override
    public boolean isBlobHandleSupported() {
        return false;
    }

    @Override
    public boolean isBlobSupported() {
        return true;
    }

    @Override
    public long getBlobSize(long blobHandle) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public InputStream getBlobInputStream(long blobHandle) throws SQLException {
        throw new UnsupportedOperationException("Not implemented");
    }

    // Caches column names by statement SQL, assuming the same text always yields the same columns.
    // putIfAbsent makes racing threads all end up with the first stored instance.
    protected Names getResultSetColumnNames(ExtendedResultSet resultSet) throws SQLException {
        String sql = resultSet.getStatement().getSql();
        Names res = resultSetColumnsNamesMap.get(sql);
        if (res != null) {
            return res;
        }
        res = new Names(SqlUtils.getColumnNames(resultSet.getMetaData()), resultSet.getStatement().getSql());
        Names existing = resultSetColumnsNamesMap.putIfAbsent(sql, res);
        if (existing != null) {
            return existing;
        }
        return res;
    }

    // Parses parameter names once per distinct SQL text; racing threads share whichever instance
    // was stored first.
    protected Names getParameterNames(String sql) throws SQLException {
        Names res = sqlParameterNamesCache.get(sql);
        if (res != null) {
            return res;
        }
        String[] names = SqlUtils.getParameterNames(sql);
        res = new Names(names, sql);
        Names existing = sqlParameterNamesCache.putIfAbsent(sql, res);
        if (existing != null) {
            return existing;
        }
        return res;
    }

    @Override
    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public Period getSupportedTimeStampPeriod() {
        return Period.ANY_TIME;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getOpenConnectionCount() {
        return issuedConnections.size();
    }

    @Override
    public long getOldestOpenConnectionCreationTime() {
        long res = Long.MAX_VALUE;
        for (DefaultExtendedConnection connection : issuedConnections) {
            res = Math.min(res, connection.nativeConnection.issuedTime);
        }
        if (res == Long.MAX_VALUE) {
            return Long.MIN_VALUE;
        }
        return res;
    }

    @Override
    public int getConnectionCount() {
        return connectionCount;
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }

    @Override
    public boolean isBlobInline() {
        return false;
    }

    public Charset getCharSet() {
        return charSet;
    }

    public boolean isRoundTimeToSeconds() {
        return roundTimeToSeconds;
    }

    public boolean isStoreClobsAsBlobs() {
        return storeClobsAsBlobs;
    }

    public boolean isStoreBooleansAsInts() {
        return storeBooleansAsInts;
    }

    @Override
    public String toString() {
        return url;
    }

    @Override
    public boolean isReadOnly() {
        return readonly;
    }

    @Override
    public String getTypeName() {
        return url;
    }

    @Override
    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    // Runs SELECT 1 and reads its row; any SQLException tells keepConnectionsAlive to reconnect.
    // Subclasses can override it for databases needing another query.
    protected void keepAlive(Connection nativeConnection) throws SQLException {
        try (Statement statement = nativeConnection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("SELECT 1")) {
                resultSet.next();
            }
        }
    }

    public void setConnectionIssuedCheckDisabled(boolean connectionIssuedCheckDisabled) {
        this.connectionIssuedCheckDisabled = connectionIssuedCheckDisabled;
    }

    @Override
    public boolean isRowIdKeywordSupported() {
        return false;
    }

    @Override
    public int getIssuedConnectionCount() {
        return issuedConnections.size();
    }

    @Override
    public ServerConnectionInfos getServerConnectionsInfos() throws SQLException {
        return null;
    }

    // The factor must be non-zero, since measured acquire times on this thread are divided by it.
    public static void setTimeFactorForCurrentThread(int factor) {
        TIME_FACTOR_PER_THREAD.set(factor);
    }

    @Override
    public long getConnectionAcquireNanos() {
        return connectionAcquireNanos.get();
    }

    public SpeedMonitor getReadMonitor() {
        return readMonitor;
    }

    @Override
    public double getAverageBytesPerSecondSince(long sinceTime) {
        return readMonitor.getAverageBytesPerSecondSince(sinceTime);
    }

    @Override
    public void resetAverageBytesPerSecond() {
        readMonitor.resetAverageBytesPerSecond();
    }

    @Override
    public long getTotalByteReadCount() {
        return readMonitor.getTotalByteCount();
    }

    @Override
    public long getTotalQueryNanos() {
        return totalQueryNanos.get();
    }

    @Override
    public long getTotalQueryCount() {
        return totalQueryCount.get();
    }

    @Override
    public long getTotalQueryRowCount() {
        return totalQueryRowCount.get();
    }

    @Override
    public long getLogQueryMinimalExecutionMillis() {
        return logQueryMinimalExecutionMillis;
    }

    @Override
    public void setLogQueryMinimalExecutionMillis(long millis) {
        logQueryMinimalExecutionMillis = millis;
    }

    // Accumulates totals only; the three counters are updated separately, not as one atomic step.
    public void logQueryNanos(long nanos, int rowCount) {
        totalQueryNanos.addAndGet(nanos);
        totalQueryRowCount.addAndGet(rowCount);
        totalQueryCount.incrementAndGet();
    }

    // Searches all registered data sources for an open connection owned by the given thread with a
    // running statement. Only reserved and event dispatch connections carry a thread; passing null
    // matches background connections, whose thread field is null.
    public static String getRunningSqlWithParameters(Thread thread) {
        for (DefaultExtendedDataSource dataSource : DATA_SOURCES) {
            NativeConnection[] connections = dataSource.connections;
            for (NativeConnection connection : connections) {
                if (connection.connection == ClosedConnection.INSTANCE) {
                    continue;
                }
                if (connection.thread == thread) {
                    DefaultExtendedStatement runningStatement = connection.runningStatement;
                    if (runningStatement != null) {
                        return runningStatement.getSqlWithParameters();
                    }
                }
            }
        }
        return null;
    }

    // Connections are numbered from 1 in the log, unlike the 0-based index used by the reconnect
    // message.
    @Override
    public void logInfo() {
        log.info(url);
        for (int i = 0; i < connections.length; i++) {
            if (log.isInfoEnabled()) {
                log.info("Connection " + (i + 1) + " : " + connections[i]);
            }
        }
    }

    @Override
    public boolean isIndexAvailable(String tableName, String column, boolean unique) throws SQLException {
        return getIndexInfo(tableName).contains(new CompoundKey<String, Boolean>(column.toUpperCase(), unique));
    }

    @Override
    public String[] getPrimaryKey(String tableName) throws SQLException {
        String[] res = cachedPrimaryKeys.get(tableName.toUpperCase());
        if (res != null) {
            return StringArrayUtils.copyOf(res);
        }
        String caseSensitiveTableName = getTableNames().get(tableName.toUpperCase());
        if (caseSensitiveTableName == null) {
            throw new SQLException("Table " + tableName + " not found");
        }
        while (true) {
            try {
                try (Connection connection = getConnection()) {
                    List<String> list = new ArrayList<String>(10);
                    DatabaseMetaData metaData = connection.getMetaData();
                    try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, caseSensitiveTableName)) {
                        while (resultSet.next()) {
                            // Column 4 of the JDBC primary key result is COLUMN_NAME.
                            list.add(resultSet.getString(4));
                        }
                    }
                    res = list.toArray(new String[list.size()]);
                    cachedPrimaryKeys.putIfAbsent(tableName.toUpperCase(), res);
                    return StringArrayUtils.copyOf(res);
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean tableExists(String tableName) throws SQLException {
        return getTableNames().containsKey(tableName.toUpperCase());
    }

    @Override
    public boolean viewExists(String viewName) throws SQLException {
        return getViewNames().containsKey(viewName.toUpperCase());
    }

    // Asks JDBC for all indexes, unique or not, with approximate statistics allowed, and stores
    // (upper-case column, unique) pairs. A column in both a unique and a non-unique index yields
    // two entries. The cached set itself is returned, not a copy.
    private Set<CompoundKey<String, Boolean>> getIndexInfo(String tableName) throws SQLException {
        Set<CompoundKey<String, Boolean>> res = cachedIndexInfo.get(tableName.toUpperCase());
        if (res != null) {
            return res;
        }
        String caseSensitiveTableName = getTableNames().get(tableName.toUpperCase());
        if (caseSensitiveTableName == null) {
            throw new SQLException("Table " + tableName + " not found");
        }
        res = new HashSet<CompoundKey<String, Boolean>>();
        while (true) {
            try {
                try (Connection connection = getConnection()) {
                    DatabaseMetaData metaData = connection.getMetaData();
                    try (ResultSet resultSet = metaData.getIndexInfo(null, null, caseSensitiveTableName, false, true)) {
                        while (resultSet.next()) {
                            // Column 9 is COLUMN_NAME, null for statistic rows, which are skipped.
                            String columnName = resultSet.getString(9);
                            if (columnName == null) {
                                continue;
                            }
                            // Column 4 is NON_UNIQUE, so it is negated to get uniqueness.
                            boolean unique = !resultSet.getBoolean(4);
                            res.add(new CompoundKey<String, Boolean>(columnName.toUpperCase(), unique));
                        }
                    }
                    cachedIndexInfo.putIfAbsent(tableName.toUpperCase(), res);
                    return res;
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
                }
            }
        }
    }

    // Loaded through SqlUtils on first use and then reused; tableExists, getPrimaryKey and
    // getIndexInfo all resolve names through it.
    private Map<String, String> getTableNames() throws SQLException {
        Map<String, String> res = cachedTableNames;
        if (res != null) {
            return res;
        }
        String[] tableNames = SqlUtils.getTableNames(this);
        res = getUpperCaseToNameMap(tableNames);
        cachedTableNames = res;
        return res;
    }

    private Map<String, String> getViewNames() throws SQLException {
        Map<String, String> res = cachedViewNames;
        if (res != null) {
            return res;
        }
        String[] viewNames = SqlUtils.getViewNames(this);
        res = getUpperCaseToNameMap(viewNames);
        cachedViewNames = res;
        return res;
    }

    // Maps upper-case names to their actual spelling so lookups ignore case while metadata calls
    // get the exact name. If two names differ only in case, such as Orders and ORDERS, the one
    // later in the array wins.
    private Map<String, String> getUpperCaseToNameMap(String[] names) throws SQLException {
        Map<String, String> res = new HashMap<String, String>();
        for (String name : names) {
            res.put(name.toUpperCase(), name);
        }
        return res;
    }
}
