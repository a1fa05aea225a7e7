/*
 * Runs the stream classes of this package together. Gzip data is written through a write-behind
 * stream into a window of a RandomAccessFile and read back through a read-ahead stream, with both
 * window streams sharing one lock. An empty pipe is read, and gzip is written with a final
 * argument of 0. Chunked and seekable byte array streams are checked, and a header reserved with
 * move is filled in after the content.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import nl.ixvodex.util.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsynchronousInputStreamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void gzipThroughWriteBehindAndReadAheadStreamsOnARandomAccessFile() throws Exception {
		// The first 1000 bytes are all zero, because i / 1000 is 0 there. Each later block of 1000
		// repeats a pattern scaled by its block number, so the data compresses well.
		final byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251 * (i / 1000));
		final ReentrantLock lock = new ReentrantLock();
		try (RandomAccessFile file = new RandomAccessFile(new File(folder.getRoot(), "data.gz"), "rw")) {
			file.write(new byte[10]); // the window starts after 10 bytes of other content
			final RandomAccessFileOutputStream window = new RandomAccessFileOutputStream(file, 10, lock);
			try (OutputStream out = new ExtendedGZIPOutputStream(new AsynchronousOutputStream(window, 1000, true), 512, 9)) {
				out.write(data);
			}
			// This runs after the try block has closed the gzip and write-behind streams, so all
			// buffered bytes are in the file. The file pointer includes the 10-byte offset, so
			// subtracting 10 gives the gzip length.
			final long length = window.getFilePointer() - 10;
			assertEquals(file.length() - 10, length);
			// The input window covers exactly [10, 10 + length), so the gzip reader never sees the
			// 10 leading bytes.
			try (InputStream in = new AsynchronousInputStream(new GZIPInputStream(
					new UnsyncBufferedInputStream(new RandomAccessFileInputStream(file, 10, length, lock))))) {
				assertArrayEquals(data, IOUtils.readBytes(in));
			}
		}
		// a pipe with nothing written yet has 0 bytes available, which is not its end
		final PipedOutputStream pipe = new PipedOutputStream();
		try (InputStream in = new AsynchronousInputStream(new PipedInputStream(pipe))) {
			assertEquals(0, in.available());
			pipe.write(data, 0, 1000);
			pipe.close();
			// Once the writer closes the pipe, reading to the end returns all 1000 bytes written
			// before.
			assertEquals(1000, IOUtils.readBytes(in).length);
		}
		final ByteArrayOutputStream stored = new ByteArrayOutputStream();
		try (OutputStream out = new ExtendedGZIPOutputStream(stored, 512, 0)) {
			out.write(data);
		}
		// The data compresses well, so output larger than the 100000 input bytes shows that 0 as
		// the last argument leaves it uncompressed.
		assertTrue(stored.size() > data.length);
	}

	@Test
	public void chunkedAndSeekableByteArrays() throws Exception {
		final ChunkedByteArrayInputStream chunks = new ChunkedByteArrayInputStream(new byte[][]{{1, 2}, {3, 4, 5}, {6}});
		assertEquals(6, chunks.size());
		assertEquals(1, chunks.read());
		assertEquals(1, chunks.skip(3)); // a skip stops at the end of a chunk
		// After reading 1 and skipping 2, the rest of the chunks remain.
		assertArrayEquals(new byte[]{3, 4, 5, 6}, IOUtils.readBytes(chunks));

		final SeekableByteArrayInputStream seekable = new SeekableByteArrayInputStream(new byte[]{10, 11, 12, 13});
		// Calling move(3) returns the position before the move, 0, and then read returns the byte
		// at index 3.
		assertEquals(0, seekable.move(3));
		assertEquals(13, seekable.read());
		seekable.seek(1);
		assertEquals(1, seekable.getFilePointer());
		assertEquals(11, seekable.read());
	}

	@Test
	public void aLengthHeaderReservedWithMoveIsFilledInAfterTheContent() throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(new File(folder.getRoot(), "record"), "rw")) {
			final RandomAccessFileOutputStream out = new RandomAccessFileOutputStream(file, 2, new ReentrantLock());
			final long header = out.move(8);
			out.write(new byte[]{7, 8, 9});
			file.seek(header);
			// The window starts at file offset 2, so header is 2 and the content begins at 10. The
			// pointer after writing is 13, so the length is 13 - 2 - 8 = 3.
			file.writeLong(out.getFilePointer() - header - 8);
			file.seek(2);
			assertEquals(3, file.readLong());
			assertEquals(7, file.read());
		}
	}
}
