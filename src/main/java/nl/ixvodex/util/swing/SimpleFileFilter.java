/*
 * File chooser filter that matches files by extension, ignoring case. Constructors store a
 * lowercased copy of the extensions and, when no description is given, build one from them. accept
 * lets every directory through, can reject empty files, and otherwise needs a name ending in a dot
 * plus one of the extensions, unless an extension is a wildcard. The export type string is carried
 * along for callers and plays no part in matching.
 */
package nl.ixvodex.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SimpleFileFilter extends FileFilter {
	private final String[] extensions;
	private final String description;
	private final String exportType;
	private final boolean excludeEmpty;

	public SimpleFileFilter(String extension) {
		this(new String[]{extension}, null, null, false);
	}

	/**
	 * The boolean is forwarded as excludeEmpty, and the export type stays null.
	 */
	public SimpleFileFilter(String[] extensions, String description, boolean exportType) {
		this(extensions, description, null, exportType);
	}

	public SimpleFileFilter(String[] extensions, String description) {
		this(extensions, description, null);
	}

	public SimpleFileFilter(String[] extensions, String description, String exportType) {
		this(extensions, description, exportType, false);
	}

	public SimpleFileFilter(String[] extensions, String description, String exportType, boolean excludeEmpty) {
		// A null array or a null element throws here. The lowercased copy lets accept compare
		// against a lowercased file name.
		this.extensions = new String[extensions.length];
		for (int i = extensions.length - 1; i >= 0; i--)
			this.extensions[i] = extensions[i].toLowerCase();

		this.description = description == null ? createSimpleDescription(this.extensions) : description;
		this.exportType = exportType;
		this.excludeEmpty = excludeEmpty;
	}

	/**
	 * Builds, for example, "*.txt; *.csv files" from {"txt", "csv"}. An empty array gives an empty
	 * description.
	 */
	private static String createSimpleDescription(String[] extensions) {
		if (extensions == null || extensions.length == 0) return "";
		final StringBuilder s = new StringBuilder(11);
		for (int i = 0, n = extensions.length; i < n; i++) {
			if (i > 0) s.append("; ");
			s.append("*.").append(extensions[i]);
		}
		s.append(" files");
		return s.toString();
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) return true;
		// File.length also reports 0 for a file that does not exist, so such a file is rejected
		// too when excludeEmpty is set.
		if (excludeEmpty && file.length() == 0) return false;
		final String name = file.getName().toLowerCase();
		// "Report.TXT" is lowercased to "report.txt" and matches the extension "txt". The
		// extensions "*" and "*.*" accept any file.
		for (int i = extensions.length - 1; i >= 0; i--)
			if (extensions[i].equals("*") || extensions[i].equals("*.*") || name.endsWith('.' + extensions[i]))
				return true;

		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public String getExtension(int index) {
		if(index >= 0 && index < extensions.length) {
			return extensions[index];
		}
		// Out-of-range indexes, including negative ones, fail with a message naming the index and
		// the array length.
		throw new ArrayIndexOutOfBoundsException(
				String.format("index %d < 0 or >= extensions.length %d!", index, extensions.length));
	}

	public String getExportType() {
		return exportType;
	}

}
