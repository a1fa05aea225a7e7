/*
 * Checks ThreadUtils waits that end on interrupt: sleep throws Interruption and clears the flag,
 * runWithinTime returns a result or fails with "Time out", and executeAllOrCancelAllOnInterrupt
 * runs every task, rethrows a task's checked exception, and on interrupt cancels the tasks and
 * returns once they stop. interruptLater interrupts the test thread from a helper thread 100 ms
 * after starting, or after a latch opens when one is given.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadUtilsTest {
	@Test(timeout = 20000)
	public void interruptibleWaitsTimeOutAndRunAllOrCancel() throws Exception {
		// an interrupt ends sleep (and join, wait, take) with an Interruption
		final Thread caller = Thread.currentThread();
		interruptLater(caller, null);
		try {
			ThreadUtils.sleep(10000);
			fail();
		} catch (final Interruption e) {
			// The flag is cleared when the Interruption is thrown, so later waits in this test do
			// not end at once.
			assertFalse(Thread.currentThread().isInterrupted());
		}

		assertEquals("done", ThreadUtils.runWithinTime("quick", 5000, () -> "done"));
		try {
			ThreadUtils.runWithinTime("slow", 100, () -> {
				Thread.sleep(10000);
				return "late";
			});
			fail();
		} catch (final Exception e) {
			assertEquals("Time out", e.getMessage());
		}

		final ExecutorService executor = Executors.newFixedThreadPool(2);
		try {
			final AtomicInteger count = new AtomicInteger();
			final List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();
			for (int i = 0; i < 4; i++) {
				final int n = i;
				tasks.add(() -> {
					count.incrementAndGet();
					if (n == 2) throw new IOException("task 2 failed");
					return null;
				});
			}
			try {
				ThreadUtils.executeAllOrCancelAllOnInterrupt(executor, tasks);
				fail();
			} catch (final IOException e) {
				assertEquals("task 2 failed", e.getMessage());
			}
			// All four tasks ran though task 2 failed, so one failure does not stop the others.
			assertEquals(4, count.get());

			// the caller is interrupted while the tasks block: they are cancelled and the call
			// returns only after they have stopped
			final CountDownLatch started = new CountDownLatch(2);
			final AtomicInteger stopped = new AtomicInteger();
			final Callable<Void> blocking = () -> {
				started.countDown();
				try {
					Thread.sleep(60000);
				} finally {
					stopped.incrementAndGet();
				}
				return null;
			};
			// The interrupt comes only after both tasks have counted down, so both have started
			// sleeping.
			interruptLater(caller, started);
			try {
				ThreadUtils.executeAllOrCancelAllOnInterrupt(executor, Arrays.asList(blocking, blocking));
				fail();
			} catch (final Interruption e) {
				// Both finally blocks have run before the Interruption reaches the caller.
				assertEquals(2, stopped.get());
			}
		} finally {
			// shutdownNow stops the pool threads even when an assert fails.
			executor.shutdownNow();
		}
	}

	/**
	 * Starts a thread that waits for the latch when given, then 100 ms, then interrupts thread; if
	 * it is interrupted itself it returns without interrupting.
	 */
	private static void interruptLater(final Thread thread, final CountDownLatch after) {
		new Thread(() -> {
			try {
				if (after != null) after.await();
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				return;
			}
			thread.interrupt();
		}).start();
	}
}
