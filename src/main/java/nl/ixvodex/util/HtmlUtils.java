package nl.ixvodex.util;

public final class HtmlUtils
{
    private HtmlUtils()
    {
    }


    /**
     * Escapes text and wraps it as HTML with one NOBR block per line joined by BR. & is replaced
     * first, otherwise the & of &lt; and &gt; would be escaped again. Empty text gives
     * "<html></html>"; null throws NullPointerException.
     */
    public static String getMultiLineHtmlText(String text)
    {
        if (text.isEmpty()) return "<html></html>";

        text = TextUtils.replaceAll(text, "&", "&amp;");
        text = TextUtils.replaceAll(text, "<", "&lt;");
        text = TextUtils.replaceAll(text, ">", "&gt;");

        String[] lines = TextUtils.split(text, '\n');
        // Only an initial capacity hint.
        StringBuilder res = new StringBuilder(text.length() + lines.length * "<br>".length() + "<html></html>".length());
        res.append("<html>");
        for (int i = 0; i < lines.length - 1; i++)
        {
            res.append("<NOBR>");
            res.append(lines[i]);
            res.append("</NOBR>");
            res.append("<BR>");
        }
        res.append("<NOBR>" + lines[lines.length - 1] + "</NOBR>");
        res.append("</html>");
        return res.toString();
    }

    /**
     * Undoes getMultiLineHtmlText and strips a few known tags. BR is removed rather than turned
     * back into a newline, so lines come back joined. The lowercase html wrapper is required.
     */
    public static String toPlain(String html)
    {
        if (!html.startsWith("<html>")) throw new IllegalArgumentException("!html.startsWith(\"<html\")");
        if (!html.endsWith("</html>")) throw new IllegalArgumentException("!html.endsWith(\"</html>\")");
        String res = html.substring("<html>".length(), html.length() - "</html>".length());
        res = TextUtils.replaceAll(res, "&amp;", "&");
        res = TextUtils.replaceAll(res, "&lt;", "<");
        res = TextUtils.replaceAll(res, "&gt;", ">");
        res = TextUtils.replaceAll(res, "<NOBR>", "");
        res = TextUtils.replaceAll(res, "</NOBR>", "");
        res = TextUtils.replaceAll(res, "<BR>", "");
        res = TextUtils.replaceAll(res, "<font color=\"blue\">", "");
        res = TextUtils.replaceAll(res, "</font>", "");
        res = TextUtils.replaceAll(res, "<b>", "");
        res = TextUtils.replaceAll(res, "</b>", "");
        return res;

    }

    /**
     * Merge plain text with line breaks with html containing the same text
     * without line breaks.
     *
     * @param plainWithLineBrakes text with line breaks
     * @param originalHtml html without line breaks
     * @return the html with a line break tag at every line break of the plain text
     */
    public static String mergeHtml(String plainWithLineBrakes, String originalHtml)
    {
        StringBuilder res = new StringBuilder(originalHtml.length());
        boolean inTag = false;
        int j = 0;
        // j walks the plain text in step with the visible html characters; characters inside tags
        // do not advance it.
        for (int i = 0, n = originalHtml.length(); i < n; i++)
        {
            char ch = originalHtml.charAt(i);
            if (ch == '<')
            {
                inTag = true;
                res.append('<');
            }
            else if (ch == '>')
            {
                inTag = false;
                res.append('>');
            }
            else if (inTag)
            {
                // copy
                res.append(ch);
            }
            else if (ch == '&')
            {
                // an entity such as &lt; is one visible character, a line break may come before it
                if (plainWithLineBrakes.charAt(j) == '\n')
                {
                    res.append("<BR>");
                    j++;
                }
                int end = originalHtml.indexOf(';', i);
                if (end == -1) end = i;
                res.append(originalHtml, i, end + 1);
                i = end;
                j++;
            }
            else
            {
                // The plain text must hold the same visible characters in the same order,
                // otherwise breaks land in the wrong place or charAt throws.
                if (plainWithLineBrakes.charAt(j) == '\n')
                {
                    // add line break
                    res.append("<BR>");
                    j++;
                }
                res.append(ch);
                j++;
            }
        }
        return res.toString();
    }

}
