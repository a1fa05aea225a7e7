/*
 * Builds a jar with a manifest through PatchTest.jar. Checks that SystemUtils finds the jar and
 * its manifest for a class loaded from that jar, and that App reads, caches and resets its
 * manifest from a chosen jar file.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void buildTitleAndVersionFromTheJarManifest() throws Exception {
		final File binDir = folder.newFolder("tool", "bin");
		final File jar = PatchTest.jar(new File(binDir, "tool.jar"), "2.1", "1200 1234", PatchTest.Main.class);
		// The null parent makes the loader take the class from the jar rather than from the test
		// class path; try-with-resources closes the loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null)) {
			final Class<?> cls = loader.loadClass(PatchTest.Main.class.getName());
			assertEquals(jar, SystemUtils.getJarFile(cls));
			assertEquals("2.1", SystemUtils.getManifest(cls).getImplementationVersion());
		}

		// (App.init is left out: it changes java.library.path for the whole JVM)
		App.setManifestJarFile(jar);
		final XManifest manifest = App.getManifest();
		// A second call returns the same instance, so the manifest is read once and kept.
		assertSame(manifest, App.getManifest());
		assertEquals("Tool", manifest.getImplementationTitle());
		// The build number string "1200 1234" yields 1234 as the build number and 1200 as the
		// first base build number.
		assertEquals(1234, manifest.getBuildNumber());
		assertEquals(1200, manifest.getBaseBuildNumbers()[0]);
		assertEquals("2021-03-05 14:30", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(manifest.getBuildTime()));
		assertEquals("version: 2.1, build: 1234 Mar5, type: stable", manifest.toString());

		// no jar: the defaults
		App.setManifestJarFile(null);
		// With no jar file set, App falls back to the shared default manifest.
		assertSame(XManifest.DEFAULT, App.getManifest());
		assertEquals(0, XManifest.DEFAULT.getBuildNumber());
	}
}
