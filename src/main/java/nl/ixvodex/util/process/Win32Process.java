/*
 * Launches a Windows program through a native create call and wraps it as a java.lang.Process
 * around a raw integer process handle, with kernel32 calls for waiting, exit codes and
 * termination. The constructor builds one quoted command line from the executable and arguments,
 * and a NUL-separated block from the environment, before the native call. The handle is the shared
 * state: every method treats 0 as closed, and whichever of waitFor, destroy or finalize runs first
 * records the exit value and closes the handle. Destroying first walks a Toolhelp process snapshot
 * and terminates every descendant started after the parent.
 */
package nl.ixvodex.util.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.NativeFunction;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

public class Win32Process extends Process {
	private static final Logger log = Logger.getLogger(Win32Process.class);

	private static final int INFINITE = -1;
	/**
	 * isAlive and exitValue compare against this code, so a process that really exits with this
	 * value is still reported as running.
	 */
	private static final int STILL_ACTIVE = 0x00000103;
	private static final int WAIT_TIMEOUT = 0x00000102;
	private static final int WAIT_FAILED = -1;
	private static final int PROCESS_TERMINATE = 1;
	private static final int PROCESS_QUERY_INFORMATION = 0x00000400;
	private static final int INVALID_HANDLE_VALUE = -1;
    private static final NativeFunction dllCreateProcess = new NativeFunction("ixvodex_native", "_createProcess@16");
    private static final NativeFunction dllGetExitCodeProcess = new NativeFunction("kernel32", "GetExitCodeProcess");
    private static final NativeFunction dllWaitForSingleObject = new NativeFunction("kernel32", "WaitForSingleObject");
    private static final NativeFunction dllTerminateProcess = new NativeFunction("kernel32", "TerminateProcess");
    private static final NativeFunction dllOpenProcess = new NativeFunction("kernel32", "OpenProcess");
    private static final NativeFunction dllCloseHandle = new NativeFunction("kernel32", "CloseHandle");
    private static final NativeFunction dllGetProcessTimes = new NativeFunction("kernel32", "GetProcessTimes");
    private static final NativeFunction dllGetProcessId = new NativeFunction("kernel32", "GetProcessId");

    private static final int TH32CS_SNAPPROCESS = 0x00000002;

    private static final NativeFunction dllCreateToolhelp32Snapshot = new NativeFunction("kernel32", "CreateToolhelp32Snapshot");
    private static final NativeFunction dllProcess32First = new NativeFunction("kernel32", "Process32First");
    private static final NativeFunction dllProcess32Next = new NativeFunction("kernel32", "Process32Next");
    private static final NativeFunction dllGetCurrentProcessId = new NativeFunction("kernel32", "GetCurrentProcessId");


    /**
     * Value 0 means the handle was never opened or is already closed. It is volatile because the
     * waitFor loops read it to notice that destroy has closed it.
     */
    private volatile int handle;
	/**
	 * Keeps the exit code after the handle is closed, so exitValue and waitFor can still answer;
	 * destroy sets it to PROCESS_TERMINATE.
	 */
	private int exitValue = 0;

