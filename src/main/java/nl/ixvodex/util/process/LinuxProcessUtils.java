package nl.ixvodex.util.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.SystemUtils;

/**
 * Helpers that walk the process tree through /proc. Every public entry point throws
 * UnsupportedOperationException unless running on Linux with a listable /proc.
 */
public final class LinuxProcessUtils {
	/**
	 * matches() requires the whole name to be digits, so only pid directories pass.
	 */
	private static final Pattern PROC_DIR_PATTERN = Pattern.compile("([\\d]*)");
	/**
	 * Captures only the leading word characters of the first "Name:" line.
	 */
	private static final Pattern STATUS_NAME_MATCHER = Pattern.compile("Name:\\s+(\\w+)", Pattern.MULTILINE);
	private static final FilenameFilter PROCESS_DIRECTORY_FILTER = (dir, name) -> new File(dir, name).isDirectory() && PROC_DIR_PATTERN.matcher(name).matches();

	private LinuxProcessUtils() {
	}

	// true when running on linux with a readable /proc filesystem
	private static final boolean LINUX_WITH_PROC_FILESYSTEM;
	static {
		// list returns null when /proc cannot be listed.
		LINUX_WITH_PROC_FILESYSTEM = SystemUtils.IS_LINUX && getProcFSProcessIds() != null;
	}
	public static boolean isLinuxWithProcFileSystem() {
		return LINUX_WITH_PROC_FILESYSTEM;
	}

	// on linux we can more/less easily get all running processes by looking for directories having numeric names in /proc;
	// this method extracts those ids and returns them
	private static String[] getProcFSProcessIds() {
		return new File("/proc").list(PROCESS_DIRECTORY_FILTER);
	}

