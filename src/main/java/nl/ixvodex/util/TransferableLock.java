package nl.ixvodex.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Reentrant exclusive lock whose ownership can be handed to another thread, which can then unlock
 * it. E.g. a pool locks a connection when it hands it out and another thread gives it back.
 */
public final class TransferableLock implements Lock {
	private final Sync sync = new Sync();

	private static final class Sync extends AbstractQueuedSynchronizer {
		@Override
		protected boolean tryAcquire(final int acquires) {
			final Thread current = Thread.currentThread();
			final int count = getState();
			if (count == 0) {
				// The compare-and-set stops two threads that both see a free lock from both taking
				// it. The loser returns false and the synchronizer queues it.
				if (!compareAndSetState(0, acquires)) return false;
				setExclusiveOwnerThread(current);
				return true;
			}
			if (getExclusiveOwnerThread() != current) return false;
			// Only the owner gets here and no other thread changes the state while it holds the
			// lock, so a plain set is enough.
			setState(count + acquires);
			return true;
		}

		@Override
		protected boolean tryRelease(final int releases) {
			// This compares against the current owner, so after a transfer only the new owner can
			// unlock.
			if (getExclusiveOwnerThread() != Thread.currentThread()) throw new IllegalMonitorStateException("Lock not owned by " + Thread.currentThread());
			final int count = getState() - releases;
			// The owner is cleared before the state drops to zero. Otherwise a thread could
			// acquire in between and have its ownership wiped out.
			if (count == 0) setExclusiveOwnerThread(null);
			setState(count);
			return count == 0;
		}

		@Override
		protected boolean isHeldExclusively() {
			return getExclusiveOwnerThread() == Thread.currentThread();
		}

		Thread getOwner() {
			// A free lock reports null, whatever the owner field holds.
			return getState() == 0 ? null : getExclusiveOwnerThread();
		}

		void transferOwner(final Thread thread) {
			// The hold count is kept, so the new owner must unlock once per acquire. Any thread
			// may transfer, not just the owner.
			if (getState() == 0) throw new IllegalMonitorStateException("Lock is not locked");
			setExclusiveOwnerThread(thread);
		}
	}

	@Override
	public void lock() {
		sync.acquire(1);
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		sync.acquireInterruptibly(1);
	}

	@Override
	public boolean tryLock() {
		// This takes a free lock even when other threads are queued.
		return sync.tryAcquire(1);
	}

	@Override
	public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
		return sync.tryAcquireNanos(1, unit.toNanos(time));
	}

	@Override
	public void unlock() {
		sync.release(1);
	}

	@Override
	public Condition newCondition() {
		// Conditions check ownership through isHeldExclusively, so only the current owner can
		// await or signal.
		return sync.new ConditionObject();
	}

	/**
	 * Makes the thread the owner of the held lock, so that thread can unlock it.
	 *
	 * @throws IllegalMonitorStateException when the lock is not locked
	 */
	public void transferOwnerThread(final Thread thread) {
		sync.transferOwner(thread);
	}

	/**
	 * The thread holding the lock, null when it is free.
	 */
	public Thread getOwner() {
		return sync.getOwner();
	}
}
