/*
 * Gathers process and platform facts once in the static initializer and offers static helpers for
 * native libraries, jar lookup, locale and look-and-feel setup, environment variables, child
 * processes and memory tracking. A listener on each garbage-collector bean that broadcasts
 * notifications records heap use minus the caches' share after a collection, keeps the largest
 * such value, and clears all caches when the heap is nearly full. getUsedMemoryAfterLastGC,
 * getMaxMemoryAfterGC and resetMaxMemoryUsage read and reset those two counters. Native calls go
 * through NativeFunction objects created on first use, and library lookup shares a cached
 * search-path array that setLibraryPath discards.
 */
package nl.ixvodex.util;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.spi.DecimalFormatSymbolsProvider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.spi.LocaleServiceProvider;

import javax.management.NotificationBroadcaster;
import javax.management.NotificationListener;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import nl.ixvodex.util.process.DefaultNativeProcess;
import nl.ixvodex.util.process.LinuxProcessUtils;
import nl.ixvodex.util.process.ShowWindow;
import nl.ixvodex.util.process.Win32Process;

import org.apache.log4j.Logger;

import sun.util.locale.provider.JRELocaleProviderAdapter;
import sun.util.locale.provider.LocaleProviderAdapter;

/**
 * Not instantiable because the constructor is private; every member is static.
 */
public final class SystemUtils {
    private static final Logger log = Logger.getLogger(SystemUtils.class);

    public static final boolean IS_64_BIT;
    public static final String OS_NAME;
    public static final boolean IS_MS_WINDOWS;
    public static final boolean IS_LINUX;
    public static final String JAVA_VERSION;
    public static final String USER_NAME;
    public static final String HOST_NAME;
    public static final long HEAP_SIZE;
    public static final boolean ORACLE_JVM;

    private static final AtomicLong USED_MEMORY_AFTER_LAST_GC = new AtomicLong();
    private static final AtomicLong MAX_MEMORY_AFTER_GC = new AtomicLong();

    static {
        // True when the VM name contains "64-Bit"; getUserDisplayName uses it to limit the native
        // call to 32-bit Windows VMs.
        IS_64_BIT = System.getProperty("java.vm.name").contains("64-Bit");
        OS_NAME = System.getProperty("os.name");
        IS_MS_WINDOWS = OS_NAME.startsWith("Windows");
        IS_LINUX = OS_NAME.startsWith("Linux");
        JAVA_VERSION = System.getProperty("java.version");
        USER_NAME = System.getProperty("user.name");
        final String vendor = System.getProperty("java.vendor");
        // Matches either of the two vendor strings exactly; any other vendor string gives false.
        ORACLE_JVM = TextUtils.equals(vendor, "Sun Microsystems Inc.") || TextUtils.equals(vendor, "Oracle Corporation");
        String hostName;
        try {
            // getLocalHost throws when the local host cannot be resolved; HOST_NAME then falls
            // back to "unknown" so class initialization still succeeds.
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            hostName = "unknown";
        }
        HOST_NAME = hostName;

        // Maximum heap from the memory bean, used by the listener to judge how full the heap is.
        HEAP_SIZE = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();

        // Track heap usage after each GC and clear the caches when the heap is nearly full
        final NotificationListener listener = (notification, handback) -> {
            final long used = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
            final long cacheMemory = CacheUtils.getMemoryUsage();
            // Cache memory is subtracted so the recorded value covers everything but the caches:
            // 600 MB used with 150 MB in caches records 450 MB.
            final long memory = used - cacheMemory;
            USED_MEMORY_AFTER_LAST_GC.set(memory);

            // Keeps the peak; after resetMaxMemoryUsage stores a negative value, any later
            // collection recording zero or more replaces it.
            if (memory > MAX_MEMORY_AFTER_GC.get()) MAX_MEMORY_AFTER_GC.set(memory);
            // Caches are cleared only when they hold over 20 MB and free heap is under a fifth of
            // the maximum: with HEAP_SIZE 1000 MB and 850 MB used, 150 MB free is below 200 MB, so
            // clearAll runs.
            if (cacheMemory > 20 * 1024 * 1024) {
                if (HEAP_SIZE - used < HEAP_SIZE / 5) {
                    CacheUtils.clearAll();
                }
            }
        };
        final List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (int i = 0, n = garbageCollectorMXBeans.size(); i < n; i++) {
            GarbageCollectorMXBean bean = garbageCollectorMXBeans.get(i);
            // Only broadcasting beans can take the listener; with no filter it receives every
            // notification and rereads heap usage itself rather than reading the notification.
            if (bean instanceof NotificationBroadcaster) {
                NotificationBroadcaster broadcaster = (NotificationBroadcaster) bean;
                broadcaster.addNotificationListener(listener, null, null);
            }
        }
    }

