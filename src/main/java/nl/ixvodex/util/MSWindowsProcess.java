/*
 * Starts a Windows executable through the kernel32 CreateProcessA function, called via
 * NativeFunction, and keeps the returned process handle to poll its exit code. The constructors
 * build the STARTUPINFO and PROCESS_INFORMATION structures as int arrays, always request a new
 * console and pass the requested window state. A failed launch raises IOException. isActive and
 * waitFor poll GetExitCodeProcess, and finalize releases the handle with CloseHandle when the
 * object is collected.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;

/**
 * Wrapper for a MS Windows executable
 */
public final class MSWindowsProcess {
    /**
     * Window states written into the show-window slot of the startup info; DEFAULT is used by the
     * constructors that take no window state.
     */
    public static final int HIDDEN = 0;
    public static final int NORMAL = 1;
    public static final int MINIMIZED = 2;
    public static final int MAXIMIZED = 3;
    public static final int NOT_ACTIVE = 4;
    public static final int MINIMIZED_NOT_ACTIVE = 7;
    public static final int DEFAULT = 10;

    /**
     * Startup info flag.
     * UseFillAttribute = 16
     * UseCountChars = 8
     * UsePosition = 4
     * UseSize = 2
     * UseShowWindow = 1
     */
    private static final int START_F_USE_SHOW_WINDOW = 1;
    /**
     * Process creation flags; of these, only CREATE_NEW_CONSOLE is passed by the constructor.
     */
    private static final int DEBUG_PROCESS = 1;
    private static final int DEBUG_ONLY_THIS_PROCESS = 2;
    private static final int CREATE_SUSPENDED = 4;
    private static final int DETACHED_PROCESS = 8;
    private static final int CREATE_NEW_CONSOLE = 16;
    private static final int NORMAL_PRIORITY_CLASS = 32;
    private static final int IDLE_PRIORITY_CLASS = 64;
    private static final int HIGH_PRIORITY_CLASS = 128;
    private static final int REAL_TIME_PRIORITY_CLASS = 256;
    private static final int CREATE_NEW_PROCESS_GROUP = 512;
    private static final int CREATE_UNICODE_ENVIRONMENT = 1024;
    private static final int CREATE_SEPARATE_WOW_VDM = 2048;
    private static final int CREATE_SHARED_WOW_VDM = 4096;
    private static final int CREATE_FORCE_DOS = 8192;
    private static final int CREATE_DEFAULT_ERROR_MODE = 0x04000000;
    private static final int CREATE_NO_WINDOW = 0x08000000;
    private static final int STILL_ACTIVE = 0x103;

    private static final NativeFunction dll_createProcess = new NativeFunction("kernel32", "CreateProcessA");

    private static int createProcess(String lpApplicationName, String lpCommandLine, int[] lpProcessAttributes, int[] lpThreadAttributes, boolean bInheritHandles, int dwCreationFlags, int[] lpEnvironment, String lpCurrentDirectory, int[] lpStartupInfo, int[] lpProcessInformation) {
        // The boolean reaches the native call as the int 1 or 0.
        Object bh32 = bInheritHandles ? 1 : 0;
        return dll_createProcess.invokeInt(lpApplicationName, lpCommandLine, lpProcessAttributes, lpThreadAttributes, bh32, dwCreationFlags, lpEnvironment, lpCurrentDirectory, lpStartupInfo, lpProcessInformation);
    }

    private static final NativeFunction dll_getExitCodeProcess = new NativeFunction("kernel32", "GetExitCodeProcess");

    private static int getExitCodeProcess(int hProcess, int[] lpExitCode) {
        return dll_getExitCodeProcess.invokeInt(hProcess, lpExitCode);
    }

    private static final NativeFunction dll_closeHandle = new NativeFunction("kernel32", "CloseHandle");

    private static int closeHandle(int hObject) {
        return dll_closeHandle.invokeInt(hObject);
    }

    private final int handle;

    public MSWindowsProcess(String aPath, String aCommandLine, String aCurrentDirectory, int aWindowState) throws IOException {
        // A null current directory is passed through as null instead of being wrapped in a File.
        this(new File(aPath), aCommandLine, aCurrentDirectory == null ? null : new File(aCurrentDirectory), aWindowState);
    }

    public MSWindowsProcess(String aPath, String aCommandLine, String aCurrentDirectory) throws IOException {
        this(aPath, aCommandLine, aCurrentDirectory, DEFAULT);
    }

    public MSWindowsProcess(File aFile, String aCommandLine, File aCurrentDirectory) throws IOException {
        this(aFile, aCommandLine, aCurrentDirectory, DEFAULT);
    }

    public MSWindowsProcess(File aFile, String aCommandLine, File aCurrentDirectory, int aWindowState)
            throws IOException {
        // The array has thirteen 4-byte slots. Element 0 holds the structure size in bytes (13 * 4
        // = 52), element 11 holds the flag that makes Windows honour the show-window field, and
        // element 12 holds that window state.
        int[] startupInfo = new int[13];
        startupInfo[0] = startupInfo.length * 4;
        startupInfo[11] = START_F_USE_SHOW_WINDOW;
        startupInfo[12] = aWindowState;
        // Filled in by the native call; only element 0 is read, as the process handle.
        int[] processInformation = new int[4];
        int ret = createProcess(aFile.getPath(), aCommandLine, null, null, false, CREATE_NEW_CONSOLE, null, aCurrentDirectory == null ? null : aCurrentDirectory.toString(), startupInfo, processInformation);
        // The handle is stored before the result is checked; any return value other than 1 is
        // treated as failure.
        handle = processInformation[0];
        if (ret != 1) throw new IOException();
    }

    public int getExitCode() {
        int[] res = new int[1];
        // The native call's return value is ignored; only the filled-in exit code is returned.
        getExitCodeProcess(handle, res);
        return res[0];
    }

    public synchronized boolean isActive() {
        return getExitCode() == STILL_ACTIVE;
    }

    /**
     * Polls every 500 ms, and wait releases this object's monitor between polls. Any exception,
     * including an interrupt, is swallowed, so the loop keeps going until the process is no longer
     * active.
     */
    public synchronized int waitFor() {
        while (isActive()) {
            try {
                wait(500);
            } catch (Exception e) {// no action
            }
        }
        return getExitCode();
    }

    @Override
    protected void finalize() throws Throwable {
        closeHandle(handle);
    }
}
