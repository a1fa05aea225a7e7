/*
 * Tests ZipUtils with small folders and zip files in a temporary folder that JUnit deletes after
 * each test. The tests cover a zip and unzip round trip, the compressed size limit of a partial
 * zip, and the refusal of entries whose names climb above the output directory. Each test makes
 * its own input, so the tests share no state.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void zipFolderCheckAndUnzipElsewhere() throws Exception {
		final File in = folder.newFolder("in");
		Files.write(new File(in, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		final File sub = new File(in, "sub");
		assertTrue(sub.mkdir());
		Files.write(new File(sub, "b.dat").toPath(), new byte[]{1, 2, 3});
		Files.write(new File(sub, "run").toPath(), "#!/bin/sh".getBytes(StandardCharsets.UTF_8));

		final File zip = new File(folder.getRoot(), "in.zip");
		// Closing the stream writes the zip's central directory, so validation and unzipping must
		// come after this block.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			ZipUtils.zipFiles(in, out);
		}
		ZipUtils.validateZipFile(zip);

		final File out = folder.newFolder("out");
		ZipUtils.unzipFiles(zip, out);
		assertEquals("first", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "sub/b.dat").toPath()));
		// a file without extension is made executable on Linux
		assertEquals(SystemUtils.IS_LINUX, new File(out, "sub/run").canExecute());
		// a.txt has an extension, so it is expected to stay non-executable on every platform.
		assertFalse(new File(out, "a.txt").canExecute());
	}

	@Test
	public void sizeLimitCountsEachFileCompressed() throws Exception {
		final File in = folder.newFolder("in");
		final Random random = new Random(17);
		final File[] files = new File[3];
		for (int i = 0; i < files.length; i++) {
			// Each file holds 100000 random bytes, so one compressed entry already takes most of
			// the 150000 limit.
			final byte[] bytes = new byte[100000];
			random.nextBytes(bytes);
			files[i] = new File(in, "f" + i + ".bin");
			Files.write(files[i].toPath(), bytes);
		}
		final File zip = new File(folder.getRoot(), "part.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// random bytes do not compress: a second file would pass the limit
			assertEquals(1, ZipUtils.zipFiles(files, in, out, 150000));
		}
		// Reopening the closed zip confirms that only the counted entry was written.
		try (ZipFile zipFile = new ZipFile(zip)) {
			assertEquals(1, zipFile.size());
		}
	}

	@Test
	public void entryThatClimbsOutIsRefused() throws Exception {
		final File zip = new File(folder.getRoot(), "slip.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry is written with a plain ZipOutputStream because its name starts with "..",
			// which resolves to the parent of the output folder.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write("x".getBytes(StandardCharsets.UTF_8));
		}
		final File out = folder.newFolder("out");
		try {
			ZipUtils.unzipFiles(zip, out);
			// Reaching this line means unzipFiles accepted the entry, which fails the test.
			fail();
		} catch (final IOException e) {
			assertEquals("Zip entry outside output directory: ../evil.txt", e.getMessage());
		}
		// The root of the temporary folder is where the entry would land, so its absence shows
		// that nothing was written before the refusal.
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
	}
}
