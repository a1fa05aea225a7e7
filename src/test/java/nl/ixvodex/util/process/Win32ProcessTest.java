/*
 * Starts /bin/sh through Win32Process and checks that arguments, environment, a working folder
 * with a space, and the exit code arrive as given. It also checks that destroy ends a shell
 * together with both of its sleep children, and that MSWindowsProcess returns the exit code.
 * Win32StandIn.build runs once before the tests of the class.
 */
package nl.ixvodex.util.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.ixvodex.util.MSWindowsProcess;
import nl.ixvodex.util.Win32StandIn;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Windows process control, run on the Linux stand-in for kernel32 and ixvodex_native.
 */
public class Win32ProcessTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void buildStandIn() throws Exception {
		Win32StandIn.build();
	}

	@Test
	public void startWaitAndTerminateTree() throws Exception {
		final File dir = folder.newFolder("work dir");
		// the script, its arguments and the environment must arrive as given
		final String[] args = {"-c", "printf '[%s]\\n' \"$GREETING\" \"$@\" > args.txt; exit 4", "sh", "a b", "say \"hi\"", "x\\\"y", ""};
		final Win32Process process = new Win32Process(new File("/bin/sh"), args.clone(), new String[]{"GREETING=hello"}, dir, ShowWindow.HIDE);
		assertEquals(4, process.waitFor());
		assertEquals(Arrays.asList("[hello]", "[a b]", "[say \"hi\"]", "[x\\\"y]", "[]"), Files.readAllLines(new File(dir, "args.txt").toPath()));

		// Processes that were already descendants are recorded first, so only the new shell and
		// its two sleeps are counted.
		final Set<Long> before = descendants();
		final Win32Process tree = new Win32Process(new File("/bin/sh"), new String[]{"-c", "sleep 60 & sleep 60; wait"}, null, null, ShowWindow.HIDE);
		// Both sleeps last 60 s, so a 300 ms wait must time out with false.
		assertFalse(tree.waitFor(300, TimeUnit.MILLISECONDS));
		final List<ProcessHandle> started = started(before, 3);
		assertEquals(3, started.size());
		tree.destroy();
		// Each of the three processes must exit within 5 s of destroy, otherwise get throws a
		// TimeoutException.
		for (ProcessHandle handle : started) {
			handle.onExit().get(5, TimeUnit.SECONDS);
		}
		assertEquals(1, tree.exitValue());

		assertEquals(7, new MSWindowsProcess("/bin/sh", "sh -c \"exit 7\"", dir.getPath()).waitFor());
	}

	private static Set<Long> descendants() {
		return ProcessHandle.current().descendants().map(ProcessHandle::pid).collect(Collectors.toSet());
	}

	private static List<ProcessHandle> started(final Set<Long> before, final int count) throws InterruptedException {
		// waits until the expected processes have appeared, at most 5 s
		for (final long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
			final List<ProcessHandle> res = ProcessHandle.current().descendants().filter(p -> !before.contains(p.pid())).collect(Collectors.toList());
			if (res.size() >= count || System.currentTimeMillis() > end) return res;
		}
	}
}
