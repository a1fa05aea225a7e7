/*
 * Static helpers that wrap blocking JDK calls (sleep, join, wait, queue and deque puts and takes,
 * process waits, future gets, lock acquisition) so that an InterruptedException surfaces as the
 * unchecked Interruption and an ExecutionException is rethrown as its cause. Besides these
 * wrappers, it keeps a shared counter of lock-acquire time, scaled per thread, throttles interrupt
 * checks per thread, and stops threads by interrupting them and then forcing them to stop. It also
 * inspects live threads through reflection and the management bean. Per-thread state lives in
 * three ThreadLocals: the time factor, the last interrupt-check time and the cached event-dispatch
 * answer.
 */
package nl.ixvodex.util;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import nl.ixvodex.util.sql.DefaultExtendedDataSource;

import org.apache.log4j.Logger;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static nl.ixvodex.util.ExceptionUtils.rethrowException;

public final class ThreadUtils {
  /**
   * Divisor for this thread's reported lock-acquire time; while it is unset, the thread's time is
   * not counted at all.
   */
  private static final ThreadLocal<Integer> TIME_FACTOR_PER_THREAD = new ThreadLocal<>();
  /**
   * Running total across all threads, updated by atomic adds and cleared only by
   * resetLockAcquireTime.
   */
  private static final AtomicLong ACQUIRE_NANOS = new AtomicLong(0);
  private final static Logger log = Logger.getLogger(ThreadUtils.class);
  public static final Thread DEAD_THREAD = new Thread("dead");

  // DEAD_THREAD is a thread that has already terminated
  static {
    DEAD_THREAD.start();
    try {
      // The join makes class initialization wait until the thread has ended, unless the join is
      // interrupted.
      DEAD_THREAD.join();
    } catch (InterruptedException e) {
    }
  }

  public static final int BACKGROUND_PRIORITY = Thread.NORM_PRIORITY - 1;

  private ThreadUtils() {
  }

  /**
   * Adds nanos divided by the caller's factor, so a factor of 4 turns 1000 ns into 250. Threads
   * without a factor add nothing, and a factor of 0 makes the division throw ArithmeticException.
   */
  public static void incrementLockAcquireTime(long nanos) {
    Integer factor = TIME_FACTOR_PER_THREAD.get();
    if (factor == null) return;
    ACQUIRE_NANOS.addAndGet(nanos / factor);
  }

  public static void setTimeFactorForCurrentThread(int factor) {
    TIME_FACTOR_PER_THREAD.set(factor);
  }

  public static void resetLockAcquireTime() {
    ACQUIRE_NANOS.set(0);
  }

  public static long getLockAcquireNanos() {
    return ACQUIRE_NANOS.get();
  }

  /**
   * Never returns normally; it ends only when sleep(long) throws, either Interruption or the
   * event-dispatch check.
   */
  public static void sleep() {
    while (true) {
      sleep(15000);
    }
  }

