/*
 * Expected text for byte counts: 1536 is 1536 / 1024 = 1.5 kB, 12 MB prints without decimals while
 * 2 GB prints as 2.0, and the float overload keeps fractional bytes.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteSizeTest {
	@Test
	public void byteCountsAsText() {
		assertEquals("512 B", ByteSize.toString(512L));
		assertEquals("1.5 kB", ByteSize.toString(1536L));
		assertEquals("12 MB", ByteSize.toString(12L * ByteSize.MB));
		assertEquals("2.0 GB", ByteSize.toString(2L * ByteSize.GB));
		assertEquals("2.25 B", ByteSize.toString(2.25f));
		assertEquals("10 GB", ByteSize.toString(10f * ByteSize.GB));
	}
}
