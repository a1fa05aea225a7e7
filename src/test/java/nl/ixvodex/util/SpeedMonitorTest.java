/*
 * Checks that SpeedMonitor keeps a byte total and a per-second average over its 1000 ms window,
 * and that resetting the average leaves the total as it was.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeedMonitorTest {
	@Test
	public void movingAverageOverTheWindow() {
		final SpeedMonitor monitor = new SpeedMonitor(1000L);
		monitor.logBytes(600L);
		monitor.logBytes(400L);
		assertEquals(1000L, monitor.getTotalByteCount());
		// The 30 bytes per second of slack allow for the time between logging and reading the
		// clock.
		final long now = System.currentTimeMillis();
		// 1000 bytes within the last second; a start further back is clamped to the window
		assertEquals(1000d, monitor.getAverageBytesPerSecondSince(now - 1000L), 30d);
		assertEquals(1000d, monitor.getAverageBytesPerSecondSince(now - 60000L), 30d);
		monitor.resetAverageBytesPerSecond();
		assertEquals(0d, monitor.getAverageBytesPerSecondSince(now - 1000L), 0d);
		assertEquals(1000L, monitor.getTotalByteCount());
	}
}
