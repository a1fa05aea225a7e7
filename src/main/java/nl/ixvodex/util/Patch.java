/*
 * Checks whether a patch jar fits the running main jar and, if so, reruns the application under a
 * class loader that searches the patch first. init compares the two jars' manifest title, version,
 * build type and base build numbers. It stops at the first mismatch and records a warning, or else
 * sets the restart flag. The patch file and both results live in static fields, so init must run
 * before restartApplication, isRestartRequired or getWarningMessage give useful answers.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public final class Patch {
  /**
   * Set only at the end of init, after every manifest check has passed.
   */
  private static boolean restartRequired = false;
  /**
   * Assigned as soon as the patch has a readable manifest, even if a later check fails.
   */
  private static File jarFile = null;
  /**
   * Holds the message for the first failed check only; it stays null when init returns early or
   * all checks pass.
   */
  private static String warningMessage = null;

  private Patch() {
  }

  public static void init(final File jarFile, final File mainJarFile) {
    // A missing file, or one shorter than 10 bytes, is ignored silently, with no warning and no
    // restart.
    if (!jarFile.exists() || jarFile.length() < 10) return;

    final XManifest patchManifest = SystemUtils.getManifest(jarFile);
    if (patchManifest == null) return;
    // Stored before the main-jar checks, so a mismatch still leaves the patch path recorded.
    Patch.jarFile = jarFile;

    final XManifest mainManifest = SystemUtils.getManifest(mainJarFile);
    if (mainManifest == null) {
      warningMessage = "Manifest missing in " + mainJarFile;
      return;
    }

    // The checks run in a fixed order (title, version, build type, base build), and each one
    // returns early, so only one warning is ever set.
    if (!patchManifest.getImplementationTitle().equals(mainManifest.getImplementationTitle())) {
      warningMessage = "Implementation name of the patch ("
          + patchManifest.getImplementationTitle() + ") should be the same as the implementation name of "
          + mainJarFile.getName() + " (" + mainManifest.getImplementationTitle() + ')';
      return;
    }
    if (!patchManifest.getImplementationVersion().equals(mainManifest.getImplementationVersion())) {
      warningMessage = "Implementation version of the patch (" + patchManifest.getImplementationVersion()
          + ") should be the same as the implementation version of "
          + mainJarFile.getName() + " (" + mainManifest.getImplementationVersion() + ')';
      return;
    }
    if (!patchManifest.getBuildType().equals(mainManifest.getBuildType())) {
      warningMessage = "Build type of the patch (" + patchManifest.getBuildType() + ") should be the same as build type of "
          + mainJarFile.getName() + " (" + mainManifest.getBuildType() + ')';
      return;
    }
    final int[] baseBuildNumbers = patchManifest.getBaseBuildNumbers();
    // An empty list accepts any main build. Otherwise the main build must appear in the list,
    // though the warning quotes only its first entry.
    if (baseBuildNumbers.length > 0
        && !IntArrayUtils.contains(baseBuildNumbers, mainManifest.getBuildNumber())) {
      warningMessage = "Base build number of the patch (" + baseBuildNumbers[0]
          + ") should equal the build number of " + mainJarFile.getName() + " (" + mainManifest.getBuildNumber() + ')';
      return;
    }

    // Stays false when the current context loader is already a PatchClassLoader, so a process
    // already running the patch is not asked to restart again.
    restartRequired = !Patch.isLoaded() && jarFile.exists();
  }

  public static boolean isLoaded() {
    // Compares by simple name, which for the nested loader below is "PatchClassLoader".
    return Thread.currentThread().getContextClassLoader().getClass().getSimpleName().equals("PatchClassLoader");
  }

  public static boolean isLoadedOnEventDispatchThread() {
    // True for any context loader other than the system one, not only a patch loader.
    return SystemUtils.getEventDispatchThread().getContextClassLoader() != ClassLoader.getSystemClassLoader();
  }

  /**
   * Requires init to have stored jarFile; with it still null, getPath throws NullPointerException.
   */
  public static void restartApplication(final Class mainClass, final String[] args) throws Exception {
    final String defaultClassPath = System.getProperty("java.class.path");
    // Puts the patch first so its classes shadow same-named ones later on the path, e.g.
    // "patch.jar" and "app.jar" give "patch.jar:app.jar" on Unix.
    final String classPath = jarFile.getPath() + File.pathSeparatorChar + defaultClassPath;
    final String[] dirs = TextUtils.split(classPath, File.pathSeparatorChar);
    URL[] urls = toUrls(dirs);

    // the patch class loader's parent is the platform class loader; only selected packages are delegated to the system class loader
    final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
    final ClassLoader classLoader = new PatchClassLoader(urls, systemClassLoader);

    // Any exception the child run reports is rethrown to the caller, and the process is destroyed
    // in every case.
    final JavaProcess process = JavaProcess.execAndWait(classLoader, mainClass.getName(), args);
    try {
      final Exception exception = process.getException();
      if (exception != null) throw exception;
    }
    finally {
      process.destroy();
    }
  }

  private static URL[] toUrls(final String[] dirs) throws IOException {
    final URL[] urls = new URL[dirs.length];
    for (int i = 0; i < urls.length; i++) {
      final File file = new File(dirs[i]);
      // Resolves each entry to its canonical absolute file; this may throw IOException, which
      // aborts the restart.
      urls[i] = file.getCanonicalFile().toURI().toURL();
    }
    return urls;
  }

  public static boolean isRestartRequired() {
    return restartRequired;
  }

  public static String getWarningMessage() {
    return warningMessage;
  }

  private static class PatchClassLoader extends URLClassLoader {
    private final ClassLoader systemClassLoader;

    PatchClassLoader(final URL[] urls, final ClassLoader systemClassLoader) {
      // The platform loader as parent gives the Java SE modules (a null parent, only the bootstrap
      // ones, lacks e.g. java.sql). Everything else comes from the URLs, apart from the prefixes
      // delegated in loadClass.
      super(urls, ClassLoader.getPlatformClassLoader());
      this.systemClassLoader = systemClassLoader;
    }

    /**
     * Names with these prefixes come from the system loader, so those classes are shared with the
     * launching side. All other names use the standard lookup: the platform parent first, then the
     * URLs in order.
     */
    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
      if (name.startsWith("com.sun.xml.internal")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("com.sun.org.apache")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("org.apache.xerces")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("org.geotools")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("com.sun.media.jai")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("javax.media.jai")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("javax.script")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("org.opengis")) return systemClassLoader.loadClass(name);
      else if (name.startsWith("com.btr.proxy")) return systemClassLoader.loadClass(name);

      return super.loadClass(name);
    }
  }

  @Override
  public String toString() {
    // Gives a fixed label that does not reflect any of the static state.
    return "Patch class loader";
  }
}
