/*
 * Sets HTML with one link as a HyperlinkToolTip's text and checks the link's href and text in the
 * document of its first child, a JTextPane. It then sets blank text and waits until the owner's
 * tooltip has been cleared.
 */
package nl.ixvodex.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

public class HyperlinkToolTipTest {
	@Test(timeout = 10000)
	public void linkIsRenderedAndBlankTextClearsTheTipLater() throws Exception {
		final JLabel owner = new JLabel("owner");
		owner.setToolTipText("old");
		final HyperlinkToolTip tip = new HyperlinkToolTip();
		tip.setComponent(owner);
		tip.setTipText("<html>See <a href=\"http://localhost/doc\">the docs</a></html>");
		final JTextPane pane = (JTextPane) tip.getComponent(0);
		assertTrue(pane.getEditorKit() instanceof HtmlEditorToolKitPlus);
		final HTMLDocument document = (HTMLDocument) pane.getDocument();
		final HTMLDocument.Iterator links = document.getIterator(HTML.Tag.A);
		assertEquals("http://localhost/doc", links.getAttributes().getAttribute(HTML.Attribute.HREF));
		assertEquals("the docs", document.getText(links.getStartOffset(), links.getEndOffset() - links.getStartOffset()));

		tip.setTipText(" ");
		// Blank text does not clear the owner's tip at once; the loop polls until it does, and the
		// test time-out ends it if that never happens.
		assertEquals("old", owner.getToolTipText());
		while (owner.getToolTipText() != null) Thread.sleep(50);
		assertNull(tip.getTipText());
		tip.dispose();
	}
}
