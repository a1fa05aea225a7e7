package nl.ixvodex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void secondLockIsRefusedWhileTheFirstIsHeld() throws Exception {
		final File file = new File(folder.getRoot(), "app.lock");
		// Holds the lock until dispose.
		final LockFile first = new LockFile(file);
		try {
			// the first lock touches the file every 5 s, the second sees that within 15 s
			new LockFile(file);
			fail();
		} catch (final LockFile.LockException e) {
			// expected
		} finally {
			// In finally, so the first lock is released even if the second one is not refused.
			first.dispose();
		}
		// dispose deletes the file, so a new lock can be taken.
		assertFalse(file.exists());
		new LockFile(file).dispose();
	}
}
