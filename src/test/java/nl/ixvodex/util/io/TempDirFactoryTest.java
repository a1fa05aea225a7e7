/*
 * Tests TempDirFactory with its root swapped for a temporary folder and restored in finally. It
 * checks that directories are created in the root, and that a directory put in the recycle bin
 * lends a file with the same relative path to a later directory. It also checks that directories
 * are deleted in the background, and that this deletion still works after shutdown followed by
 * start.
 */
package nl.ixvodex.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TempDirFactoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Deletion runs on another thread, so this polls up to 100 times at 50 ms, about 5 seconds,
	 * before asserting.
	 */
	private static void waitUntilGone(final File dir) throws InterruptedException {
		for (int i = 0; i < 100 && dir.exists(); i++)
			Thread.sleep(50);
		assertFalse(dir.exists());
	}

	@Test
	public void tempDirsAreCreatedRecycledAndDeleted() throws Exception {
		final File oldRoot = TempDirFactory.getRootTempDir();
		TempDirFactory.setRootTempDir(folder.getRoot());
		try {
			final File first = TempDirFactory.createTempDir("run", ".dir");
			assertTrue(first.isDirectory());
			// The returned parent is expected in canonical form, so the root is canonicalized
			// before comparing.
			assertTrue(first.getParentFile().equals(folder.getRoot().getCanonicalFile()));
			assertTrue(new File(first, "sub").mkdir());
			Files.write(new File(first, "sub/cache.bin").toPath(), new byte[]{1, 2, 3});
			TempDirFactory.addTempDirToRecycleBin(first);

			// the next run takes the file over from the recycled directory
			final File second = TempDirFactory.createTempDir("run", ".dir");
			final File cache = new File(second, "sub/cache.bin");
			assertTrue(cache.getParentFile().mkdir());
			// The file sub/cache.bin is taken over from the recycled directory first, keeping its
			// content.
			assertTrue(TempDirFactory.recycle(cache, second));
			assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(cache.toPath()));
			// No recycled directory holds sub/absent.bin, so recycle reports false.
			assertFalse(TempDirFactory.recycle(new File(second, "sub/absent.bin"), second));

			TempDirFactory.deleteTempDirInBackground(second);
			// The first directory was handed to the recycle bin rather than deleted, so emptying
			// the bin is what removes it.
			TempDirFactory.emptyRecycleBin();
			waitUntilGone(second);
			waitUntilGone(first);

			// deletion in the background resumes after a shutdown
			TempDirFactory.shutdown();
			TempDirFactory.start();
			final File third = TempDirFactory.createTempDir("run", ".dir");
			TempDirFactory.deleteTempDirInBackground(third);
			waitUntilGone(third);
		} finally {
			TempDirFactory.setRootTempDir(oldRoot);
		}
	}
}