	public Win32Process(final File exe, final String[] args, final String[] envp, final File workDir, final ShowWindow showWindow) throws IOException {
		final String workPath = workDir == null ? null : workDir.getPath();
		// Provide double quotes because we build an argument list as string and not as array
		String cmdLine = '"' + exe.getAbsoluteFile().getPath() + '"';
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				// Escape double quotes. Windows style. This seems to correctly encode all remaining double quotes
				// including double quotes that follow an escaped quote or follow an escaped backslash
				arg = TextUtils.replaceAll(arg, "\\\\\"", "@#3#@");
				arg = TextUtils.replaceAll(arg, "\\\"", "@#2#@");
				arg = TextUtils.replaceAll(arg, "\"", "@#1#@");

				// Placeholders are used first so that later replacements do not escape their own
				// output again. Traced: a"b becomes a\"b, a\"b becomes a\\\"b, and a\\"b gets five
				// backslashes before its quote.
				arg = TextUtils.replaceAll(arg, "@#1#@", "\\\"");
				arg = TextUtils.replaceAll(arg, "@#2#@", "\\\\\\\"");
				arg = TextUtils.replaceAll(arg, "@#3#@", "\\\\\\\\\\\"");

				// Only empty arguments or arguments containing a space are quoted. A trailing
				// backslash is doubled so it cannot escape the closing quote, e.g. C:\my dir\
				// becomes "C:\my dir\\".
				if (arg.isEmpty() || arg.indexOf(' ') != -1) {
					if (arg.endsWith("\\")) {
						arg += "\\";
					}
					arg = '"' + arg + '"';
				}
				// The escaped form is written back into the caller's args array, so the array
				// passed in is changed.
				args[i] = arg;
			}
			cmdLine += ' ' + TextUtils.join(args, ' ', (char)0);
		}
		byte[] envbytes;
		// Each NAME=value entry is encoded with the platform default charset and ends with a NUL
		// byte, and one extra NUL ends the block. A null or empty envp passes null to the native
		// call.
		if (envp != null && envp.length != 0) {
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
				for (String env : envp) {
					outputStream.write(env.getBytes());
					outputStream.write(0);
				}
				outputStream.write(0);
				envbytes = outputStream.toByteArray();
			} catch (IOException e) {
				throw new RuntimeException(e); // Should not occur on byte array streams
			}
		} else {
			envbytes = null;
		}
		// A result of 0 means creation failed; the checks below only choose which exception to
		// throw.
		handle = dllCreateProcess.invokeInt(cmdLine, envbytes, workPath, showWindow.getCode());
		if (handle != 0) {
			return;
		}
		// A missing executable is reported as FileNotFoundException so callers can tell it apart
		// from other launch failures.
		if (!exe.exists()) {
			throw new FileNotFoundException(exe + " does not exist");
		}
		throw new IOException("Failed to execute " + exe);
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public InputStream getInputStream() {
		return null;
	}

	@Override
	public InputStream getErrorStream() {
		return null;
	}

	@Override
	public int waitFor() throws InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug("wait for started");
		}
		// Handle already closed, the process has finished or was destroyed
		if (handle == 0) {
			return exitValue;
		}
		Integer integerHandle = handle;      // Boxed once so every native call below gets the same argument object
		// Waits in 1000 ms steps so an interrupt is noticed within about a second. WAIT_FAILED is
		// also treated as still running while the handle is open, so the loop keeps polling.
		Integer stepMillis = 1000;

		// The loop ends when the wait returns neither timeout nor failure, meaning the process was
		// signalled, or when a failed wait coincides with destroy having zeroed the handle.
		for (int res; ; ) {
			res = dllWaitForSingleObject.invokeInt(integerHandle, stepMillis);
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			if (res == WAIT_FAILED && handle == 0) {
				break;
			}
			if (res != WAIT_FAILED && res != WAIT_TIMEOUT) {
				break;
			}
		}
		// The exit code must be read before closeHandle, because uncheckedExitValue only queries
		// the process while the handle is non-zero.
		exitValue = exitValue();
		closeHandle();
		return exitValue;
	}

	@Override
	public boolean waitFor(final long timeout, final TimeUnit unit) throws InterruptedException {
		if (timeout == Long.MAX_VALUE) { // Avoid overflow
			waitFor();
			return true;
		}
		// Handle already closed, the process has finished or was destroyed
		if (handle == 0) {
			return true;
		}
		// Worked example: 2500 ms gives stepCount 2 and a remainder of 500, so two 1000 ms waits
		// followed by one 500 ms wait. Timeouts under 1000 ms skip the loop entirely.
		long timeOutMillis = unit.toMillis(timeout);
		Integer integerHandle = handle;      // Boxed once so every native call below gets the same argument object
		Integer stepInteger = 1000;
		long stepCount = timeOutMillis / stepInteger;
		if (log.isDebugEnabled()) {
			log.debug("Waiting a total of " + timeOutMillis + " millis in " + stepCount + " steps of " + stepInteger + " millis" +
					(timeOutMillis % stepInteger == 0 ? "" : " and one step of " + timeOutMillis % stepInteger + " millis"));
		}
		Thread thread = Thread.currentThread();
		for (long i = 0; i < stepCount; ++i) {
			int res = dllWaitForSingleObject.invokeInt(integerHandle, stepInteger);
			if (thread.isInterrupted()) {
				throw new InterruptedException();
			}
			if (res == WAIT_FAILED || res == WAIT_TIMEOUT) { // Process still busy
				continue;
			}
			// Process complete
			if (log.isDebugEnabled()) {
				log.debug("res " + res);
			}
			exitValue = exitValue();
			closeHandle();
			return true;
		}
		int remainder = (int) (timeOutMillis % stepInteger);
		// With no remainder, the outcome after the last full step is decided by isAlive, which
		// also returns false once destroy has closed the handle.
		if (remainder == 0) {
			return !isAlive();
		}
		int res = dllWaitForSingleObject.invokeInt(integerHandle, remainder);
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if (res == WAIT_FAILED || res == WAIT_TIMEOUT) { // Process still busy, unless destroyed meanwhile
			return handle == 0;
		}
		// Process complete
		exitValue = exitValue();
		closeHandle();
		return true;

	}

	@Override
	public boolean isAlive() {
		if (handle == 0) {
			return false;
		}
		return uncheckedExitValue() == STILL_ACTIVE;
	}

	/**
	 * Once the handle is closed, the stored exit value is returned. Otherwise the code comes from
	 * GetExitCodeProcess through a one-element out array; only the array element is used.
	 */
	private int uncheckedExitValue() {
		if (handle == 0) {
			return exitValue;
		}
		int[] res = new int[1];
        dllGetExitCodeProcess.invokeInt(handle, res);
		return res[0];
	}

	@Override
	public int exitValue() {
		int res = uncheckedExitValue();
		if (res == STILL_ACTIVE) {
			// STILL_ACTIVE means the process has not ended, which is when the Process contract
			// calls for this exception.
			throw new IllegalThreadStateException();
		}
		return res;
	}

	@Override
	public void destroy() {
		if (handle == 0) {
			return;
		}
		try {
			// Descendants go first while the handle is still open, since their lookup needs its
			// process id. Any exception, including missing access rights, is swallowed so the
			// process itself is still terminated.
			terminateChildProcessTree(handle);
		} catch (Exception e) {
		}
        dllTerminateProcess.invokeInt(handle, PROCESS_TERMINATE);
		// Records the same code that was passed to TerminateProcess, so later calls to exitValue
		// return 1.
		exitValue = PROCESS_TERMINATE;
		closeHandle();
	}


	@Override
	protected void finalize() throws Throwable {
		// Closes the handle if neither a wait nor destroy did; closeHandle does nothing once the
		// handle is 0.
		closeHandle();
	}

	private void closeHandle() {
		if (handle == 0) {
			return;
		}
        dllCloseHandle.invokeInt(handle);
		// Zeroing the handle after closing it makes repeated calls harmless and tells isAlive and
		// the wait loops that the process is done.
		handle = 0;
	}

	/**
	 * Fills both maps from one snapshot, keyed by process id: one maps to the parent id, the other
	 * to the executable name.
	 */
	private static void collectParentProcessMapAndRunningProcessMap(final Map<Integer, Integer> parentProcessMap, final Map<Integer, String> runningProcessMap) throws IllegalAccessException {
		int snapshotHandle = dllCreateToolhelp32Snapshot.invokeInt(TH32CS_SNAPPROCESS, 0); // pid of 0 -> current process
		if (snapshotHandle == INVALID_HANDLE_VALUE) {
			throw new IllegalAccessException("Failed to make a process snaphot");
		}
		Integer snapShotInteger = snapshotHandle;
		try {
			// Declare the buffer using integers to make it aligned. PROCESSENTRY32 PROCESSENTRY32;
			final int[] processInfo = new int[400];
			// dwSize is set to the whole 1600-byte buffer, not to the exact structure size.
			processInfo[0] = processInfo.length * 4; // DWORD dwSize
			boolean successful = dllProcess32First.invokeInt(snapShotInteger, processInfo) != 0;
			byte[] bytes = new byte[400];
			// Caps the walk at 15000 entries. If the loop ends with successful still true, the cap
			// stopped it, and the warning below reports this.
			for (int count = 0, maxCount = 15000; count < maxCount && successful; count++) {
				Integer processId = processInfo[2]; // DWORD th32ProcessID;
                int parentProcessId = processInfo[6]; // DWORD th32ParentProcessID;
				parentProcessMap.put(processId, parentProcessId);
				/*
	                WCHAR szExeFile[MAX_PATH] -> offset 4 * 9 = 36
	                by default is MAX_PATH 260
	           		makes it 9 ints (36 bytes)
	                copy 100 ints to byte array result array is 400 bytes long
	                until first 0
	    		 */
                BinaryUtils.copy(processInfo, 9, 100, bytes, 0, bytes.length, ByteOrder.LITTLE_ENDIAN);
				// The name runs up to the first zero byte among the 400 copied bytes.
				int length = ByteArrayUtils.indexOf(bytes, (byte) 0);
				String exename = new String(bytes, 0, length);
				runningProcessMap.put(processId, exename);
				successful = dllProcess32Next.invokeInt(snapShotInteger, processInfo) != 0;
				if (!successful) {
					break;
				}
			}
			if (successful) {
				log.warn("Snapshot of native processes was terminated by safeguard, current snapshot, " + runningProcessMap.size() + ", " + parentProcessMap.size());
			}
		} finally {
            // The snapshot handle is closed on every path, including when an exception is thrown.
            dllCloseHandle.invokeInt(snapShotInteger);
		}
	}

	private static Map<Integer, String> getChildProcesses(int parentProcessId) throws IllegalAccessException {
		// The path argument only appears in the error message when the parent's times cannot be
		// read.
		long parentStartTime = getProcessStartTime(parentProcessId, "java.exe");
		Map<Integer, String> res = new HashMap<>(10);
		Map<Integer, Integer> parentProcessMap = new HashMap<>(10);
		Map<Integer, String> runningProcesses = new HashMap<>(10);

		collectParentProcessMapAndRunningProcessMap(parentProcessMap, runningProcesses);
		for (Map.Entry<Integer, String> entry : runningProcesses.entrySet()) {
			// Processes whose handle cannot be opened get Long.MIN_VALUE here, so they are skipped
			// the same way as processes started before the parent.
			if (getProcessStartTime(entry.getKey(), entry.getValue()) < parentStartTime) {
				// Cannot be a child process
				continue;
			}
			// isChild follows the whole parent chain, so grandchildren and deeper descendants are
			// included, not only direct children.
			if (isChild(parentProcessMap, entry.getKey(), parentProcessId)) {
				res.put(entry.getKey(), entry.getValue());
			}
		}

		return res;
	}

	/**
	 * Example: with the map {30→20, 20→10, 10→0}, isChild(map, 30, 10) visits 20 and then finds
	 * 10, returning true. The chain stops at a missing entry, at id 0, or at an id seen before.
	 */
	private static boolean isChild(Map<Integer, Integer> parentProcessMap, int processId, int parentId) {
		Integer parent = parentProcessMap.get(processId);
		HashSet<Integer> visited = new HashSet<>();
		while (parent != null) {
			if (parent == parentId) {
				return true;
			}
			if (parent == 0) { // end of the line. Did not find the parent anywhere in the parent chain
				return false;
			}
			if (visited.contains(parent)) { // Infinite recursion prevented
				return false;
			}
			visited.add(parent);
			parent = parentProcessMap.get(parent);
		}
		return false;
	}

	private static void terminateChildProcessTree(final int handle) throws IllegalAccessException {
		// PROCESS_QUERY_INFORMATION.
		int processId = dllGetProcessId.invokeInt(handle);
		terminateChildProcessTreePid(processId);
	}

	/**
	 * Terminates every descendant of the running JVM process, not just those of one Win32Process.
	 */
	public static void terminateJreChildProcessTree() throws IllegalAccessException {
		int jreProcessId = dllGetCurrentProcessId.invokeInt();
		terminateChildProcessTreePid(jreProcessId);
	}

	private static void terminateChildProcessTreePid(int parentProcessId) throws IllegalAccessException {
		if (parentProcessId == 0) { // using PROCESS_QUERY_INFORMATION rights is not allowed
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Checking whether there are Child processes to terminate for parent processId " + parentProcessId);
		}
		Map<Integer, String> childProcesses = getChildProcesses(parentProcessId);
		if (log.isDebugEnabled()) {
			log.debug("Child processes size " + childProcesses.size() + ", " + childProcesses);
		}
		for (Map.Entry<Integer, String> entry : childProcesses.entrySet()) {
			Integer processId = entry.getKey();
			if (log.isInfoEnabled()) {
				log.info("Destroy process " + entry);
			}
			if (parentProcessId == processId) {
				// Safeguard if we get an unexpected process snapshot
				log.warn("Unexpected process snapshot. Child process id equals parentProcessId");
				continue;
			}
            // If the open fails, the thrown exception stops termination of the remaining children
            // in this map.
            int processHandle = dllOpenProcess.invokeInt(PROCESS_TERMINATE, 0, processId);
			try {
				if (processHandle == 0) {
					throw new IllegalAccessException("Failed to terminate a child process, user " + SystemUtils.USER_NAME + " has no PROCESS_TERMINATE access to destroy " + entry.getValue());
				}
				if (log.isDebugEnabled()) {
					log.debug("Got process handle");
				}
                // Each child is terminated with exit code 1; a failure is only logged, and the
                // loop goes on to the next child.
                boolean successful = dllTerminateProcess.invokeInt(processHandle, PROCESS_TERMINATE) != 0;
				if (!successful) {
					log.warn("Failed to terminate child process " + processId);
				}
				if (log.isDebugEnabled()) {
					log.debug("terminated process");
				}
			} finally {
				if (log.isDebugEnabled()) {
					log.debug("Closing handle");
				}
	            // The child handle is closed in finally, whether termination succeeded, failed or
	            // threw.
	            dllCloseHandle.invokeInt(processHandle);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Activity Child process termination finished");
		}
	}

	/**
	 * When the process cannot be opened, Long.MIN_VALUE is returned, so callers treat it as older
	 * than any parent. If GetProcessTimes fails after the open succeeds, an exception is thrown
	 * instead.
	 */
	private static long getProcessStartTime(int parentProcessId, String path) throws IllegalAccessException {
        int processHandle = dllOpenProcess.invokeInt(PROCESS_QUERY_INFORMATION, 0, parentProcessId);
		if (processHandle == 0) {
			return Long.MIN_VALUE;
		}
		try {
			// Microsoft windows filetime
			long[] creationTime = new long[1];
			long[] exitTime = new long[1];
			long[] kernelTime = new long[1];
			long[] userTime = new long[1];
            boolean successful = dllGetProcessTimes.invokeInt(processHandle, creationTime, exitTime, kernelTime, userTime) != 0;
			if (!successful) {
				// This could be because your user has no rights to access the process by application java.exe
				throw new IllegalAccessException("Failed to query process information for, user " + SystemUtils.USER_NAME + " has no PROCESS_QUERY_INFORMATION access to " + path);
			}
			// Only the creation time is used. getChildProcesses compares only the order of these
			// converted values.
			return DateUtils.toTimeFromMicrosoftWindowFileTime(creationTime[0]);
		} finally {
            dllCloseHandle.invokeInt(processHandle);
		}

	}

}
