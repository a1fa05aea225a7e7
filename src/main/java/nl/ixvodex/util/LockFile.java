/*
 * Keeps a single application instance per lock file, using one of two methods chosen by the
 * ensureSingleAppInstanceMethod system property. With "fileLock", the file is deleted and
 * recreated, then held open by an input stream; failing to delete or create it is reported as a
 * LockException. Otherwise a timestamp method is used: the file is created and a background thread
 * refreshes its last-modified time every 5 seconds. A second instance that finds the file watches
 * the timestamp for about 15 seconds; if it changes, the lock is held, and if not, the file is
 * treated as stale and taken over. dispose releases whichever mechanism was used and deletes the
 * file.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File based lock to prevent multiple application instances using the same lock file.
 */
public final class LockFile implements Disposable {

    /**
     * Separates "lock held by another instance" from other I/O failures, which stay plain
     * IOExceptions.
     */
    public static class LockException extends IOException {
        public LockException(final String message) { super(message);}
    }

    private final File lockFile;
    private       InputStream lockInputStream = null;
    /**
     * Created for every instance but started only in timestamp mode; its name is replaced in the
     * constructor.
     */
    private final Thread changeLastModifiedLockFileThread =
            new Thread(new ThreadGroup("_changeLastModifiedLockFile"), this::changeLastModifiedLockFileRunnable, "_changeLastModifiedLockFile");
    /**
     * If setLastModified fails, the file is recreated and made writable for all users; errors are
     * ignored and retried on the next pass. An interrupt during the sleep ends the loop.
     */
    private void changeLastModifiedLockFileRunnable() {
        while (true) {
            final boolean successful = lockFile.setLastModified(System.currentTimeMillis());
            if (!successful) { // Probably the file has been deleted
                try {
                    lockFile.createNewFile();
                    lockFile.setWritable(true, false);
                } catch (IOException e) {
                }
            }
            try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
        }
    }

    public LockFile(final File lockFile) throws IOException {
        this.lockFile = lockFile;
        changeLastModifiedLockFileThread.setName("_Lock " + lockFile);

        // The comparison ignores case, and any value other than "fileLock" selects the timestamp
        // method.
        final boolean useFileLock = System.getProperty("ensureSingleAppInstanceMethod", "timeStamp").equalsIgnoreCase("fileLock");
        if (useFileLock) {
            try { FileUtils.deleteIfExists(lockFile); }
            catch (IOException e) { throw new LockException("Lock file is in use " + this.lockFile); }

            final boolean successful;
            try {
                successful = lockFile.createNewFile();
                lockFile.setWritable(true, false);
            }
            catch (IOException e) { throw new LockException("Lock file is in use " + this.lockFile); }
            // createNewFile returns false when the file already exists.
            if (!successful) throw new LockException("Lock file is in use " + this.lockFile);

            // The stream stays open until dispose.
            lockInputStream = FileUtils.newInputStream(this.lockFile);
        }
        else {
            boolean successful;
            try {
                successful = lockFile.createNewFile();
            } catch (IOException e) {
                successful = false;
            }
            if (successful)
                changeLastModifiedLockFileThread.start();
            else if (isLockFileChangingDuringTheNextFifteenSeconds())
                // The lock must be valid, throw exception
                throw new LockException("Lock file is in use " + this.lockFile);
            else { // The lock is probably invalid, try to overwrite it
                lockFile.delete();
                if (lockFile.exists()) throw new IOException("Can not delete " + lockFile + "\nPlease try to delete this file manually");
                try {
                    successful = lockFile.createNewFile();
                    // Another instance created the file between delete and create; the lock is
                    // reported as in use.
                    if (!successful)
                        throw new LockException("Lock file is in use " + this.lockFile);
                } catch (LockException e) {
                    // LockException is an IOException, so it must be rethrown here or the next
                    // catch would turn it into "Can not create".
                    throw e;
                } catch (IOException e) {
                    successful = false;
                }
                if (!successful)
                    throw new IOException("Can not create " + lockFile + "\nPlease try to create this file manually (empty writable file)\n");
                changeLastModifiedLockFileThread.start();
            }
        }
    }

    public String toString() { return lockFile.getPath(); }

    /**
     * Only one of the two mechanisms is ever active: the stream in fileLock mode, the thread in
     * timestamp mode. The file is deleted in both cases, and the delete result is not checked.
     */
    public void dispose() {
        if (lockInputStream != null)
            try { lockInputStream.close(); } catch (IOException e) { /*ignore*/ }
        else
            ThreadUtils.stop(new Thread[] {changeLastModifiedLockFileThread});
        lockFile.delete();
    }

    /**
     * Reads the timestamp up to 15 times, one second apart. An interrupt counts as "changing", so
     * the caller reports the lock as in use.
     */
    private boolean isLockFileChangingDuringTheNextFifteenSeconds() {
        long lastModified = lockFile.lastModified();
        // File.lastModified returns 0 when the file does not exist.
        if (lastModified == 0) // Just deleted
            return false;
        try {
            for (int i = 0; i < 15; i++)
                if (lockFile.lastModified() != lastModified) return true;
                else Thread.sleep(1000);
            return false;
        } catch (InterruptedException e) { return true; }
    }

}
