/*
 * Tests JavaProcess, which runs a class's main method as a process on a thread inside this JVM.
 * The tests check waiting with and without a timeout, the exit value (0 after a normal return, 1
 * after a thrown exception) and the kept exception. They also check that destroy returns the
 * thread to a pool the next exec reuses, and that destroy quickly ends a main that swallows its
 * interrupt.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class JavaProcessTest {
	/**
	 * Static and shared with Main, which runs in the same JVM, so the test can release a waiting
	 * main.
	 */
	static final CountDownLatch RELEASE = new CountDownLatch(1);

	public static final class Main {
		public static void main(final String[] args) throws Exception {
			// "wait" blocks until the test counts the latch down.
			if (args[0].equals("wait")) RELEASE.await();
			if (args[0].equals("fail")) throw new IllegalStateException("no input");
			// "sleep" loops until an interrupt ends the sleep.
			try {
				while (args[0].equals("sleep")) Thread.sleep(100);
			} catch (final InterruptedException e) {
				// swallowed: main ends normally
			}
		}
	}

	@Test
	public void mainRunsAsProcessInThisJvm() throws Exception {
		final JavaProcess running = JavaProcess.exec(Main.class.getClassLoader(), Main.class.getName(), new String[]{"wait"}, Thread.NORM_PRIORITY);
		// Main is still blocked on the latch, so the timed wait returns false.
		assertFalse(running.waitFor(100, TimeUnit.MILLISECONDS));
		assertTrue(running.isAlive());
		RELEASE.countDown();
		// true as soon as main has returned, not only after destroy
		assertTrue(running.waitFor(5, TimeUnit.SECONDS));
		// A main that returns normally gives exit value 0 and no exception.
		assertEquals(0, running.exitValue());
		assertNull(running.getException());
		final int pooled = JavaProcess.getThreadReusableThreadCountForUnitTest();
		running.destroy();
		// destroy after the end hands the thread to the pool, raising the count by one.
		assertEquals(pooled + 1, JavaProcess.getThreadReusableThreadCountForUnitTest());

		// the pooled thread runs the next main
		final JavaProcess failing = JavaProcess.exec(Main.class.getMethod("main", String[].class), new String[]{"fail"}, Thread.NORM_PRIORITY);
		// The thrown exception gives exit value 1 and is kept for getException.
		assertEquals(1, failing.waitFor());
		assertEquals("no input", failing.getException().getMessage());
		// The pooled thread was taken for this main, so the count is back to what it was.
		assertEquals(pooled, JavaProcess.getThreadReusableThreadCountForUnitTest());
		failing.destroy();
	}

	@Test(timeout = 20000)
	public void destroyEndsARunningMainThatSwallowsTheInterrupt() throws Exception {
		final JavaProcess sleeping = JavaProcess.exec(Main.class.getClassLoader(), Main.class.getName(), new String[]{"sleep"}, Thread.NORM_PRIORITY);
		assertFalse(sleeping.waitFor(100, TimeUnit.MILLISECONDS));
		final long start = System.nanoTime();
		sleeping.destroy();
		// not after the 5 s that ThreadUtils.stop waits before Thread.stop
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
		// main swallows the interrupt and returns, so the exit value is still 0.
		assertEquals(0, sleeping.exitValue());
	}
}
