/*
 * Tests the conversion of plain text to html, which escapes < and & and wraps each line in NOBR
 * with BR between lines, and its way back to plain text. It also checks lookups of named html
 * colours and mergeHtml, which carries the line breaks of a wrapped plain text into the html.
 */
package nl.ixvodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class HtmlUtilsTest {
	@Test
	public void htmlTextAndNamedColours() {
		final String html = HtmlUtils.getMultiLineHtmlText("a < b & c\nd");
		assertEquals("<html><NOBR>a &lt; b &amp; c</NOBR><BR><NOBR>d</NOBR></html>", html);
		// Entities are decoded and tags dropped; the line break vanishes, so "c" and "d" join.
		assertEquals("a < b & cd", HtmlUtils.toPlain(html));

		assertSame(HtmlColor.LIGHT_BLUE, HtmlColor.get("light blue"));
		assertEquals(0xeff7ff, HtmlColor.get("alice blue").getRGB() & 0xffffff);
		// Names are matched case-sensitively, so the capitalised name finds nothing.
		assertNull(HtmlColor.get("Light Blue"));
		assertEquals(0, HtmlColor.NONE.getAlpha());
	}

	@Test
	public void mergeLineBreaksIntoHtmlWithEntities() {
		// the plain text is the html's text wrapped at two places, one just before an entity
		final String html = HtmlUtils.getMultiLineHtmlText("x<y and y>z");
		// The break after "and " lands before the BR that precedes y&gt;, and in the next case
		// before &lt;, never inside an entity.
		assertEquals("<html><NOBR>x&lt;y and <BR>y&gt;z</NOBR></html>", HtmlUtils.mergeHtml("x<y and \ny>z", html));
		assertEquals("<html><NOBR>x<BR>&lt;y and y&gt;z</NOBR></html>", HtmlUtils.mergeHtml("x\n<y and y>z", html));
	}
}
