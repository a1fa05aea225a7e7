package nl.ixvodex.util;

import java.util.regex.Pattern;

/**
 * A file-name style pattern: '*' stands for any run of characters (also none), '?' for exactly one
 * character, every other character for itself. The whole text must match.
 */
public final class WildcardPattern {
	private final Pattern pattern;

	/**
	 * A null pattern throws; an empty pattern matches only the empty text.
	 */
	public WildcardPattern(final String pattern, final boolean ignoreCase) {
		if (pattern == null) throw new IllegalArgumentException("pattern == null");
		final StringBuilder regex = new StringBuilder(pattern.length() + 16);
		int literalStart = 0;
		for (int i = 0, n = pattern.length(); i < n; i++) {
			final char c = pattern.charAt(i);
			if (c != '*' && c != '?') continue;
			// Literal runs are quoted so regex characters such as '.' or '[' match only
			// themselves; "a*.txt" becomes \Qa\E.*\Q.txt\E.
			if (i > literalStart) regex.append(Pattern.quote(pattern.substring(literalStart, i)));
			regex.append(c == '*' ? ".*" : ".");
			literalStart = i + 1;
		}
		if (literalStart < pattern.length()) regex.append(Pattern.quote(pattern.substring(literalStart)));
		// DOTALL lets '*' and '?' also match line breaks; UNICODE_CASE extends the case folding
		// beyond ASCII.
		final int flags = ignoreCase ? Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : Pattern.DOTALL;
		this.pattern = Pattern.compile(regex.toString(), flags);
	}

	/**
	 * False for null.
	 */
	public boolean matches(final String text) {
		return text != null && pattern.matcher(text).matches();
	}
}
