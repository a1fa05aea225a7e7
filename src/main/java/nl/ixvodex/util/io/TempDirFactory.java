/*
 * Creates uniquely named temporary directories under a root directory and deletes them on a daemon
 * thread, which retries any it cannot yet remove. Deletion requests go to a pending queue; the
 * thread takes pending entries before retrying failed ones, sleeps when both queues are empty and
 * is woken by an interrupt. Each thread may also park one directory in a recycle bin, so recycle
 * can move files out of it instead of recreating them. shutdown stops the thread and then deletes
 * every directory still registered as in use.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.util.Deque;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingDeque;

import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.FileUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class TempDirFactory
{
	private static final Logger log = Logger.getLogger(TempDirFactory.class);
	/**
	 * Directories created here and not yet deleted by the thread; shutdown deletes whatever
	 * remains.
	 */
	private static final ConcurrentMap<File, File> IN_USE_DIRS = new ConcurrentHashMap<File, File>();
	private static final Deque<File> PENDING_TEMP_DIRS_FOR_DELETION = new LinkedBlockingDeque<File>();
	private static final Deque<File> TEMP_DIRS_DELETE_FAILED = new LinkedBlockingDeque<File>();
	private static final Set<File> RECYCLE_BIN = new ConcurrentSkipListSet<File>();
	/**
	 * Each thread's single directory in the recycle bin; a new one replaces it, and the old one is
	 * queued for deletion.
	 */
	private static final ThreadLocal<File> RECYCLABLE_TEMP_DIR_PER_THREAD = new ThreadLocal<File>();
	private static File rootTempDir;
	private static volatile boolean shutdown = false;
	/**
	 * Volatile because start may replace the thread after shutdown.
	 */
	private static volatile Thread THREAD = new Thread(TempDirFactory::runnable, "_pending delete temp dirs");

	static
	{
		THREAD.setDaemon(true);
		THREAD.start();

		try
		{
			rootTempDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void runnable()
	{
		while (true)
		{
			// Pending entries are tried before earlier failures, and only first attempts log
			// warnings, so a directory that keeps failing warns once.
			File dir = PENDING_TEMP_DIRS_FOR_DELETION.pollFirst();
			boolean logWarn = dir != null;
			if (dir == null) dir = TEMP_DIRS_DELETE_FAILED.pollFirst();

			if (dir==null)
			{
				try
				{
					//noinspection BusyWait
					Thread.sleep(100000);
					continue;
				}
				catch (InterruptedException e)
				{
					// An interrupt without shutdown only means new work was queued, so the loop
					// polls again.
					if (shutdown) break;
				}
			}
			else if (delete(dir, logWarn))
				IN_USE_DIRS.remove(dir);
			else
			{
				// A failed directory goes to the back of the retry queue, with a one-second pause
				// so the loop does not spin.
				TEMP_DIRS_DELETE_FAILED.addLast(dir);
				try
				{
					//noinspection BusyWait
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					if (shutdown) break;
				}
			}
		}
	}

	private TempDirFactory() {}

	public static void start()
	{
		if (THREAD.isAlive()) return;
		// A thread that ended at shutdown cannot be started again, so a new one takes its place
		shutdown = false;
		THREAD = new Thread(TempDirFactory::runnable, THREAD.getName());
		THREAD.setDaemon(true);
		THREAD.start();
	}

	public static File getRootTempDir()
	{
		return rootTempDir;
	}

	public static void setRootTempDir(File rootTempDir)
	{
		try
		{
			TempDirFactory.rootTempDir = rootTempDir.getCanonicalFile();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static File createTempDir(String prefix, String suffix) throws IOException
	{
		if (!THREAD.isAlive())
			throw new IllegalStateException("Do not call after shutdown");

		// createTempFile reserves a unique name; the file is deleted and a directory made in its
		// place, retried up to 10 times because the name can be taken in between.
		for (int i = 0; i < 10; i++)
		{
			File res = File.createTempFile(prefix, suffix, rootTempDir);
			boolean successful = FileUtils.tryDelete(res);
			if (!successful) throw new IOException("Can not delete " + res);

			successful = res.mkdir();
			if (successful)
			{
				CollectionUtils.putUniqueKey(IN_USE_DIRS, res, res);
				return res;
			}
		}

		throw new IOException("Can not create temp dir");
	}

	public static void addTempDirToRecycleBin(File dir)
	{
		// Replacing this thread's earlier recyclable directory queues the old one for deletion.
		File recyclable = RECYCLABLE_TEMP_DIR_PER_THREAD.get();
		if (recyclable != null)
		{
			RECYCLE_BIN.remove(recyclable);
			deleteTempDirInBackground(recyclable);
		}

		RECYCLE_BIN.add(dir);
		RECYCLABLE_TEMP_DIR_PER_THREAD.set(dir);
	}

	public static boolean recycle(File dstFile, File currentTempDir)
	{
		// Maps dstFile to the same relative path inside the thread's recycled directory, e.g.
		// currentTempDir /t/a and dstFile /t/a/x/f give srcDir/x/f; the +1 skips the separator.
		assert dstFile.getPath().startsWith(currentTempDir.getPath());

		File srcDir = RECYCLABLE_TEMP_DIR_PER_THREAD.get();
		if (srcDir == null) return false;

		// A directory taken out of the bin by emptyRecycleBin may already be deleted, so it is no
		// longer used.
		if (!RECYCLE_BIN.contains(srcDir))
			return false;

		File srcFile = new File(srcDir, dstFile.getPath().substring(currentTempDir.getPath().length() + 1));
		boolean successful = srcFile.renameTo(dstFile);
		if (successful) return true;

		if (srcFile.exists())
			log.warn("File is not closed " + srcFile);
		else
			log.warn("Can not find file in recycle bin " + srcFile);

		return false;
	}

	public static void deleteTempDirInBackground(File dir)
	{
		PENDING_TEMP_DIRS_FOR_DELETION.addLast(dir);
		THREAD.interrupt();
	}

	/**
	 * Tries a plain delete first, then for a directory deletes its children recursively and
	 * removes the directory only once every child is gone; a path that no longer exists counts as
	 * deleted.
	 */
	private static boolean delete(File file, boolean logWarn)
	{
		boolean successful = FileUtils.tryDelete(file);
		if (successful) return true;

		File[] files = file.listFiles();
		if (files == null)
		{
			if (!file.exists()) return true;

			if (logWarn && log.isEnabledFor(Level.WARN))
				log.warn("Temp file is not closed, can not delete file " + file);

			return false;
		}

		boolean res = true;
		for (File e : files)
		{
			successful = delete(e, logWarn);
			if (!successful) res = false;
		}

		if (res)
		{
			successful = FileUtils.tryDelete(file);
			if (!successful && file.exists() && logWarn && log.isEnabledFor(Level.WARN))
				log.warn("Temp file is not closed, can not delete dir " + file);
		}

		return res;
	}

	/**
	 * Queues every binned directory for deletion and wakes the thread once.
	 */
	public static void emptyRecycleBin()
	{
		if (RECYCLE_BIN.isEmpty()) return;

		Iterator<File> iterator = RECYCLE_BIN.iterator();
		while (iterator.hasNext())
		{
			File file = iterator.next();
			PENDING_TEMP_DIRS_FOR_DELETION.addLast(file);
			iterator.remove();
		}

		THREAD.interrupt();
	}

	/**
	 * Only call when you are sure that all temp files are closed
	 */
	public static void shutdown()
	{
		// Directories the thread could not delete stay registered in IN_USE_DIRS and are deleted
		// directly below, after the join.
		emptyRecycleBin();
		shutdown = true;
		THREAD.interrupt();

		try
		{
			THREAD.join();
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}

		if (IN_USE_DIRS.isEmpty()) return;

		System.gc();
		for (File file : IN_USE_DIRS.values())
			delete(file, true);

		IN_USE_DIRS.clear();
	}
}