  /**
   * Refuses to block the Swing event dispatch thread. The JDK clears the interrupt flag when it
   * throws InterruptedException, so Interruption is then the only trace of the interrupt.
   */
  public static void sleep(long millis) {
    if (isEventDispatchThread())
      throw new IllegalStateException("isEventDispatchThread()");
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  public static void join(Thread thread) {
    try {
      thread.join();
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * time is in milliseconds, and 0 waits without limit, as Thread.join does.
   */
  public static void join(Thread thread, int time) {
    try {
      thread.join(time);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * Runs callable on a new thread named '_' plus activityName and waits up to timeOut milliseconds
   * for it. The result and the failure travel back through one-element arrays because the lambda
   * can capture only effectively final locals. A thread still running after the wait is stopped
   * and reported as an Exception with the message "Time out".
   */
  public static <V> V runWithinTime(final String activityName, long timeOut, final Callable<V> callable) throws Exception {
    final Exception[] exception = new Exception[]{null};
    final Object[] res = new Object[]{null};
    Thread thread = new Thread(() -> {
      try {
        res[0] = callable.call();
      } catch (Exception e) {
        exception[0] = e;
      }
    }, '_' + activityName);
    thread.start();
    join(thread, (int) timeOut);

    // Checked before aliveness, so a callable that threw within the limit reports its own
    // exception rather than a timeout.
    if (exception[0] != null) {
      throw exception[0];
    }
    if (!thread.isAlive()) {
      return (V) res[0];
    } else {
      thread.stop();
      throw new Exception("Time out");
    }
  }

  public static boolean awaitTermination(ExecutorService service, int timeout, TimeUnit unit) {
    try {
      return service.awaitTermination(timeout, unit);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * The caller must hold synch's monitor, or Object.wait throws IllegalMonitorStateException; a
   * timeOut of 0 waits until notified.
   */
  public static void wait(Object synch, long timeOut) {
    try {
      synch.wait(timeOut);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  public static WatchKey take(WatchService service) {
    try {
      return service.take();
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  public static void wait(Object lock) {
    try {
      lock.wait();
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  public static void waitFor(Process process) {
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  public static <T> void put(BlockingQueue<T> queue, T value) {
    try {
      queue.put(value);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * The boolean from Process.waitFor is dropped, so callers learn whether the process exited only
   * by querying the process.
   */
  public static void waitFor(Process process, long timeOutMillis) {
    try {
      process.waitFor(timeOutMillis, MILLISECONDS);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  public static void putFirst(LinkedBlockingDeque deque, Object o) {
    try {
      deque.putFirst(o);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * Mutable holder, so each thread's ThreadLocal keeps one object and only its field is rewritten.
   */
  private static class NanoBox {
    long nanoTime;
  }

  public static final ThreadLocal<NanoBox> LAST_INTERRUPTED_CHECK_NANOS_THREAD_LOCAL = new ThreadLocal<>();

  /**
   * Long.MIN_VALUE means the caller holds no timestamp, so only the per-thread throttle applies.
   */
  public static long checkInterrupted() {
    return checkInterrupted(Long.MIN_VALUE);
  }

  /**
   * Polls the interrupt flag at most once per 100 ms (100,000,000 ns), first against the caller's
   * timestamp and then against the per-thread one. It returns the time of the last real check, so
   * a loop can pass that value back. For a last check at t, a call at t+30 ms returns t without
   * touching the flag, while a call at t+120 ms checks the flag and returns the new time.
   */
  public static long checkInterrupted(long lastCheckNanoTime) {
    long nanoTime = System.nanoTime();
    if (lastCheckNanoTime != Long.MIN_VALUE && nanoTime - lastCheckNanoTime < 100000000L) {
      return lastCheckNanoTime;
    }

    NanoBox res = LAST_INTERRUPTED_CHECK_NANOS_THREAD_LOCAL.get();
    if (res == null) {
      res = new NanoBox();
      LAST_INTERRUPTED_CHECK_NANOS_THREAD_LOCAL.set(res);
    } else {
      if (nanoTime - res.nanoTime < 100000000L) {
        return res.nanoTime;
      }
    }
    // Stored before the flag test, so the throttle window restarts even when this call throws.
    res.nanoTime = nanoTime;
    // Thread.interrupted also clears the flag, so the thrown Interruption is the only record of
    // it.
    if (Thread.interrupted()) {
      throw new Interruption();
    }
    return nanoTime;
  }

  /**
   * On interrupt, the task is cancelled with interruption before Interruption is thrown. A task
   * failure is rethrown as its cause, and the task's value is discarded.
   */
  public static <T> void waitForOrCancelOnInterrupt(Future<T> future) throws Exception {
    try {
      future.get();
    } catch (InterruptedException e) {
      future.cancel(true);
      throw new Interruption();
    } catch (ExecutionException e) {
      rethrowException(e.getCause());
    }
  }

  public static <T> T waitFor(Future<T> future) throws Exception {
    try {
      return future.get();
    } catch (InterruptedException e) {
      throw new Interruption();
    } catch (ExecutionException e) {
      rethrowException(e.getCause());
      // Reached only if rethrowException returns normally; it gives this path the throw that Java
      // requires when a method has no return here.
      throw new Error();
    }
  }

  /**
   * Submits every task, waits for each in submission order and keeps the first ExecutionException,
   * whose cause is rethrown once no task body is still running. The semaphore starts with one
   * permit per task, and a running body holds one permit. Taking all permits in the finally block
   * therefore waits out every running body, even after cancellation. A task that starts after
   * those permits are taken finds none free and returns null without running.
   */
  public static <T> void executeAllOrCancelAllOnInterrupt(ExecutorService executorService, Collection<? extends Callable<T>> tasks) throws Exception {
    ExecutionException ex = null;
    boolean interrupted = false;
    final Semaphore semaphore = new Semaphore(tasks.size());
    List<Future<T>> futures = new ArrayList<Future<T>>();
    try {
      for (final Callable<T> task : tasks) {
        futures.add(executorService.submit(() -> {
          boolean successful = semaphore.tryAcquire();
          if (!successful) return null;
          try {
            return task.call();
          } finally {
            semaphore.release();
          }
        }));
      }
      try {
        for (Future<T> future : futures) {
          try {
            future.get();
          } catch (ExecutionException e) {
            if (ex == null) {
              ex = e;
            }
          }
        }
      } catch (InterruptedException e) {
        interrupted = true;
        // Cancelling with true interrupts running tasks and keeps queued ones from starting.
        for (int i = 0, n = futures.size(); i < n; i++) {
          futures.get(i).cancel(true);
        }
      }
    } finally {
      // Uninterruptible, so even an interrupted caller cannot leave while a task body runs.
      semaphore.acquireUninterruptibly(tasks.size());
    }
    // An interrupt takes precedence over a task failure.
    if (interrupted) {
      throw new Interruption();
    }
    if (ex != null) {
      rethrowException(ex.getCause());
    }
  }

  /**
   * Threads are daemons, so they don't keep the JVM alive, and they run at the given priority.
   * Each factory numbers its own threads from 1, so the prefix "w" gives "w1", "w2" and so on.
   */
  public static ThreadFactory createThreadFactory(final ThreadGroup group, final int priority, final String namePrefix) {
    final AtomicInteger threadNumber = new AtomicInteger(1);
    return r -> {
      Thread res = new Thread(group, r, namePrefix + threadNumber.getAndIncrement());
      res.setPriority(priority);
      res.setDaemon(true);
      return res;
    };
  }

  /**
   * Returns the live threads that are judged to belong to the application. A thread is dropped
   * when its group or name is in the ignore set (the arguments plus fixed names), when its group
   * has a fixed prefix, when its name starts with "SwingWorker-", or when its Runnable can't be
   * read.
   */
  public static Thread[] getNonSystemThreads(String... ignoredGroupOrThreadName) {
    Set<String> ignoreSet = new HashSet<String>(Arrays.asList(ignoredGroupOrThreadName));
    ignoreSet.add("_ForceTimeHighResolution");
    ignoreSet.add("_pending delete temp dirs");
    ignoreSet.add("_Monitor database connections");
    ignoreSet.add("Monitor Ctrl-Break");
    ignoreSet.add("EMMA runtime thread group");
    ignoreSet.add("process reaper");
    ignoreSet.add("_changeLastModifiedLockFile");
    ignoreSet.add("_AsynchronousOutputStream");
    ignoreSet.add("_AsynchronousInputStream");
    ignoreSet.add("_Floats");

    Set<Thread> threads = Thread.getAllStackTraces().keySet();
    ArrayList<Thread> res = new ArrayList<Thread>(threads.size());
    for (Thread thread : threads) {
      if (!thread.isAlive()) continue;
      ThreadGroup threadGroup = thread.getThreadGroup();
      // getThreadGroup returns null once a thread has terminated, so such threads are skipped.
      if (threadGroup == null) continue;
      String threadGroupName = threadGroup.getName();
      if (ignoreSet.contains(threadGroupName)
          || threadGroupName != null && threadGroupName.startsWith("HornetQ-client-")) continue;

      String name = thread.getName();
      if (ignoreSet.contains(name)
          || name.startsWith("SwingWorker-")) continue;

      Runnable runnable = getRunnable(thread);
      // A null Runnable means reflection on Thread failed, and such threads are left out.
      if (runnable == null) continue;

      // skip Oracle Single Logon threads
      boolean oracleSingleLogOn = runnable.getClass().getName().equals("com.passlogix.vgo.ho.WindowScanner");

      if (oracleSingleLogOn) continue;

      // thread pool workers are not system threads, except the RMI ones
      boolean clientThreadPool = runnable.getClass().getName().equals("java.util.concurrent.ThreadPoolExecutor$Worker") && !name.startsWith("RMI ");

      // Drops ReusableThreads that report themselves as system threads, and threads whose Runnable
      // class has a null class loader (a bootstrap-loaded class) unless they are client pool
      // workers. Because getRunnable falls back to the thread itself, a Thread subclass without a
      // target is judged by its own class.
      if (thread instanceof ReusableThread && ((ReusableThread) thread).isSystem()
          || !clientThreadPool && runnable.getClass().getClassLoader() == null) continue;
      res.add(thread);
    }
    return res.toArray(new Thread[res.size()]);
  }

  /**
   * Joins the group name, the thread name and the Runnable class name with spaces, leaving out the
   * parts that are null.
   */
  public static String toString(Thread thread) {
    List<String> res = new ArrayList<String>();
    ThreadGroup group = thread.getThreadGroup();
    if (group != null) {
      res.add(group.getName());
    }
    res.add(thread.getName());
    Runnable runnable = getRunnable(thread);
    if (runnable != null) {
      res.add(runnable.getClass().getName());
    }
    return TextUtils.join(res, ' ');
  }

  /**
   * Reads Thread's private "target" field reflectively. When no Runnable was given, the thread
   * itself is returned, since its own run method is the code. Any reflection failure, such as
   * denied access, yields null.
   */
  public static Runnable getRunnable(Thread thread) {
    try {
      Field targetField = Thread.class.getDeclaredField("target");
      targetField.setAccessible(true);
      Runnable res = (Runnable) targetField.get(thread);
      if (res != null) return res;
      return thread;
    } catch (Exception e) {
      return null;
    }
  }

  public static void stop(Thread... threads) {
    stop(5000, threads);
  }

  /**
   * Interrupts all threads first, then joins each one against a single budget measured from start,
   * so the whole call waits about timeOut in total rather than timeOut per thread. Null entries
   * are ignored, and the calling thread is rejected because it cannot join itself.
   */
  public static void stop(long timeOut, Thread... threads) {
    long start = System.currentTimeMillis();

    for (Thread thread : threads) {
      if (thread == null) continue;
      if (thread == Thread.currentThread()) throw new IllegalArgumentException("thread == Thread.currentThread()");
      thread.interrupt();
    }
    boolean interrupted = false;
    for (Thread thread : threads) {
      if (thread == null) continue;
      // Retries the join after the caller is interrupted and records the interrupt for later. The
      // remaining time is recomputed on each pass, and once it is used up the join is skipped.
      while (true) {
        try {
          long running = System.currentTimeMillis() - start;
          if (running < timeOut) {
            thread.join(timeOut - running);
          }
          break;
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    }
    for (Thread thread : threads) {
      if (thread != null && thread.isAlive()) {
        // Captured before stop, so the logged trace shows where the thread was stuck.
        StackTraceElement[] stackTrace = thread.getStackTrace();
        // A thread that is still alive with its flag cleared has caught the interrupt and carried
        // on.
        if (!thread.isInterrupted()) {
          log.error("Thread has deleted its own interrupted status without stopping " + toString(thread));
        }
        thread.stop();
        try {
          thread.join(100);
        } catch (InterruptedException e) {
          interrupted = true;
        }
        // Adds the SQL the thread is running, if the data source reports any, to the message.
        String sql = TextUtils.defaultIfNull(DefaultExtendedDataSource.getRunningSqlWithParameters(thread), "");
        String message;
        // A thread still alive 100 ms after stop counts as a failed kill; otherwise it ended, but
        // only by force.
        if (thread.isAlive()) {
          message = "Failed to kill thread " + ThreadUtils.toString(thread) + " " + sql;
        } else {
          message = "Failed to stop thread nicely " + ThreadUtils.toString(thread) + " " + sql;
        }
        final Exception exception = new Exception(message);
        exception.setStackTrace(stackTrace);
        log.error(message, exception);
      }
    }
    // Restores the caller's interrupt flag, which was swallowed during the joins.
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Scans every thread's locked monitors from the management bean and matches identity hash code
   * and class name; the class name narrows matches from colliding hash codes. Only synchronized
   * monitors are seen, not java.util.concurrent locks, and the result is null if no thread
   * matches.
   */
  public static Thread getSynchronizerLockOwner(Object object) {
    int identityHashCode = System.identityHashCode(object);
    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
    ThreadInfo[] threadInfos = bean.getThreadInfo(bean.getAllThreadIds(), true, true);
    for (ThreadInfo threadInfo : threadInfos) {
      MonitorInfo[] lockInfos = threadInfo.getLockedMonitors();
      for (MonitorInfo lockInfo : lockInfos) {
        if (lockInfo.getIdentityHashCode() == identityHashCode
            && TextUtils.equals(lockInfo.getClassName(), object.getClass().getName())) {
          return ThreadUtils.getThread(threadInfo.getThreadId());
        }
      }
    }
    return null;
  }

  /**
   * An unset factor counts as 1.
   */
  public static int getCurrentThreadTimeFactor() {
    Integer res=TIME_FACTOR_PER_THREAD.get();
    if(res==null) return 1;
    return res;
  }

  /**
   * Linear scan over the live threads, returning null when none has this id.
   */
  public static Thread getThread(long id) {
    Set<Thread> threads = Thread.getAllStackTraces().keySet();
    for (Thread thread : threads) {
      if (thread.getId() != id) continue;
      return thread;
    }
    return null;
  }

  /**
   * A headless JVM has no dispatch thread, so the answer is false without touching AWT. An answer
   * is cached per thread only after EventQueue answers; a NullPointerException from it gives false
   * uncached.
   */
  public static boolean isEventDispatchThread() {
    if (GraphicsEnvironment.isHeadless()) return false;
    Boolean res = EVENT_DISPATCH_THREAD.get();
    if (res != null) {
      return res;
    }
    try {
      res = EventQueue.isDispatchThread();
    } catch (NullPointerException e) {
      return false;
    }
    EVENT_DISPATCH_THREAD.set(res);
    return res;
  }

  private final static ThreadLocal<Boolean> EVENT_DISPATCH_THREAD = new ThreadLocal<>();

  /**
   * Polls first, so an available element is returned without blocking even if an interrupt is
   * pending; only an empty queue leads to a blocking take.
   */
  public static <T> T take(BlockingQueue<T> queue) {
    T res = queue.poll();
    if (res != null) {
      return res;
    }
    try {
      return queue.take();
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * Waits for the next completed task and returns its value through waitFor, so a failed task
   * rethrows its cause.
   */
  public static <T> T take(CompletionService<T> completionService) throws Exception {
    try {
      return waitFor(completionService.take());
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * Returns null if nothing arrives within timeOut.
   */
  public static <T> T poll(BlockingQueue<T> queue, long timeOut, TimeUnit unit) {
    T res = queue.poll();
    if (res != null) {
      return res;
    }
    try {
      return queue.poll(timeOut, unit);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * tryLock first takes a free lock even while an interrupt is pending; only a contended wait
   * reacts to interruption.
   */
  public static void lockInterruptibly(Lock lock) {
    boolean successful = lock.tryLock();
    if (successful) return;
    try {
      lock.lockInterruptibly();
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * Despite its name, timeoutMillis is counted in unit.
   */
  public static boolean tryLock(Lock lock, long timeoutMillis, TimeUnit unit) {
    boolean successful = lock.tryLock();
    if (successful) return true;
    try {
      return lock.tryLock(timeoutMillis, unit);
    } catch (InterruptedException e) {
      throw new Interruption();
    }
  }

  /**
   * The compare-and-set loop retries until it writes the larger of the current value and value.
   * From 5, a value of 3 leaves 5 and a value of 9 sets 9.
   */
  public static void updateMaxValue(AtomicInteger integer, int value) {
    boolean successful;
    do {
      int old = integer.get();
      successful = integer.compareAndSet(old, Math.max(old, value));
    } while (!successful);
  }

  /**
   * A Lock whose every acquire succeeds at once without excluding anyone, for code that takes a
   * Lock but needs no mutual exclusion; newCondition is unsupported.
   */
  public final static Lock NO_LOCK = new Lock() {
    public void lock() {
    }

    public void lockInterruptibly() {
    }

    public boolean tryLock() {
      return true;
    }

    public boolean tryLock(long l, TimeUnit timeUnit) {
      return true;
    }

    public void unlock() {
    }

    public Condition newCondition() {
      throw new UnsupportedOperationException();
    }
  };
}
