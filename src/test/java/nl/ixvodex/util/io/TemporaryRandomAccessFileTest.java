/*
 * Tests TemporaryRandomAccessFile as a store of byte blobs keyed by String. It covers writing from
 * arrays and streams, reading back, the file size, and removal by key and by predicate. It also
 * covers writing while the keys are iterated, refusal of a duplicate key, and a failed write that
 * must leave no entry. Each test closes the file in finally.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TemporaryRandomAccessFileTest {
	private static byte[] bytes(final String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void keyedBlobsAreWrittenReadAndRemoved() throws Exception {
		final TemporaryRandomAccessFile<String> file = new TemporaryRandomAccessFile<>("blobs");
		try {
			file.write("a", bytes("first blob"));
			file.write("b", new ByteArrayInputStream(new byte[3000]));
			file.write("c", bytes(""));
			assertArrayEquals(bytes("first blob"), file.readBytes("a"));
			assertEquals(3000, file.readBytes("b").length);
			assertEquals(0, file.readBytes("c").length);
			// Each entry takes 8 bytes plus its content: 8 + 10 for "first blob", 8 + 3000 for the
			// stream, and 8 + 0 for the empty blob, 3034 in total.
			assertEquals(8 + 10 + 8 + 3000 + 8, file.getFileSize());
			assertNull(file.read("z"));
			assertTrue(file.remove("a"));
			assertFalse(file.contains("a"));
			// The predicate form returns how many entries it removed, here only "c".
			assertEquals(1, file.remove(key -> key.equals("c")));
			assertEquals("b", file.iterator().next());
			// entries may be written while the keys are iterated
			file.write("d", bytes("d"));
			// Writing inside the loop must not break the iteration. Only the copies of b and d are
			// checked, not whether new keys are visited too.
			for (final String key : file)
				file.write(key + "2", bytes("copy"));
			assertTrue(file.contains("b2") && file.contains("d2"));
		} finally {
			file.close();
		}
	}

	@Test
	public void aDuplicateKeyIsRefusedAndTheEntryKeepsItsBytes() throws Exception {
		final TemporaryRandomAccessFile<String> file = new TemporaryRandomAccessFile<>("blobs");
		try {
			file.write("a", bytes("mine"));
			try {
				// Writing an existing key throws IllegalArgumentException. The later write of "b"
				// then shows the refused bytes did not overwrite "a".
				file.write("a", bytes("other"));
				fail();
			} catch (final IllegalArgumentException e) {
				// expected
			}
			file.write("b", bytes("theirs"));
			assertArrayEquals(bytes("mine"), file.readBytes("a"));
		} finally {
			file.close();
		}
	}

	@Test
	public void aFailedWriteLeavesNoEntry() throws Exception {
		final TemporaryRandomAccessFile<String> file = new TemporaryRandomAccessFile<>("blobs");
		try {
			// Clearing a file that holds nothing must not throw.
			file.clear(); // nothing written yet
			try {
				// The source fails on its first read, and the IOException reaches the caller.
				file.write("a", new InputStream() {
					@Override
					public int read() throws IOException {
						throw new IOException("broken");
					}
				});
				fail();
			} catch (final IOException e) {
				// expected
			}
			file.write("b", bytes("theirs"));
			// After the failure the file is still usable, and "a" is not present.
			assertNull(file.read("a"));
		} finally {
			file.close();
		}
	}
}
