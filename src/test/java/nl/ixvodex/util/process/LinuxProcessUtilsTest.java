package nl.ixvodex.util.process;

import org.junit.Test;

public class LinuxProcessUtilsTest {
	@Test
	public void scanSkipsProcessesThatEndWhileItRuns() throws Exception {
		// Each short process is likely to end between the listing of /proc and the reading of its files
		for (int i = 0; i < 50; i++) {
			new ProcessBuilder("true").start();
			LinuxProcessUtils.getChildProcesses(1);
		}
	}
}
