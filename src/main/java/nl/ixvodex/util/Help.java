/*
 * Shows a help topic or the table of contents over a parent window.
 */
package nl.ixvodex.util;

import java.awt.Window;

public interface Help
{

    public void showTopic(Window parent, int topicId, String topicFile);

    public void showTableOfContents(Window parent);

}
