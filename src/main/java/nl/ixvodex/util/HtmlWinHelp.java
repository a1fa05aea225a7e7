package nl.ixvodex.util;

import java.awt.Window;
import java.io.File;

import org.apache.log4j.Logger;

/**
 * Help that calls HtmlHelpA in hhctrl.ocx.
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class HtmlWinHelp implements Help
{
    private final static Logger log = Logger.getLogger(HtmlWinHelp.class);

    private static final int HH_CLOSE_ALL = 0x12;
    private static final int HH_GET_WIN_HANDLE = 0x6;
    private static final int HH_GET_WIN_TYPE = 0x5;
    private static final int HH_DISPLAY_TEXT_POPUP = 0xe;
    private static final int HH_SET_WIN_TYPE = 0x4;
    private static final int HH_DISPLAY_TOPIC = 0x0;
    private static final int HH_HELP_CONTEXT = 0xF;
    private static final int HH_TP_HELP_CONTEXTMENU = 0x10;
    private static final int HH_TP_HELP_WM_HELP = 0x11;
    private static final int HH_ALINK_LOOKUP = 0x13;
    private static final int HH_KEYWORD_LOOKUP = 0xD;
    private static final int HH_DISPLAY_INDEX = 0x2;
    private static final int HH_DISPLAY_SEARCH = 0x3;
    private static final int HH_DISPLAY_TOC = 0x1;
    private static final int HH_GET_LAST_ERROR = 0x14;
    private static final int HH_SYNC = 0x9;
    private static final int HH_INITIALIZE = 0x1C;
    private static final int HH_PRETRANSLATEMESSAGE = 0xfd;
    private static final int HH_UNINITIALIZE = 0x1D;

    // Bound to HtmlHelpA in hhctrl.ocx, so this help only works where that Windows library loads.
    private static final NativeFunction dll_htmlHelp = new NativeFunction("hhctrl.ocx", "HtmlHelpA");

    private static int winHelp(int hWnd, String lpHelpFile, int wCommand, Object dwData)
    {
        return dll_htmlHelp.invokeInt(hWnd, lpHelpFile, wCommand, dwData);
    }

    private final File file;

    /**
     * Construct a new help file.
     *
     * @param path path of the help file
     */
    public HtmlWinHelp(String path)
    {
        this(new File(path));
    }

    /**
     * Construct a new help file.
     *
     * @param file help file
     */
    public HtmlWinHelp(File file)
    {
        this.file = file;
    }

    /**
     * Show help for the specified topic.
     *
     * @param window  parent window
     * @param topicIntId the topic to display
     * @param topicStringId not used
     */
    public void showTopic(Window window, int topicIntId, String topicStringId)
    {
        // Without a window, 0 is passed as the owner handle.
        int hWnd = window == null ? 0 : WindowUtils.getHWnd(window);
        // A 0 result counts as failure and is only logged; no exception reaches the caller.
        int res = winHelp(hWnd, file.getPath(), HH_HELP_CONTEXT, topicIntId);
        if (res == 0)
        {
            log.error("HtmlWinHelp.Error: Can not display topic " + topicIntId + " in " + file);
        }
    }


    /**
     * Get the last error code for winhelp
     *
     * @return Error.
     */
    public static int getLastErrorCode()
    {
        // Filled by the native call; the error code is read from the second slot.
        int[] dwData = new int[3];
        dwData[0] = 12;
        winHelp(0, null, HH_GET_LAST_ERROR, dwData);
        return dwData[1];
    }


    /**
     * Show the table of contents.
     *
     * @param window parent window
     */
    public void showTableOfContents(Window window)
    {
        int hWnd = window == null ? 0 : WindowUtils.getHWnd(window);
        // As in showTopic, failure is only logged.
        int res = winHelp(hWnd, file.getPath(), HH_DISPLAY_TOC, null);
        if (res == 0)
        {
            log.error("HtmlWinHelp.Error: Can not display table of contents of " + file);
        }
    }

}
