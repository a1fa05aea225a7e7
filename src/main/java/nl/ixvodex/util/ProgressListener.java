/*
 * Listener notified of a task's percent progress with a message, and of its completion.
 */
package nl.ixvodex.util;

import java.util.EventListener;

public interface ProgressListener extends EventListener
{
    public void onProgressComplete(Object taskId);
    public void onProgress(Object taskId, int percent, String message);
}