	// method for reading a pid-level file in /proc; such a file is for a particular process; the given Integer
	// defines which process
	private static String readPidFile(final Integer pid, final String filename) throws IOException {
		final StringWriter s = new StringWriter();
		final File statFile = new File("/proc/" + pid + '/' + filename);
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(FileUtils.newInputStream(statFile)))) {
			final char[] buffer = new char[1024];
			int count;
			while ((count = bufferedReader.read(buffer)) > 0) {
				s.write(buffer, 0, count);
			}
		}
		return s.toString();
	}

	private static String getFirstMatch(final Pattern pattern, final String string) {
		final Matcher matcher = pattern.matcher(string);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * gets two mappings:
	 * 1. map each process to its parent
	 * 2. map each process to its name (e.g. "bash", without the exe path)
	 */
	static void collectParentProcessMapAndRunningProcessMap(final Map<Integer, Integer> parentProcessMap, final Map<Integer, String> runningProcessMap) throws IOException {
		// go through all the node in /proc with a numeric name and if it seems to be a valid process, add it to the respective maps
		final String[] procPIDs = getProcFSProcessIds();
		// Null when /proc cannot be listed; the maps are then left unchanged.
		if (procPIDs == null) return;

		for (final String pidDirectory : procPIDs) {
			final Integer pid = Integer.parseInt(pidDirectory);
			final String pidStat;
			final String pidStatus;
			try {
				pidStat = readPidFile(pid, "stat");
				pidStatus = readPidFile(pid, "status");
			} catch (IOException e) {
				// the process ended after /proc was listed
				continue;
			}

			// the process name in stat is enclosed in braces; the remaining fields follow the closing brace
			final int firstBraceIndex = pidStat.indexOf('(');
			final int lastBraceIndex = pidStat.lastIndexOf(')');
			// stat reads "pid (comm) state ppid ...". Taking the last ')' keeps a ')' inside comm
			// from breaking the parse, and at least one character must follow it.
			if (firstBraceIndex <= 1 || lastBraceIndex < 0 || lastBraceIndex > pidStat.length() - 2)
				continue;

			// After ") " the fields start at state, so "1 (sh) S 45 ..." gives [0]="S" and
			// [1]="45", the parent pid.
			final String[] statElements = pidStat.substring(lastBraceIndex + 2).split(" ");
			if (statElements.length < 13) continue;

			final String name = getFirstMatch(STATUS_NAME_MATCHER, pidStatus);
			if (name == null) continue;

			final Integer parentPid = Integer.parseInt(statElements[1]);
			parentProcessMap.put(pid, parentPid);
			runningProcessMap.put(pid, name);
		}
	}

	/**
	 * True when parentId appears anywhere up the ancestor chain, so grandchildren count. The walk
	 * stops at pid 0 or at a repeated pid.
	 */
	private static boolean isChild(final Map<Integer, Integer> parentProcessMap, final int processId, final int parentId) {
		Integer parent = parentProcessMap.get(processId);
		// this set is to ensure that we don't run into an infinite loop if the process diagram contains cycles
		final Set<Integer> visited = new HashSet<>();
		for (; parent != null; parent = parentProcessMap.get(parent)) {
			// parent is unboxed here, so the values are compared, not the references.
			if (parent == parentId) return true;
			if (parent == 0) return false;
			if (visited.contains(parent)) return false;
			visited.add(parent);
		}
		return false;
	}

	static Map<Integer, String> getChildProcesses(final int parentProcessId) throws IOException {
		final Map<Integer, String> res = new HashMap<>(10);

		final Map<Integer, Integer> parentProcessMap = new HashMap<>(10);
		final Map<Integer, String> runningProcesses = new HashMap<>(10);
		collectParentProcessMapAndRunningProcessMap(parentProcessMap, runningProcesses);

		for (Map.Entry<Integer, String> entry : runningProcesses.entrySet()) {
			if (!isChild(parentProcessMap, entry.getKey(), parentProcessId)) continue;
			res.put(entry.getKey(), entry.getValue());
		}

		return res;
	}

	private static void killLinuxProcess(final Integer pid) {
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	static void killLinuxChildProcesses(final int parentProcessId) {
		if (!LINUX_WITH_PROC_FILESYSTEM)
			throw new UnsupportedOperationException("This method is only available on Linux with the /proc filesystem");
		// Pid 0 or 1 would select nearly every process as a descendant.
		if (parentProcessId <= 1) return;

		try {
			final Map<Integer, String> childProcesses = getChildProcesses(parentProcessId);

			for (Map.Entry<Integer, String> entry : childProcesses.entrySet()) {
				final Integer childProcessId = entry.getKey();

				// never kill the init process
				if (childProcessId <= 1) continue;

				killLinuxProcess(childProcessId);
			}
		} catch (IOException ignored) {
			// reading /proc failed
		}
	}

	static int getCurrentProcessId() throws IOException {
		if (!isLinuxWithProcFileSystem())
			throw new UnsupportedOperationException("This method is only available on Linux with the /proc filesystem");
		// /proc/self links to /proc/<pid>, so the canonical directory name is this JVM's pid.
		return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
	}

	public static int getProcessId(final Process process) throws Exception {
		if (!isLinuxWithProcFileSystem())
			throw new UnsupportedOperationException("This method is only available on Linux with the /proc filesystem");
		return (int) process.pid();
	}


	public static void terminateJreChildProcessTree() {
		if (!isLinuxWithProcFileSystem())
			throw new UnsupportedOperationException("This method is only available on Linux with the /proc filesystem");
		try {

			// Kills every descendant of this JVM; an IOException while resolving its pid is
			// ignored.
			terminateJreChildProcessTree(getCurrentProcessId());
		} catch (IOException ignored) {
		}
	}

	public static void terminateJreChildProcessTree(final int parentProcessId) {
		if (!isLinuxWithProcFileSystem())
			throw new UnsupportedOperationException("This method is only available on Linux with the /proc filesystem");
		killLinuxChildProcesses(parentProcessId);
	}

}
