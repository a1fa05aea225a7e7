/*
 * Runs a class's main method inside the current JVM and exposes it through the Process API. The
 * exec methods resolve a class loader and main method, then hand it to a pooled or new
 * ReusableThread, while execAndWait runs it on the caller's own thread. startAndWait is the shared
 * body: it sets the context class loader, invokes main, and records exitCode, run time and a
 * translated exception before clearing alive. waitFor, exitValue and destroy read that state.
 * destroy either stops a still-running thread or returns a finished reusable one to the static
 * pool that getReusableThread draws from.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class JavaProcess extends Process
{
    private static final Logger log = Logger.getLogger(JavaProcess.class);
    /**
     * Pool of finished threads shared by all instances; the pooling and taking code synchronizes
     * on this list.
     */
    private static final List<ReusableThread> threads = new ArrayList<ReusableThread>();

    private Exception exception = null;
    /**
     * Volatile because destroy clears it from another thread, and waitFor treats null as finished.
     */
    private volatile ReusableThread thread = null;
    private long runNanos = 0;
    private volatile boolean alive = true;
    /**
     * Stays 1 unless main returns normally, so a failing or still-running main reports 1.
     */
    private volatile int exitCode = 1;

    public static JavaProcess exec(final File binDir, final String mainClassName, final String[] args, final int priority)
            throws IOException, ClassNotFoundException, NoSuchMethodException
    {
        final BinDirClassLoader classLoader = BinDirClassLoader.get(binDir, null, JavaProcess.class.getClassLoader());
        JavaProcess res = exec(classLoader, mainClassName, args, priority);
        if (log.isDebugEnabled())
            log.debug("Used jar files for java activity: " + TextUtils.join(classLoader.getLoadedJarFiles(), ';'));
        return res;
    }

    public static JavaProcess exec(ClassLoader classLoader, String mainClassName, String[] args, int priority)
            throws ClassNotFoundException, NoSuchMethodException {
        return exec(ClassUtils.getMainMethod(ClassUtils.loadClass(classLoader, mainClassName)), args, priority);
    }

    public static JavaProcess exec(final Method mainMethod, final String[] args, final int priority)
    {
        final JavaProcess res = new JavaProcess();
        res.start(mainMethod, args, priority);
        return res;
    }

    public static JavaProcess execAndWait(ClassLoader classLoader, String mainClassName, String[] args)
            throws ClassNotFoundException, NoSuchMethodException, InterruptedException {
        return execAndWait(ClassUtils.getMainMethod(ClassUtils.loadClass(classLoader, mainClassName)), args);
    }

    public static JavaProcess execAndWait(Method mainMethod, String[] args) throws InterruptedException
    {
        final JavaProcess res = new JavaProcess();
        res.startAndWait(mainMethod, args);
        // Only an InterruptedException thrown by main is rethrown; any other failure is left for
        // getException.
        if (res.exception instanceof InterruptedException) throw (InterruptedException)res.exception;
        return res;
    }

    private void start(final Method mainMethod, final String[] args, final int priority)
    {
        thread = getReusableThread();
        thread.setName(mainMethod.getDeclaringClass().getName() + '.' + mainMethod.getName());
        // Runs the same body as execAndWait, so both paths record exitCode, alive and exception
        // the same way.
        final Runnable runnable = () -> startAndWait(mainMethod, args);
        thread.setPriority(priority);
        thread.start(runnable);
    }

    private void startAndWait(final Method mainMethod, final String[] args)
    {

        final Thread thread = Thread.currentThread();
        final ClassLoader oldContextClassLoader = thread.getContextClassLoader();
        // Main runs with its own class's loader as context loader; the outer finally restores the
        // previous one, which matters because a pooled thread runs later processes.
        thread.setContextClassLoader(mainMethod.getDeclaringClass().getClassLoader());
        try
        {
            final long startNanoTime = System.nanoTime();
            try
            {
                // The array is wrapped so the String[] is passed as the single argument instead of
                // being spread as varargs; the null receiver means the method must be static.
                mainMethod.invoke(null, new Object[]{args});
                exitCode = 0;
            }
            finally
            {
                // Placed in the inner finally so alive drops and run time is recorded even when
                // main throws, before the catches below translate the failure.
                alive = false;
                runNanos = System.nanoTime() - startNanoTime;
            }
        }
        catch (final InvocationTargetException e)
        {
            Throwable targetException = e.getTargetException();
            // An interruption inside main is recorded as the exception and leaves exitCode at 1.
            if (targetException instanceof InterruptedException) exception = (InterruptedException)targetException;
            else if (targetException instanceof NoClassDefFoundError)
                exception = new ClassNotFoundException(targetException.getMessage(), targetException);
            else if (targetException instanceof NoSuchMethodError) {
                // The error is passed through SystemUtils with the main class's loader before
                // being wrapped, as in the direct NoSuchMethodError catch below.
                final NoSuchMethodError cause = SystemUtils.decorateNoSuchMethodError(
                        (NoSuchMethodError)targetException, mainMethod.getDeclaringClass().getClassLoader());
                exception = new Exception(cause.getMessage(), cause);
            }
            else if (targetException instanceof Exception) exception = (Exception)targetException;
            else exception = new Exception(targetException.getMessage(), targetException);
        }
        catch (final Exception e)
        {
            exception = e;
        }
        catch (final NoClassDefFoundError e)
        {
            if (e.getCause() instanceof ClassNotFoundException) exception = (Exception)e.getCause();
            else exception = new ClassNotFoundException(e.getMessage(), e);
        }
        catch (final NoSuchMethodError e)
        {
            final NoSuchMethodError cause = SystemUtils.decorateNoSuchMethodError(
                    e, mainMethod.getDeclaringClass().getClassLoader());
            exception = new Exception(cause.getMessage(), cause);
        }
        catch (final ThreadDeath | Interruption e)
        {
            // Rethrown instead of recorded so that a stop from destroy, or an Interruption, still
            // unwinds the thread.
            throw e;
        }
        catch (final Throwable e)
        {
            exception = new Exception(e.getMessage(), e);
        }
        finally
        {
            thread.setContextClassLoader(oldContextClassLoader);
        }
    }

    public Exception getException()
    {
        return exception;
    }

    // Process
    @Override
    public OutputStream getOutputStream() {
        // Returns null because no pipes exist; main writes to the same streams as the rest of the
        // JVM.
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
    public int waitFor() throws InterruptedException
    {
        // Long.MAX_VALUE milliseconds acts as no timeout; the result is whatever exitCode holds
        // when the wait returns.
        waitFor(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        return exitCode;
    }

    @Override
	public boolean waitFor(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        final ReusableThread thread = this.thread;
        if(thread == null) return true;
        thread.waitFor(unit.toMillis(timeout));
        // True once main has finished, or destroy has cleared the thread field.
        return this.thread == null || !alive;
    }

    @Override
    public int exitValue()
    {
        if (alive) throw new IllegalThreadStateException("Process is still running");
        return exitCode;
    }

    @Override
	public void destroy()
    {
        final ReusableThread thread = this.thread;
        if(thread == null) return;
        // Cleared first, so a second destroy returns at the guard above and a thread is pooled at
        // most once per process.
        this.thread = null;
        thread.setSystem(true);
        if(alive)
        {
            // A thread that is still running is stopped and never put back in the pool.
            ThreadUtils.stop(new Thread[]{thread});
        }
        else if(thread.isReusable())
        {
            synchronized (threads)
            {
                thread.setName("JavaProcess pool");
                threads.add(thread);
            }
        }
    }

    @Override
    public boolean isAlive()
    {
        return alive;
    }

    public long getRunNanos()
    {
        return runNanos;
    }

    private static ReusableThread getReusableThread()
    {
        synchronized (threads)
        {
            if (!threads.isEmpty())
            {
                // Taken from the end, so the most recently pooled thread is reused first;
                // setSystem(false) undoes the setSystem(true) that destroy applied.
                final ReusableThread res = threads.remove(threads.size() - 1);
                res.setSystem(false);
                assert res.isReusable();
                return res;
            }
        }
        return new ReusableThread("JavaProcess");
    }

    static int getThreadReusableThreadCountForUnitTest()
    {
        return threads.size();
    }
}
