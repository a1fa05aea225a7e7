package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the stand-in for the Windows libraries (stubs/win32 at the project root) with gcc into a
 * temporary folder, once per JVM, and points JNA at it through jna.library.path.
 */
public final class Win32StandIn {
	/**
	 * Set only after every build has succeeded, so a failed build is retried on the next call.
	 */
	private static File dir = null;

	private Win32StandIn() {
	}

	public static synchronized File build() throws IOException, InterruptedException {
		if (dir != null) return dir;
		final File res = Files.createTempDirectory("win32-stand-in").toFile();
		// deleteOnExit deletes in reverse order of registration. The files are registered later,
		// so they go first and leave the folder empty for its own deletion.
		res.deleteOnExit();
		gcc(res, "libkernel32.so", "kernel32.c");
		gcc(res, "libsecur32.so", "secur32.c");
		// JNA maps a library name to lib<name>.so on Linux, so hhctrl.ocx becomes
		// libhhctrl.ocx.so.
		gcc(res, "libhhctrl.ocx.so", "hhctrl.c");
		// _createProcess returns handles of the kernel32 stand-in, so it links to it
		gcc(res, "libixvodex_native.so", "ixvodex_native.c", "-L" + res, "-lkernel32", "-Wl,-rpath," + res);
		final String path = System.getProperty("jna.library.path");
		// Prepended, so these libraries are found before any on an existing path.
		System.setProperty("jna.library.path", path == null ? res.getPath() : res.getPath() + File.pathSeparator + path);
		dir = res;
		return res;
	}

	/**
	 * Compiles one source from stubs/win32, relative to the working directory, into dir. Extra
	 * arguments are appended to the gcc command, such as -L, -l and -rpath, so that one library
	 * can find another in dir at run time.
	 */
	private static void gcc(final File dir, final String library, final String source, final String... libraries) throws IOException, InterruptedException {
		final File file = new File(dir, library);
		file.deleteOnExit();
		final List<String> command = new ArrayList<>(Arrays.asList("gcc", "-shared", "-fPIC", "-O2", "-o", file.getPath(), new File("stubs/win32", source).getAbsolutePath()));
		command.addAll(Arrays.asList(libraries));
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read before waitFor, so a full pipe cannot stall gcc.
		final String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) throw new IOException("gcc failed for " + source + ": " + output);
	}
}
