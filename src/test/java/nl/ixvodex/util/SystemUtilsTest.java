/*
 * Runs SystemUtils on Linux: starting processes through /bin/sh, ending a whole process tree,
 * reading a child's startup command and setting environment variables through libc so children
 * inherit them. The Windows-facing services (HTML help, decimal symbols, command line, user
 * display name) run against gcc-built libraries from Win32StandIn. Process checks compare the
 * JVM's descendants before and after a start, polling through started. The last part reloads
 * SystemUtils in a child-first class loader under Windows-like system properties and restores the
 * properties afterwards.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.sun.jna.Platform;

import nl.ixvodex.util.process.ShowWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUtilsTest {
	/**
	 * Shell used for every exec here, so these tests need a host with /bin/sh.
	 */
	private static final File SH = new File("/bin/sh");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void execWaitAndDestroyOnLinux() throws Exception {
		// The script's exit code, 3, comes back through waitFor on the returned Process.
		assertEquals(3, SystemUtils.exec(SH, new String[]{"-c", "exit 3"}, null, null, ShowWindow.HIDE).waitFor());

		Set<Long> before = descendants();
		// One sleep runs in the background and one in front, so with the shell itself three new
		// descendants appear.
		final Process tree = SystemUtils.exec(SH, new String[]{"-c", "sleep 60 & sleep 60; wait"}, null, null, ShowWindow.HIDE);
		// False means still running after 300 ms, as the sleeps last 60 s.
		assertFalse(tree.waitFor(300, TimeUnit.MILLISECONDS));
		final List<ProcessHandle> started = started(before, 3);
		assertEquals(3, started.size());
		// destroy has to end the sleeps too, not only the shell; get waits up to 5 s per handle
		// and throws TimeoutException otherwise.
		tree.destroy();
		for (ProcessHandle handle : started) {
			handle.onExit().get(5, TimeUnit.SECONDS);
		}

		final File script = folder.newFile("start.sh");
		Files.write(script.toPath(), "sleep 60\n".getBytes(StandardCharsets.US_ASCII));
		final File regionHome = folder.newFolder("region");
		before = descendants();
		final Process region = SystemUtils.exec(SH, new String[]{script.getPath(), regionHome.getPath()}, null, null, ShowWindow.HIDE);
		assertFalse(region.waitFor(300, TimeUnit.MILLISECONDS));
		// Two new descendants appear, the shell and its sleep; the one whose parent is this JVM is
		// the shell.
		final ProcessHandle shell = started(before, 2).stream().filter(p -> p.parent().get().pid() == ProcessUtils.getCurrentProcessId()).findFirst().get();
		// The command read back is the script path and folder joined by a space, without /bin/sh
		// itself.
		assertEquals(script.getPath() + ' ' + regionHome.getPath(), ProcessUtils.getStartupCommand((int) shell.pid()));
		// Ending the JRE's child process tree stops the shell, so waitFor returns true within 5 s.
		SystemUtils.terminateJreChildProcessTree();
		assertTrue(region.waitFor(5, TimeUnit.SECONDS));
	}

	@Test
	public void childSeesEnvironmentVariableSetThroughLibc() throws Exception {
		// 0 is the success result; the shell's test command exits 0 only when the child sees
		// exactly this value.
		assertEquals(0, SystemUtils.setEnvironmentVariable("IXVODEX_TEST_VALUE", "set through libc"));
		final Process process = SystemUtils.exec(SH, new String[]{"-c", "test \"$IXVODEX_TEST_VALUE\" = 'set through libc'"}, null, null, ShowWindow.HIDE);
		assertEquals(0, process.waitFor());
	}

	@Test
	public void windowsServicesOnStandIn() throws Exception {
		// Compiles the libraries once per JVM and puts their folder on jna.library.path before
		// HtmlWinHelp is used.
		Win32StandIn.build();
		final File log = new File(folder.getRoot(), "help.log");
		final File chm = folder.newFile("manual.chm");
		// HHCTRL_STUB_LOG names the file whose lines, one per help call, are read back below.
		SystemUtils.setEnvironmentVariable("HHCTRL_STUB_LOG", log.getPath());
		final HtmlWinHelp help = new HtmlWinHelp(chm);
		help.showTopic(null, 42, null);
		help.showTableOfContents(null);
		assertEquals(Arrays.asList("topic " + chm + " 42", "toc " + chm), Files.readAllLines(log.toPath()));
		assertEquals(0, HtmlWinHelp.getLastErrorCode());

		// The Windows user locale is LC_NUMERIC here: one that writes 1.234,5
		final File locales = folder.newFolder("locales");
		final File definition = folder.newFile("numeric.def");
		Files.write(definition.toPath(), "LC_NUMERIC\ndecimal_point \"<U002C>\"\nthousands_sep \"<U002E>\"\ngrouping 3;3\nEND LC_NUMERIC\n".getBytes(StandardCharsets.US_ASCII));
		// localedef compiles the definition into a locale named xx_XX.UTF-8 under the temporary
		// folder, where LOCPATH below makes libc look.
		new ProcessBuilder("localedef", "-c", "-i", definition.getPath(), "-f", "UTF-8", locales.getPath() + "/xx_XX.UTF-8").start().waitFor();
		SystemUtils.setEnvironmentVariable("LOCPATH", locales.getPath());
		// LC_ALL is emptied because a set LC_ALL overrides LC_NUMERIC in libc.
		SystemUtils.setEnvironmentVariable("LC_ALL", "");
		SystemUtils.setEnvironmentVariable("LC_NUMERIC", "xx_XX.UTF-8");
		final DecimalFormatSymbols symbols = WindowsDecimalFormatSymbolsProvider.getWindowsDecimalFormatSymbolsForUnitTest();
		// Both variables are cleared right after the symbols are read, so the custom locale
		// applies to that one call only.
		SystemUtils.setEnvironmentVariable("LC_NUMERIC", "");
		SystemUtils.setEnvironmentVariable("LOCPATH", "");
		assertEquals(',', symbols.getDecimalSeparator());
		assertEquals('.', symbols.getGroupingSeparator());

		// /proc/self/cmdline holds the JVM's arguments separated by NUL bytes, and split drops the
		// empty string after the last NUL; the expected line quotes each argument containing a
		// space and joins them with spaces.
		final String[] args = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline")), StandardCharsets.UTF_8).split("\0");
		assertEquals(Arrays.stream(args).map(a -> a.contains(" ") ? '"' + a + '"' : a).collect(Collectors.joining(" ")), SystemUtils.getCommandLine());

		// secur32 is asked only on 32-bit Windows: a second SystemUtils is loaded while the JVM looks like one
		String displayName = "someone else";
		// Takes the first comma-separated part of the current user's GECOS field when it is not
		// empty; otherwise the default matches the user.name set below.
		for (String line : Files.readAllLines(Paths.get("/etc/passwd"))) {
			final String[] fields = line.split(":", -1);
			// The limit of -1 keeps empty trailing fields, so fields[4] exists when the fields
			// after it are empty.
			if (fields[0].equals(System.getProperty("user.name")) && !fields[4].split(",")[0].isEmpty()) displayName = fields[4].split(",")[0];
		}
		assertFalse(Platform.isWindows()); // JNA has read the real os.name before it is changed
		// The copy is restored in finally, so the changed os.name, VM name and user name do not
		// reach other tests.
		final Properties properties = (Properties) System.getProperties().clone();
		System.setProperty("os.name", "Windows 7");
		System.setProperty("java.vm.name", "Java HotSpot(TM) Client VM");
		System.setProperty("user.name", "someone else");
		// The fresh SystemUtils sets up its statics under the changed properties; it is called by
		// reflection because its class differs from the one this test links to.
		try (URLClassLoader loader = new ChildFirstClassLoader(SystemUtils.class.getProtectionDomain().getCodeSource().getLocation())) {
			assertEquals(displayName, loader.loadClass(SystemUtils.class.getName()).getMethod("getUserDisplayName").invoke(null));
		} finally {
			System.setProperties(properties);
		}
	}

	/**
	 * PIDs of all current descendants of this JVM, taken before a start so started can tell the
	 * new ones apart.
	 */
	private static Set<Long> descendants() {
		return ProcessHandle.current().descendants().map(ProcessHandle::pid).collect(Collectors.toSet());
	}

	/**
	 * Returns the new descendants once there are at least count of them, or whatever is there when
	 * time runs out, so callers check the size themselves.
	 */
	private static List<ProcessHandle> started(final Set<Long> before, final int count) throws InterruptedException {
		// waits until the expected processes have appeared, at most 5 s
		for (final long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
			final List<ProcessHandle> res = ProcessHandle.current().descendants().filter(p -> !before.contains(p.pid())).collect(Collectors.toList());
			if (res.size() >= count || System.currentTimeMillis() > end) return res;
		}
	}

	/**
	 * Loads the project's classes anew, so their static fields are set up again.
	 */
	private static final class ChildFirstClassLoader extends URLClassLoader {
		/**
		 * The parent is the loader of SystemUtils, so JDK and library classes stay shared.
		 */
		ChildFirstClassLoader(final URL classes) {
			super(new URL[]{classes}, SystemUtils.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
			// Only classes under nl.ixvodex. are defined again from the URL; the rest go to the
			// parent as usual.
			if (!name.startsWith("nl.ixvodex.")) return super.loadClass(name, resolve);
			// Holding the per-name lock and checking findLoadedClass first keeps a second request
			// from defining the class again, which would throw LinkageError.
			synchronized (getClassLoadingLock(name)) {
				final Class<?> res = findLoadedClass(name);
				return res != null ? res : findClass(name);
			}
		}
	}
}
