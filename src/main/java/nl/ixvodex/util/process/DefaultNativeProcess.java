/*
 * Starts an external executable with stderr merged into stdout, and drains that single output
 * stream itself instead of handing streams to callers. Every status query (isAlive, waitFor,
 * exitValue) goes through isAlive, which first reads any pending output and only checks the exit
 * code when nothing was read. Output bytes build up in a growable buffer. They are logged line by
 * line at debug level when logOutput is set, and discarded otherwise. Once the process has exited,
 * the wrapped process is dropped, and a final read empties the stream up to end of stream.
 */
package nl.ixvodex.util.process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.SystemUtils;

import org.apache.log4j.Logger;

public class DefaultNativeProcess extends Process {
	private static final Logger log = Logger.getLogger(DefaultNativeProcess.class);

	/**
	 * Null once exit has been seen or destroy ran; readOutput and flushLines use that to tell
	 * "still running" from "final drain".
	 */
	private Process process;
	private final InputStream inputStream;
	private byte[] buffer = new byte[1000];
	private final boolean logOutput;
	/**
	 * Bytes from 0 to available are buffered output, and startLinePos marks the start of the first
	 * line not yet logged.
	 */
	private int startLinePos = 0;
	private int available = 0;
	private int exitValue = 0;

	public DefaultNativeProcess(final File exe, final String[] args, final String[] envp, final File workDir, final boolean logOutput) throws IOException {
		this.logOutput = logOutput;

		final ProcessBuilder processBuilder = new ProcessBuilder();
		final List<String> command = processBuilder.command();

		command.add(exe.getPath());

		// on windows, quote args with * in them
		if (args != null) for (String arg : args) {
			// Only on Windows, and only for arguments that contain '*'; all other arguments are
			// passed unchanged.
			if (arg.indexOf('*') != -1 && SystemUtils.IS_MS_WINDOWS)
				command.add('"' + arg + '"');
			else
				command.add(arg);
		}

		processBuilder.directory(workDir);

		// merge error output into standard output
		processBuilder.redirectErrorStream(true);

		// add env vars
		if (envp != null) {
			final Map<String, String> environment = processBuilder.environment();
			for (String s : envp) {
				// Splits at the first '=' only, so "A=B=C" sets A to "B=C", and an entry without
				// '=' is rejected.
				final int pos = s.indexOf('=');
				if (pos == -1 || pos == s.length())
					throw new IllegalArgumentException("Illegal envp " + s);
				environment.put(s.substring(0, pos), s.substring(pos + 1));
			}
		}

		try {
			// On failure, a missing file is reported first, then a missing execute right, and any
			// other cause is rethrown as is.
			process = processBuilder.start();
		} catch (final IOException e) {
			// give a clearer message when the exe does not exist
			if (!exe.exists()) throw new FileNotFoundException(exe + " does not exist");

			// or when it cannot be executed
			if (!exe.canExecute()) throw new IOException("no execute rights or execute flag missing for "+exe);
			throw e;
		}
		inputStream = process.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() {
		// Output is consumed internally, so callers get null from all three stream getters.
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
		// An effectively unbounded wait; it returns the exit value recorded by isAlive.
		waitFor(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		return exitValue;
	}

	@Override
	public boolean waitFor(final long timeout, final TimeUnit unit) throws InterruptedException {
		final long millis = unit.toMillis(timeout);
		final long time = System.currentTimeMillis();
		try {
			long sleepTime = 10;
			// Polls isAlive, which also drains output, so the child never blocks on a full pipe.
			// The sleep starts at 10 ms and grows to 1000 ms after 10 s with no pending output.
			while (isAlive()) {
				Thread.sleep(sleepTime);
				final long duration = System.currentTimeMillis() - time;
				if (duration >= millis)
					return false;
				if (inputStream.available() > 0L)
					sleepTime = 10;
				else if (duration > 10000)
					sleepTime = 1000;
			}
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	@Override
	public boolean isAlive() {
		final Process process = this.process;
		if (process == null) return false;

		// Output found counts as alive, so the exit code is only read on a poll that found no new
		// data.
		final boolean outputFound = readOutput();
		if (outputFound) return true;


		try {
			exitValue = process.exitValue();
			this.process = null;
			readOutput();
			return false;
		} catch (final IllegalThreadStateException notExited) {
			return true;
		}
	}

	private boolean readOutput() {
		try {
			boolean res = false;
			while (true) {
				//read available
				int available = inputStream.available();
				// When nothing is available and the process has exited, it still tries a read of
				// 100 bytes, so the loop ends only when read returns no data.
				if (available == 0) {
					//done while the process runs; after it ended keep reading until end of stream
					if (process != null) return res;
					available = 100;
				} else
					res = true;
					//grow buffer if needed
					if (this.available + available > buffer.length)
						buffer = ByteArrayUtils.resize(buffer, this.available + available);

					//read bytes
					final int n = inputStream.read(buffer, this.available, available);
					if (n <= 0) return res;

					//flush complete lines
					this.available += n;
					flushLines();
			}
		} catch (final IOException e) {
			return false;
		}
	}

	private void flushLines() {
		if (logOutput && log.isDebugEnabled()) {
			while (true) {
				//find \n
				int eol = ByteArrayUtils.indexOf(buffer, startLinePos, available - startLinePos, (byte) 10);
				if (eol == -1) {
					//on last read assume last line ends at end of data
					if (process != null)
						break;
					eol = available + 1;
				}

				//find last character before \n or end of data taking care of \r\n and only \n line separators
				final int lineLength = eol - startLinePos - (buffer[eol - 1] == 13 ? 1 : 0);

				//log line
				log.debug(new String(buffer, startLinePos, lineLength));

				//done on last read
				if (eol == available + 1) break;

				//skip past last \n
				startLinePos = eol + 1;
			}
			//prevent accumulation of buffer content
			if (startLinePos < available)
				ByteArrayUtils.arraycopy(buffer, startLinePos, buffer, 0, available - startLinePos);
			// Shifts the unfinished line to the front so the buffer only grows to the longest
			// pending line.
			available -= startLinePos;
			startLinePos = 0;
		} else
			startLinePos = available = 0;
	}

	@Override
	public int exitValue() {
		if (isAlive()) throw new IllegalThreadStateException("Process is still running");
		return exitValue;
	}

	@Override
	public void destroy() {
		final Process process = this.process;
		if (process == null) return;

		if (SystemUtils.IS_MS_WINDOWS) try {
			final Field field = process.getClass().getDeclaredField("handle");
			field.setAccessible(true);
			field.getLong(process);
		} catch (final Exception ignored) {
			// ignored
		}
		else if (LinuxProcessUtils.isLinuxWithProcFileSystem()) try {
			// Children are killed before the process itself, while its pid can still be matched as
			// their ancestor.
			LinuxProcessUtils.killLinuxChildProcesses(LinuxProcessUtils.getProcessId(process));
		} catch (Exception ignored) {

		}

		process.destroy();
		this.process = null;
		// Exit value 1 marks a destroyed process.
		exitValue = 1;
	}
}
