/*
 * Shows tooltip text in a read-only HTML text pane, so links inside the tip can be clicked and
 * opened in the desktop browser. setTipText turns plain text into HTML and builds a fresh document
 * whose fonts all come from one base font. It also forces the pane's foreground colour over the
 * whole text. Null or blank text instead starts a one-shot 2-second timer that clears this tip's
 * text and the owning component's tooltip text, and any later non-blank text cancels that pending
 * hide.
 */
package nl.ixvodex.util.swing;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ToolTipUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLDocument;

import nl.ixvodex.util.Disposable;
import nl.ixvodex.util.HtmlUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

public class HyperlinkToolTip extends JToolTip implements Disposable {
    private static final Logger log = Logger.getLogger(HyperlinkToolTip.class);

    private final JTextPane    textPane;
    private final Timer        hideToolTipTimer;
    private       String       tipText;

    /**
     * Runs once per timer start. The null check covers a tip that is not attached to any component
     * yet.
     */
    private void hideToolTipActionListener(ActionEvent e) {
        tipText = null;
        final JComponent component = getComponent();
        if (component == null) return;
        component.setToolTipText(null);
    }

    private void hyperlinkListener(HyperlinkEvent e) {
        // Only ACTIVATED events, which are clicks, open links; ENTERED and EXITED hover events are
        // ignored.
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
        final URL url = e.getURL();
        // getURL is null when the href cannot be formed into a URL, so such links do nothing.
        if (url == null) return;
        // Failures are only logged, so a bad link never throws out of the listener.
        try {
            Desktop.getDesktop().browse(url.toURI());
        } catch (IOException e1) {
            log.error(e1.getMessage(), e1);

        } catch (URISyntaxException e1) {
            // toURI rejects URLs that don't conform to RFC 2396, for example file URLs with
            // unescaped spaces.
            log.error("Invalid URI " + url + ", see http://en.wikipedia.org/wiki/File_URI_scheme");
        }
    }

    /**
     * The pane gets the look and feel's tooltip border, colours and font, so it looks like a
     * standard tooltip.
     */
    public HyperlinkToolTip() {
        tipText = null;
        setLayout(new BorderLayout());

        textPane = new JTextPane();
        textPane.setEditorKit(new HtmlEditorToolKitPlus());
        LookAndFeel.installBorder(textPane, "ToolTip.border");
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        // setRepeats(false) makes each start fire the hide listener only once, 2000 ms later.
        hideToolTipTimer = new Timer(2000, this::hideToolTipActionListener);
        hideToolTipTimer.setRepeats(false);

        LookAndFeel.installColorsAndFont(textPane, "ToolTip.background", "ToolTip.foreground", "ToolTip.font");
        textPane.addHyperlinkListener(this::hyperlinkListener);
        // Wraps the installed tooltip border with a 2-pixel empty border, which pads the text
        // inside it.
        textPane.setBorder(BorderFactory.createCompoundBorder(textPane.getBorder(),
                                                              BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        add(textPane);
    }

    public void hideToolTipSoon() {
        // While a hide is pending, further requests do not restart the timer, so the hide still
        // happens 2 seconds after the first request.
        if (hideToolTipTimer.isRunning()) return;
        hideToolTipTimer.start();
    }

    @Override
    public void setTipText(String tipText) {
        this.tipText = tipText;
        // Blank text schedules a delayed hide instead of showing an empty tip.
        if (tipText == null || tipText.trim().isEmpty()) {
            hideToolTipSoon();
            return;
        }
        // Cancels a hide scheduled by earlier blank text, so the new text stays up.
        hideToolTipTimer.stop();
        final String htmlText;
        // Text starting with <html> in any case is used as is.
        if (TextUtils.startsWithIgnoreCase(tipText, "<html>"))
            htmlText = tipText;
        else
            htmlText = HtmlUtils.getMultiLineHtmlText(tipText);
        // Text judged Chinese keeps SwingUtils.DEFAULT_FONT unchanged; other text uses that font
        // at size 10.
        final Font font = TextUtils.isChinese(tipText) ? SwingUtils.DEFAULT_FONT : SwingUtils.DEFAULT_FONT.deriveFont(10f);
        // getFont keeps only the style resolved from the HTML attributes and takes family and size
        // from the chosen font. For example, a <b> run becomes the base font in bold.
        final HTMLDocument htmlDocument = new HTMLDocument() {
            @Override public Font getFont(AttributeSet attr) {
                final Font attributeSetFont = super.getFont(attr);
                return font.deriveFont(attributeSetFont.getStyle());
            }
        };
        textPane.setDocument(htmlDocument);
        textPane.setText(htmlText);
        // Merges the pane's foreground colour into every character from offset 0, overriding
        // colours that the HTML or the document set.
        final StyleContext context = StyleContext.getDefaultStyleContext();
        final AttributeSet attributeSet = context.addAttribute(SimpleAttributeSet.EMPTY,
                                                               StyleConstants.Foreground, textPane.getForeground());
        htmlDocument.setCharacterAttributes(0, htmlText.length(), attributeSet, false);

        textPane.doLayout();
    }

    @Override
    public String getTipText() {
        // Returns the raw text that was passed in, not the generated HTML; it is null once the
        // hide timer has fired.
        return tipText;
    }

    @Override
    public void updateUI() {
        // The UI delegate stays null across look-and-feel updates, and getUI agrees, so no
        // ToolTipUI is ever installed.
        setUI(null);
    }

    @Override
    public ToolTipUI getUI() {
        return null;
    }

    @Override
    public void dispose() {
        // Stops a pending hide so the timer does not fire after disposal.
        hideToolTipTimer.stop();
    }
}
