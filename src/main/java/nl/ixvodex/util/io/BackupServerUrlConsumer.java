/*
 * Receives fallback server URLs and a connection timeout.
 */
package nl.ixvodex.util.io;

import java.net.URL;

public interface BackupServerUrlConsumer {
    void setBackupServerUrls(URL[] urls);

    void setConnectionTimeout(int timeout);
}
