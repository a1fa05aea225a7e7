/*
 * Checks that WildcardPattern matches the whole text, with ? as exactly one character and * as any
 * run, case-sensitive unless asked otherwise.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildcardPatternTest {
	@Test
	public void starAndQuestionMarkMatchTheWholeText() {
		final WildcardPattern pattern = new WildcardPattern("a?c*.txt", false);
		assertTrue(pattern.matches("abc.txt"));
		assertTrue(pattern.matches("abcdef.txt"));
		assertFalse(pattern.matches("ac.txt"));
		assertFalse(pattern.matches("abc.txt.bak"));
		// The dot is literal, so text without ".txt" fails.
		assertFalse(pattern.matches("abcxtxt"));
		assertFalse(pattern.matches("ABC.TXT"));
		assertTrue(new WildcardPattern("a?c*.txt", true).matches("ABC.TXT"));
		// Regex metacharacters in the pattern match themselves.
		assertTrue(new WildcardPattern("(x)+[y]", false).matches("(x)+[y]"));
	}
}
