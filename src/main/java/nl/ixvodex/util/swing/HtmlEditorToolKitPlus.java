package nl.ixvodex.util.swing;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTML editor kit for the project's text panes. Its content type is text/html, so a later
 * JEditorPane.setContentType("text/html") keeps this kit instead of installing the default one.
 */
public class HtmlEditorToolKitPlus extends HTMLEditorKit {
}
