/*
 * Holds static application state for the whole process: the bin directory and its parent, the jar
 * whose manifest describes the application, the default time zone seen at start, the main window
 * and a product name. init(Class) finds the jar of the given class, or falls back to the working
 * directory, and hands the bin directory to init(File). init(File) fills the directory fields and
 * sets the library path. The manifest is read lazily and cached until setManifestJarFile replaces
 * the jar.
 */
package nl.ixvodex.util;

import java.io.File;
import java.util.TimeZone;

import javax.swing.JFrame;

public final class App {
    private static File dir = null;
    private static File binDir = null;
    private static File manifestJarFile = null;
    private static TimeZone initialDefaultTimeZone = null;
    private static JFrame mainWindow = null;
    private static XManifest manifest = null;
    private static String product = null;

    private App() {
    }

    @Deprecated
    public static void init(Class cls) {
        if (cls == null) {
            throw new IllegalArgumentException("cls == null");
        } else {
            try {
                // Reloading the class by name through the system class loader makes the jar lookup
                // use that loader's copy; an unknown name becomes a RuntimeException.
                cls = ClassLoader.getSystemClassLoader().loadClass(cls.getName());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }

            File jarFile = SystemUtils.getJarFile(cls);
            File binDir;
            if (jarFile == null) {
                // Without a jar, the parent of an absolute child path is the current working
                // directory, and that directory must itself be named bin, in any case.
                binDir = (new File("x")).getAbsoluteFile().getParentFile();
                if (!binDir.getName().equalsIgnoreCase("bin")) {
                    throw new IllegalArgumentException("when jar file is not available current working directory should be the bin dir and not  " + binDir);
                }
            } else {
                binDir = jarFile.getParentFile();
                if (!binDir.getName().equalsIgnoreCase("bin")) {
                    throw new InternalError("The main jar file should be located inside the bin directory\n" + jarFile);
                }
            }

            // Stored before init(File) so that its error message and later getManifest calls see
            // this jar; it stays null when no jar was found.
            manifestJarFile = jarFile;
            init(binDir);
        }
    }

    @Deprecated
    public static void init(File binDir) {
        if (binDir == null) {
            throw new IllegalArgumentException("binDir == null");
        } else if (!binDir.exists()) {
            throw new IllegalArgumentException("!binDir.exists()");
        } else if (!binDir.getName().equalsIgnoreCase("bin")) {
            throw new InternalError("The main jar file should be located inside the bin directory\n" + manifestJarFile);
        } else {
            App.binDir = binDir;
            SystemUtils.setLibraryPath(binDir);
            dir = binDir.getParentFile();
            // Captured here so that later changes to the default time zone do not alter
            // getInitialDefaultTimeZone.
            initialDefaultTimeZone = TimeZone.getDefault();
        }
    }

    public static File getManifestJarFile() {
        return manifestJarFile;
    }

    public static void setManifestJarFile(File mainJarFile) {
        manifestJarFile = mainJarFile;
        // Clearing the cache makes the next getManifest read the new jar.
        manifest = null;
    }

    private static void checkInitialization() {
        if (binDir == null) {
            throw new IllegalStateException("App class is not initialised\npublic static void main(String[] args) {\n     //this line is missing\n     App.init(%CLASSNAME%.class); ");
        }
    }

    @Deprecated
    public static File getDir() {
        checkInitialization();
        return dir;
    }

    public static File getBinDir() {
        // Before init this returns an empty-path File rather than null.
        return binDir == null ? new File("") : binDir;
    }

    public static boolean isInitialized() {
        return dir != null;
    }

    public static XManifest getManifest() {
        // The field is read once so that the null check and the return use the same value. With no
        // jar, or no manifest in it, DEFAULT is cached, so the jar is not read again until
        // setManifestJarFile is called.
        XManifest res = manifest;
        if (res != null) {
            return res;
        } else {
            File manifestJarFile = App.manifestJarFile;
            if (manifestJarFile != null) {
                res = SystemUtils.getManifest(manifestJarFile);
            }

            if (res == null) {
                res = XManifest.DEFAULT;
            }

            manifest = res;
            return res;
        }
    }

    public static TimeZone getInitialDefaultTimeZone() {
        return initialDefaultTimeZone;
    }

    public static JFrame getMainWindow() {
        return mainWindow;
    }

    public static void setMainWindow(JFrame mainWindow) {
        App.mainWindow = mainWindow;
    }

    public static String getProduct() {
        return product;
    }

    public static void setProduct(String product) {
        App.product = product;
    }

    public static void toFront() {
        JFrame mainWindow = App.mainWindow;
        if (mainWindow != null) {
            mainWindow.toFront();
        }
    }
}
