package nl.ixvodex.util;

/**
 * Pool thread that runs one task after another. start(Runnable) hands it the next task; between
 * tasks it waits idle. An interrupt, also one the task consumed, ends the thread after its task,
 * and one while idle ends it at once, so it is not reused. The thread is a daemon: an idle pool
 * thread does not keep the JVM running.
 */
public class ReusableThread extends Thread {
	private final Object lock = new Object();
	// guarded by lock
	private Runnable task = null;
	private boolean busy = false;
	private boolean ended = false;
	private volatile boolean system = false;
	// set by interrupt, so a task that clears the flag cannot hide it
	private volatile boolean interrupted = false;

	public ReusableThread(final String name) {
		super(name);
		setDaemon(true);
	}

	/**
	 * Runs the task on this thread, starting the thread on first use.
	 *
	 * @throws IllegalStateException when a task is still running or the thread has ended
	 */
	public void start(final Runnable task) {
		if (task == null) throw new IllegalArgumentException("task == null");
		synchronized (lock) {
			// Only one task at a time; a start during a task throws rather than queueing it.
			if (busy) throw new IllegalStateException("Thread is busy " + getName());
			if (ended) throw new IllegalStateException("Thread has ended " + getName());
			this.task = task;
			busy = true;
			// The first task starts the thread; later tasks wake the idle run loop. Thread.start
			// may be called only once.
			if (getState() == State.NEW) {
				super.start();
			} else {
				lock.notifyAll();
			}
		}
	}

	@Override
	public void run() {
		// Calling run directly from another thread would run the task loop on the caller.
		if (currentThread() != this) throw new IllegalStateException("run is called by " + currentThread());
		try {
			while (true) {
				final Runnable task;
				synchronized (lock) {
					while (this.task == null) {
						// The loop guards against spurious wakeups.
						lock.wait();
					}
					task = this.task;
					// The slot is cleared before running, so the next start can fill it once busy
					// is false.
					this.task = null;
				}
				try {
					task.run();
				} finally {
					synchronized (lock) {
						// busy is reset even when the task throws. The exception then leaves the
						// loop and ends the thread.
						busy = false;
						lock.notifyAll();
					}
				}
				// The volatile flag is read here, not Thread.interrupted, so a task that cleared
				// the interrupt status still ends the thread.
				if (interrupted) return;
			}
		} catch (final InterruptedException e) {
			// interrupted while idle
		} finally {
			synchronized (lock) {
				// Set on every way out, so start throws afterwards instead of waiting forever.
				ended = true;
				busy = false;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Waits until the current task has finished, at most the given time. Everything the task did
	 * is visible to the caller afterwards.
	 *
	 * @return true when no task is running
	 */
	public boolean waitFor(final long millis) throws InterruptedException {
		synchronized (lock) {
			if (!busy) return true;
			// Long.MAX_VALUE and alike mean no limit, without an overflow of the deadline
			final long end = millis >= Long.MAX_VALUE / 1_000_000L ? Long.MAX_VALUE : System.nanoTime() + millis * 1_000_000L;
			while (busy) {
				if (end == Long.MAX_VALUE) {
					lock.wait();
					continue;
				}
				// Rounding up avoids returning false early with less than 1 ms left. The <= 0
				// check keeps wait(0), which means forever, from being called.
				final long remainingMillis = (end - System.nanoTime() + 999_999L) / 1_000_000L;
				if (remainingMillis <= 0L) return false;
				lock.wait(remainingMillis);
			}
			return true;
		}
	}

	/**
	 * True when the thread can take a next task: alive, idle and not interrupted.
	 */
	public boolean isReusable() {
		synchronized (lock) {
			return isAlive() && !busy && !ended && !interrupted;
		}
	}

	@Override
	public void interrupt() {
		// The flag is set before the interrupt so run sees it once the task or the wait returns.
		interrupted = true;
		super.interrupt();
	}

	/**
	 * A system thread is left out of ThreadUtils.getNonSystemThreads, e.g. while it waits in a pool.
	 */
	public void setSystem(final boolean system) {
		this.system = system;
	}

	public boolean isSystem() {
		return system;
	}
}