    private SystemUtils() {
    }

    /**
     * Starts one daemon thread that sleeps for Long.MAX_VALUE milliseconds; getAndSet makes every
     * later call, from any thread, only log and return. As a daemon the thread does not keep the
     * VM alive, and an interrupt simply ends it.
     */
    public static void forceTimeHighResolution() {
        if (FORCE_TIME_HIGH_RESOLUTION_STARTED.getAndSet(true)) {
            if (log.isDebugEnabled()) {
                log.debug("ForceTimeHighResolution already started");
            }
            return;
        }
        final Thread thread = new Thread("_ForceTimeHighResolution") {
            @Override
            public void run() {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Resolves once and caches the result in userDisplayName: the user.display.name property wins,
     * then on 32-bit Windows the display name from GetUserNameExA, and otherwise, or on any
     * exception or empty result, USER_NAME.
     */
    public static String getUserDisplayName() {
        String res = userDisplayName;
        if (res != null) return res;

        final String property = System.getProperty("user.display.name");
        if (property != null) {
            res = property;
        } else if (!IS_64_BIT && IS_MS_WINDOWS) {
            try {
                if (apiGetUserNameEx == null) apiGetUserNameEx = new NativeFunction("secur32", "GetUserNameExA");
                // The buffer holds one byte beyond the MAX_LEN capacity passed to the function.
                byte[] buffer = new byte[MAX_LEN + 1];
                int[] length = new int[]{MAX_LEN};
                // A zero result means the call failed, so the account name is used instead.
                int err = apiGetUserNameEx.invokeInt(3/*NameDisplay*/, buffer, length);
                if (err == 0) {
                    res = USER_NAME;
                } else {
                    // Decoded with the platform default charset; trim also strips the trailing
                    // zero bytes, since it removes every character up to U+0020.
                    res = new String(buffer).trim();
                }
                if (res.isEmpty()) res = USER_NAME;
            } catch (Exception e) {
                res = USER_NAME;
            }
        } else {
            res = USER_NAME;
        }

        userDisplayName = res;
        return res;
    }

    /**
     * Resolves the absolute path with findLibrary before loading, so an unknown name ends in
     * UnsatisfiedLinkError or a RuntimeException from the reflective lookup.
     */
    public static void loadLibrary(ClassLoader classLoader, String name) {
        System.load(findLibrary(classLoader, name));
    }

    /**
     * Asks the class for its own .class resource by simple name; a class in the default package
     * (no dot in the name) gives null, as does one not loaded from a jar:file: URL.
     */
    public static File getJarFile(Class<?> cls) {
        final String name = cls.getName();
        if (name == null) return null;
        final int dotPos = name.lastIndexOf('.');
        if (dotPos == -1) return null;
        final String simpleName = name.substring(dotPos + 1);
        final URL resource = cls.getResource(simpleName + ".class");
        if (resource == null) return null;
        return getJarFile(resource);
    }

    /**
     * Only jar:file: URLs give a result. For jar:file:/opt/app/x.jar!/a/B.class, the text from
     * after the scheme through the "jar" of the case-insensitive "jar!/" marker is /opt/app/x.jar,
     * which is URL-decoded so %20 becomes a space.
     */
    public static File getJarFile(URL resource) {
        final String file = resource.toString();
        if (!file.startsWith("jar:file:")) return null;
        final int endPos = file.toLowerCase().indexOf("jar!/");
        final String path = file.substring("jar:file:".length(), endPos + "jar".length());
        try {
            return new File(URLDecoder.decode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For a URLClassLoader, findResources lists every copy of the class file on that loader's
     * URLs, so a class present in two jars yields two files. Other loaders fall back to the single
     * jar from getJarFile, or an empty array; an I/O failure while listing also gives an empty
     * array.
     */
    public static File[] getJarFiles(Class<?> cls) {
        final ClassLoader classLoader = cls.getClassLoader();
        if (!(classLoader instanceof URLClassLoader)) {
            final File jarFile = getJarFile(cls);
            if (jarFile == null) return new File[0];
            return new File[]{jarFile};
        }
        final URLClassLoader urClassLoader = (URLClassLoader) classLoader;
        final String path = cls.getCanonicalName().replace('.', '/') + ".class";
        try {
            final List<File> jars = new ArrayList<File>();
            final Enumeration<URL> resources = urClassLoader.findResources(path);
            while (resources.hasMoreElements()) {
                final URL url = resources.nextElement();
                jars.add(getJarFile(url));
            }
            return jars.toArray(new File[jars.size()]);
        } catch (IOException e) {
            return new File[0];
        }
    }

    /**
     * Parses the owning class from the message: in "com.a.Foo.bar(I)V" the last dot before "("
     * ends the class name "com.a.Foo", which is loaded through the given loader. A message without
     * "(" or such a dot, or a class the loader cannot find, gives null.
     */
    public static Class getClass(final NoSuchMethodError e, ClassLoader classLoader) {
        final String message = e.getMessage();
        int bracketPos = message.indexOf('(');
        if (bracketPos == -1) return null;
        int lastDotPos = message.lastIndexOf('.', bracketPos);
        if (lastDotPos == -1) return null;
        final String className = message.substring(0, lastDotPos);
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e1) {
            return null;
        }
    }

    /**
     * Several copies of the class produce a message listing all their jars separated by ';', and a
     * single jar produces one naming that jar ahead of the original message. If the class or its
     * jar cannot be found the original error is returned unchanged; otherwise it becomes the cause
     * of the new one.
     */
    public static NoSuchMethodError decorateNoSuchMethodError(final NoSuchMethodError e, ClassLoader classLoader) {
        final Class clz = getClass(e, classLoader);
        if (clz == null) return e;
        final File[] jarFiles = getJarFiles(clz);
        NoSuchMethodError res;
        if (jarFiles.length > 1) {
            res = new NoSuchMethodError("Different versions of class " + clz.getCanonicalName() + " found in multiple jars " + TextUtils.join(jarFiles, ';'));
        } else {
            final File jarFile = getJarFile(clz);
            if (jarFile == null) return e;
            res = new NoSuchMethodError("Incompatible version of jar " + jarFile + ' ' + e.getMessage());
        }
        res.initCause(e);
        return res;
    }

    /**
     * Opens the jar only to read its manifest and closes it in the finally block even on the early
     * return; any failure, such as a missing file, and a jar without a manifest both give null.
     */
    public static XManifest getManifest(File jarFile) {
        try {
            final JarFile jar = new JarFile(jarFile);
            try {
                final Manifest res = jar.getManifest();
                if (res == null) return null;
                return new XManifest(res);
            } finally {
                jar.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the class was not loaded from a jar:file: URL or the manifest cannot be read.
     */
    public static XManifest getManifest(Class<?> cls) {
        final File jarFile = getJarFile(cls);
        if (jarFile == null) return null;
        return getManifest(jarFile);
    }

    /**
     * Acts only on Windows and only when the default locale has no variant: the default becomes
     * the same language and country with variant "windows", whose decimal symbols come from
     * WindowsDecimalFormatSymbolsProvider.
     */
    public static void correctDefaultLocaleDecimalNumberSymbols() {
        if (!IS_MS_WINDOWS) return;
        Locale locale = Locale.getDefault();
        if (!locale.getVariant().isEmpty()) return;

        final Locale windowsLocale = new Locale(locale.getLanguage(), locale.getCountry(), "windows");
        final DecimalFormatSymbolsProvider windowsDecimalFormatSymbolsProvider = new WindowsDecimalFormatSymbolsProvider();

        try { // Trigger LocaleProviderAdapter to fill the adapterCache
            LocaleProviderAdapter.getAdapter(DecimalFormatSymbolsProvider.class, windowsLocale);

            // The getAdapter call above must come first, since it creates the map for
            // DecimalFormatSymbolsProvider inside adapterCache that the put below uses. The
            // adapter registered for windowsLocale overrides only the decimal-symbols provider.
            final Field field = LocaleProviderAdapter.class.getDeclaredField("adapterCache");
            field.setAccessible(true);
            final ConcurrentMap<Class<? extends LocaleServiceProvider>, ConcurrentMap<Locale, LocaleProviderAdapter>> cache = (ConcurrentMap) field.get(null);
            final ConcurrentMap<Locale, LocaleProviderAdapter> adapters = cache.get(DecimalFormatSymbolsProvider.class);
            adapters.put(windowsLocale, new JRELocaleProviderAdapter() {
                @Override
                public DecimalFormatSymbolsProvider getDecimalFormatSymbolsProvider() {
                    return windowsDecimalFormatSymbolsProvider;
                }
            });
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        // Reached even when the reflective step fails on a missing field or denied access, so the
        // default locale switches to the windows variant either way.
        Locale.setDefault(windowsLocale);
        TextUtils.resetDecimalSeparator();
    }

    /**
     * On Linux only Swing drop support is suppressed through a system property and the look and
     * feel stays as it is; other systems except Windows try Nimbus. Windows reuses the TextPane
     * font for TextArea and picks a look and feel by session. Any look-and-feel failure is
     * ignored, leaving the current one.
     */
    public static void initLookAndFeelManager() {
        if (IS_LINUX) {
            System.setProperty("suppressSwingDropSupport", "true");
        } else if (!IS_MS_WINDOWS) {
            try {
                UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
            } catch (Exception ignore) {
            }
        } else {
            // Use the TextPane font for TextArea as well
            final FontUIResource textAreaFont = (FontUIResource) UIManager.get("TextPane.font");
            UIManager.put("TextArea.font", textAreaFont);
            final String sessionName = System.getenv("sessionName");
            // A missing sessionName variable also counts as a local session.
            if (sessionName == null || sessionName.equals("Console")) {
                // Local user session
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception ignore) {
                }
            } else {
                // Remote desktop session
                try {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel");
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns the current thread directly on the event dispatch thread, because invokeAndWait
     * cannot be called from there. Elsewhere it blocks until a runnable on the event queue stores
     * its thread in the one-element array, which gives the lambda a place to write.
     */
    public static Thread getEventDispatchThread() {
        if (ThreadUtils.isEventDispatchThread()) return Thread.currentThread();
        final Thread[] res = new Thread[1];
        final Runnable runnable = () -> res[0] = Thread.currentThread();
        try {
            EventQueue.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            throw new Interruption();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return res[0];
    }

    private static NativeFunction user32SetEnvironmentVariable = null;
    private static NativeFunction setEnvironmentVariable = null;

    /**
     * Changes the native process environment and returns the raw native result, whose meaning
     * differs: SetEnvironmentVariableA returns nonzero on success, setenv returns 0 on success,
     * and its third argument 1 overwrites an existing value. Systems other than Windows and Linux
     * get UnsupportedOperationException.
     */
    public static int setEnvironmentVariable(String name, String value) {
        if (IS_MS_WINDOWS) {
            if (user32SetEnvironmentVariable == null) {
                user32SetEnvironmentVariable = new NativeFunction("kernel32", "SetEnvironmentVariableA");
            }
            return user32SetEnvironmentVariable.invokeInt(name, value);
        }
        if (IS_LINUX) {
            if (setEnvironmentVariable == null) {
                setEnvironmentVariable = new NativeFunction("libc.so.6", "setenv");
            }
            return setEnvironmentVariable.invokeInt(name, value, 1);
        }
        throw new UnsupportedOperationException("Not implemented for this operating system");
    }

    /**
     * Joins the directories with the platform path separator into java.library.path and drops the
     * cached array so findLibrary rereads it. Nulling ClassLoader's private sys_paths field makes
     * the JDK rebuild its own list from the property; if the field is missing or inaccessible,
     * only the property and the local cache change.
     */
    public static void setLibraryPath(File... files) {
        System.setProperty("java.library.path", TextUtils.join(files, File.pathSeparatorChar));
        libraryPaths = null;
        try {
            final Field userPathsField = ClassLoader.class.getDeclaredField("sys_paths");
            userPathsField.setAccessible(true);
            userPathsField.set(null, null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Loads the dependencies from last to first, then returns the main library's path without
     * loading it. Names ending in .dll are skipped except on Windows, and names ending in .so
     * except on Linux; names with neither suffix are loaded everywhere.
     */
    public static String findLibraryWithDependencies(ClassLoader classLoader, String name, String... dependentLibNames) {
        for (int i = dependentLibNames.length - 1; i >= 0; i--) {
            final String dependentLibName = dependentLibNames[i];
            if (TextUtils.endsWithIgnoreCase(dependentLibName, ".dll") && !IS_MS_WINDOWS) {
                continue;
            }
            if (TextUtils.endsWithIgnoreCase(dependentLibName, ".so") && !IS_LINUX) {
                continue;
            }
            loadLibrary(classLoader, dependentLibName);
        }
        return findLibrary(classLoader, name);
    }

    private static Method findLibraryMethod = null;

    /**
     * Asks the class loader's own findLibrary first, through a cached reflective Method that is
     * fetched again when its declaring class differs from the loader's class, then scans
     * java.library.path. Reflection failures become RuntimeException, and a name found nowhere
     * throws UnsatisfiedLinkError listing the directories searched.
     */
    public static String findLibrary(final ClassLoader classLoader, final String name) {
        try {
            Method findLibraryMethod = SystemUtils.findLibraryMethod;
            if (findLibraryMethod == null || findLibraryMethod.getDeclaringClass() != classLoader.getClass()) {
                findLibraryMethod = getDeclaredMethod(classLoader.getClass(), "findLibrary", String.class);
                findLibraryMethod.setAccessible(true);
                SystemUtils.findLibraryMethod = findLibraryMethod;
            }
            final String res = (String) findLibraryMethod.invoke(classLoader, name);
            if (res != null) return res;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        String[] libraryPaths = SystemUtils.libraryPaths;
        if (libraryPaths == null) {
            final String path = System.getProperty("java.library.path");
            // Without the property, the current directory is the only entry searched.
            libraryPaths = path == null ? new String[]{"."} : path.split(File.pathSeparator);
            SystemUtils.libraryPaths = libraryPaths;
        }

        // Names already ending in .so or .dll are used as given; others go through
        // System.mapLibraryName, so "foo" becomes "foo.dll" on Windows and "libfoo.so" on Linux.
        // The first directory holding the file wins.
        final boolean alreadyMapped = TextUtils.endsWithIgnoreCase(name, ".so") || TextUtils.endsWithIgnoreCase(name, ".dll");
        final String mappedName = alreadyMapped ? name : System.mapLibraryName(name);
        for (String libraryPath : libraryPaths) {
            final File file = new File(libraryPath, mappedName);
            if (file.exists()) return file.getAbsolutePath();
        }
        throw new UnsatisfiedLinkError("Can not find library " + mappedName + " in " + TextUtils.join(libraryPaths, File.pathSeparator));
    }

    /**
     * Search-path array shared by findLibrary and discarded by setLibraryPath.
     */
    private static String[] libraryPaths = null;
    /**
     * Lets only the first forceTimeHighResolution call start the thread.
     */
    private static final AtomicBoolean FORCE_TIME_HIGH_RESOLUTION_STARTED = new AtomicBoolean();
    private static NativeFunction apiGetLocaleInfo = null;
    private static NativeFunction apiGetUserNameEx = null;
    /**
     * Result of getUserDisplayName; null until its first call.
     */
    private static String userDisplayName = null;

    /**
     * True as soon as one interface is up, is not loopback and passes the display-name filter
     * below. An interface whose status query throws is skipped, and failing to list interfaces at
     * all gives false.
     */
    public static boolean isNetworkAvailable() {
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = networkInterfaces.nextElement();
                try {
                    if (networkInterface.isLoopback()) continue;
                    if (!networkInterface.isUp()) continue;
                } catch (Throwable e) {
                    // Ignore all bugs in underlying implementation
                    continue;
                }
                if (networkInterface.getDisplayName() != null && networkInterface.getDisplayName().contains("VMware")) {
                    // Ignore VMware virtual network interfaces
                    if (log.isDebugEnabled()) {
                        log.debug("Ignoring network-interface VMware during SystemUtils.isNetworkAvailable()");
                    }
                    continue;
                }
                return true;
            }
            return false;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Capacity passed to GetUserNameExA; the buffer is one byte larger.
     */
    private static final int MAX_LEN = 255;

    /**
     * Sums each collector's collection time in milliseconds and converts it to nanoseconds: 12 ms
     * and 30 ms give 42,000,000. If any collector reports -1 for an undefined time, the whole
     * result is -1.
     */
    public static long getGcNanos() {
        final List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
        long res = 0;
        for (int i = 0, n = beans.size(); i < n; i++) {
            final long time = beans.get(i).getCollectionTime();
            if (time == -1) return -1;
            res += time;
        }
        return res * 1000 * 1000;
    }

    /**
     * Walks up from clz through its superclasses until one declares the method, so the protected
     * ClassLoader.findLibrary is found even when the loader's class does not override it; the
     * error names the starting class.
     */
    private static Method getDeclaredMethod(final Class clz, final String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class c = clz;
        while (true) try {
            return c.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            c = c.getSuperclass();
            if (c == null) break;
        }
        throw new NoSuchMethodException("No method " + name + " in " + clz.getSimpleName());
    }

    /**
     * Only the Windows path passes showWindow on; elsewhere it is not used.
     */
    public static Process exec(File exe, String[] args, String[] envp, File workDir, ShowWindow showWindow) throws IOException {
        if (IS_MS_WINDOWS) {
            return new Win32Process(exe, args, envp, workDir, showWindow);
        }
        return new DefaultNativeProcess(exe, args, envp, workDir, false);
    }

    /**
     * Does nothing outside Windows unless LinuxProcessUtils reports Linux with a proc file system.
     */
    public static void terminateJreChildProcessTree() throws IllegalAccessException {
        if (IS_MS_WINDOWS) {
            Win32Process.terminateJreChildProcessTree();
        } else if (LinuxProcessUtils.isLinuxWithProcFileSystem()) {
            LinuxProcessUtils.terminateJreChildProcessTree();
        }
    }

    /**
     * The one-argument Class.forName initializes the class, running its static initializer, and
     * resolves the name through SystemUtils' own loader; a loader that cannot see the class leads
     * to RuntimeException.
     */
    public static void load(final Class clz) {
        try {
            Class.forName(clz.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Heap use minus cache memory recorded by the listener after the most recent collection; 0
     * before any collection.
     */
    public static long getUsedMemoryAfterLastGC() {
        return USED_MEMORY_AFTER_LAST_GC.get();
    }

    /**
     * Absolute value because resetMaxMemoryUsage stores a negated value: after a reset with 300 MB
     * last used this reports 300 MB until a collection records more than -300 MB, say 250 MB,
     * which becomes the new peak.
     */
    public static long getMaxMemoryAfterGC() {
        return Math.abs(MAX_MEMORY_AFTER_GC.get());
    }

    /**
     * Negating the last value keeps it reported while letting the next collection overwrite it
     * even when that collection uses less.
     */
    public static void resetMaxMemoryUsage() {
        MAX_MEMORY_AFTER_GC.set(-USED_MEMORY_AFTER_LAST_GC.get());
    }

    /**
     * Looks up the native function anew on each call, then reads the string at the returned
     * pointer.
     */
    public static String getCommandLine() {
        // Reads the process command line through the Windows API
        final NativeFunction getCommandLine = new NativeFunction("kernel32", "GetCommandLineA");
        final long pointer = getCommandLine.invokePointer();
        return NativeFunction.getStringAt(pointer);
    }
}
