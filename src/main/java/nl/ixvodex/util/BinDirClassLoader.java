package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class loader over the jar files in a bin directory (sorted by name), for running a program that
 * is installed there inside this JVM. One loader is kept per directory, extra files and parent;
 * it is made anew when a jar in the directory is added, removed or changed.
 */
public final class BinDirClassLoader extends URLClassLoader {
	/**
	 * Guarded by synchronizing on the map itself. List keys compare element by element.
	 */
	private static final Map<List<Object>, BinDirClassLoader> LOADERS = new HashMap<List<Object>, BinDirClassLoader>();

	private final List<String> jarStamps;
	// jars from which a class or resource was loaded, in order of first use
	private final Set<File> loadedJarFiles = new LinkedHashSet<File>();

	static {
		// Lets this loader load classes of different names on several threads at once.
		registerAsParallelCapable();
	}

	private BinDirClassLoader(final URL[] urls, final List<String> jarStamps, final ClassLoader parent) {
		super(urls, parent);
		this.jarStamps = jarStamps;
	}

	/**
	 * @param extraFiles jars or class directories searched after the jars of the bin directory, may
	 *                   be null
	 */
	public static BinDirClassLoader get(final File binDir, final File[] extraFiles, final ClassLoader parent) throws IOException {
		final File dir = binDir.getCanonicalFile();
		// listFiles gives null when dir is not a directory or cannot be read.
		final File[] jarFiles = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
		if (jarFiles == null) throw new IOException("Not a directory " + binDir);
		// Sorted by name, so the search order of the jars does not depend on the file system.
		Arrays.sort(jarFiles);
		final List<String> jarStamps = new ArrayList<String>(jarFiles.length);
		for (final File jarFile : jarFiles) {
			// Name, size and modification time, so adding, removing or changing one jar gives a
			// new loader.
			jarStamps.add(jarFile.getName() + ' ' + jarFile.length() + ' ' + jarFile.lastModified());
		}
		// Arrays.asList makes the extra files compare by content rather than by array identity.
		final List<Object> key = Arrays.asList(dir, extraFiles == null ? null : Arrays.asList(extraFiles), parent);
		synchronized (LOADERS) {
			final BinDirClassLoader cached = LOADERS.get(key);
			if (cached != null && cached.jarStamps.equals(jarStamps)) return cached;
			final List<URL> urls = new ArrayList<URL>();
			for (final File jarFile : jarFiles) {
				urls.add(jarFile.toURI().toURL());
			}
			if (extraFiles != null) {
				for (final File file : extraFiles) {
					urls.add(file.getCanonicalFile().toURI().toURL());
				}
			}
			final BinDirClassLoader res = new BinDirClassLoader(urls.toArray(new URL[urls.size()]), jarStamps, parent);
			LOADERS.put(key, res);
			return res;
		}
	}

	@Override
	protected Class<?> findClass(final String name) throws ClassNotFoundException {
		final Class<?> res = super.findClass(name);
		// Only classes defined by this loader reach here; classes from the parent are found before
		// findClass is called.
		final CodeSource codeSource = res.getProtectionDomain().getCodeSource();
		if (codeSource != null) addLoadedJarFile(codeSource.getLocation());
		return res;
	}

	@Override
	public URL findResource(final String name) {
		final URL res = super.findResource(name);
		if (res != null && res.getProtocol().equals("jar")) {
			// jar:file:/dir/x.jar!/name
			final String spec = res.getFile();
			try {
				addLoadedJarFile(new URL(spec.substring(0, spec.indexOf("!/"))));
			} catch (final MalformedURLException e) {
				// not a jar file URL
			}
		}
		return res;
	}

	private void addLoadedJarFile(final URL url) {
		// Only local .jar files are recorded; class directories among the extra files are not.
		if (!url.getProtocol().equals("file") || !url.getPath().toLowerCase().endsWith(".jar")) return;
		try {
			final File file = new File(url.toURI());
			// Needed because loads can run on several threads at once in a parallel capable
			// loader.
			synchronized (loadedJarFiles) {
				loadedJarFiles.add(file);
			}
		} catch (final URISyntaxException | IllegalArgumentException e) {
			// not a local file
		}
	}

	/**
	 * The jar files from which classes or resources have been loaded so far.
	 */
	public File[] getLoadedJarFiles() {
		synchronized (loadedJarFiles) {
			return loadedJarFiles.toArray(new File[loadedJarFiles.size()]);
		}
	}
}
