/*
 * Immutable value holding a creation time, host name, application name, user name, OS user name
 * and a wait duration in milliseconds, with toString printing them all on one line.
 */
package nl.ixvodex.util.sql;

import java.util.Date;

import nl.ixvodex.util.DateUtils;

public class ServerConnectionInfo {
    private final long creationTime;
    private final String hostName;
    private final String applicationName;
    private final String userName;
    private final String osUserName;
    private final long currentWaitMillis;

    public ServerConnectionInfo(final long creationTime, final String hostName, final String applicationName, final String userName, final String osUserName, final long currentWaitMillis) {
        this.creationTime = creationTime;
        this.hostName = hostName;
        this.applicationName = applicationName;
        this.userName = userName;
        this.osUserName = osUserName;
        this.currentWaitMillis = currentWaitMillis;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getHostName() {
        return hostName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getUserName() {
        return userName;
    }

    public String getOsUserName() {
        return osUserName;
    }

    public long getCurrentWaitMillis() {
        return currentWaitMillis;
    }

    @Override
    public String toString() {
        // creationTime is read as epoch milliseconds and printed through Date.toString in the
        // JVM's default time zone. The wait duration is formatted by DateUtils, and null names are
        // printed as 'null'.
        return "creation time:" + new Date(creationTime) +
                ", host name:'" + hostName + '\'' +
                ", application name:'" + applicationName + '\'' +
                ", user name='" + userName + '\'' +
                ", os user name='" + osUserName + '\'' +
                ", waiting for=" + DateUtils.formatTimeSpanMillis(currentWaitMillis);
    }
}
