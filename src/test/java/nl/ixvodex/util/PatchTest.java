/*
 * Tests that Patch accepts a patch jar whose manifest matches the main jar, runs a main class from
 * it on restart, lets exceptions from that main reach the caller, and warns when the versions
 * differ. The jar helper builds both jars in a temporary folder with JarOutputStream. Patch.init
 * is called first, then restartApplication.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Entry point copied into the patch jar: it throws on "fail" so the test can see the exception
	 * come through restartApplication, and otherwise records in a system property what
	 * Patch.isLoaded reports, its argument and a java.sql result.
	 */
	public static final class Main {
		public static void main(final String[] args) {
			if (args[0].equals("fail")) throw new IllegalStateException("patched main failed");
			// java.sql is not among the bootstrap modules
			System.setProperty("PatchTest.run", Patch.isLoaded() + " " + args[0] + " " + new Timestamp(0L).getTime());
		}
	}

	/**
	 * Writes a jar whose manifest has the given implementation version and, when not null, the
	 * base sources versions; with a class, its bytecode is stored under its resource path, and
	 * with null the jar holds only the manifest.
	 */
	static File jar(final File file, final String version, final String baseVersions, final Class<?> cls) throws Exception {
		final Manifest manifest = new Manifest();
		final Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.put(Attributes.Name.IMPLEMENTATION_TITLE, "Tool");
		attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		attributes.putValue("Sources-Version", "1234M");
		attributes.putValue("Build-Type", "stable");
		attributes.putValue("Build-Time", "March 05 2021, 02:30 PM");
		if (baseVersions != null) attributes.putValue("Base-Sources-Versions", baseVersions);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			// Returning inside the try still closes the stream, so the manifest-only jar is
			// complete.
			if (cls == null) return file;
			final String name = cls.getName().replace('.', '/') + ".class";
			out.putNextEntry(new ZipEntry(name));
			try (InputStream in = cls.getClassLoader().getResourceAsStream(name)) {
				IOUtils.copy(in, out, new byte[4096]);
			}
		}
		return file;
	}

	@Test
	public void patchJarIsCheckedAndRestartRunsMainFromIt() throws Exception {
		final File mainJar = jar(folder.newFile("tool.jar"), "2.1", null, null);
		final File patchJar = jar(folder.newFile("patch.jar"), "2.1", "1200 1234", Main.class);
		// Both jars carry version 2.1, so no warning is expected and a restart is reported as
		// needed.
		Patch.init(patchJar, mainJar);
		assertNull(Patch.getWarningMessage());
		assertTrue(Patch.isRestartRequired());

		// Main runs from the patch jar and sees Patch.isLoaded() as true; Timestamp(0).getTime()
		// is 0, giving "true once 0".
		Patch.restartApplication(Main.class, new String[]{"once"});
		assertEquals("true once 0", System.getProperty("PatchTest.run"));
		try {
			Patch.restartApplication(Main.class, new String[]{"fail"});
			fail();
		} catch (final IllegalStateException e) {
			assertEquals("patched main failed", e.getMessage());
		}

		// A new init with a 2.0 patch gives the mismatch message naming both versions and the main
		// jar's file name.
		Patch.init(jar(folder.newFile("old.jar"), "2.0", null, null), mainJar);
		assertEquals("Implementation version of the patch (2.0) should be the same as the implementation version of tool.jar (2.1)", Patch.getWarningMessage());
	}
}
