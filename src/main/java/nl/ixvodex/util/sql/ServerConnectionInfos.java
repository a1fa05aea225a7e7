/*
 * Wraps a fixed array of server connection records together with a maximum connection count and
 * answers queries over them. The two filter methods copy the matching records into a new instance
 * that carries the same maximum, so filters can be chained, for example forApplication followed by
 * forOsUser. The name queries return distinct non-null values in HashSet order, so callers must
 * not rely on the order of the returned arrays.
 */
package nl.ixvodex.util.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nl.ixvodex.util.ObjectCounter;
import nl.ixvodex.util.TextUtils;

public class ServerConnectionInfos {
    /**
     * Kept as the constructor received it; size and get index straight into this array.
     */
    private final ServerConnectionInfo[] infos;
    private final int maxConnectionCount;

    public ServerConnectionInfos(ServerConnectionInfo[] infos, int maxConnectionCount) {
        this.infos = infos;
        this.maxConnectionCount = maxConnectionCount;
    }

    public ServerConnectionInfos forApplication(String applicationName) {
        List<ServerConnectionInfo> res = new ArrayList<ServerConnectionInfo>();
        for (ServerConnectionInfo info : infos) {
            if (TextUtils.equals(info.getApplicationName(), applicationName))
                res.add(info);
        }
        return new ServerConnectionInfos(res.toArray(new ServerConnectionInfo[res.size()]), maxConnectionCount);
    }

    public ServerConnectionInfos forOsUser(String osUserName) {
        List<ServerConnectionInfo> res = new ArrayList<ServerConnectionInfo>();
        for (ServerConnectionInfo info : infos) {
            if (TextUtils.equals(info.getOsUserName(), osUserName))
                res.add(info);
        }
        return new ServerConnectionInfos(res.toArray(new ServerConnectionInfo[res.size()]), maxConnectionCount);
    }

    /**
     * Counts each non-null OS user name with the ObjectCounter while collecting the distinct
     * names, then drops names seen fewer than minConnectionCount times. For users a, a, b and a
     * minimum of 2, only a is returned; a minimum of 0 or 1 keeps every non-null name.
     */
    public String[] getOsUserNames(int minConnectionCount) {
        ObjectCounter<String> counter = new ObjectCounter<String>(16);
        Set<String> res = new HashSet<String>();
        for (ServerConnectionInfo info : infos) {
            String userName = info.getOsUserName();
            if (userName != null) {
                counter.increment(userName);
                res.add(userName);
            }
        }
        for (Iterator<String> iterator = res.iterator(); iterator.hasNext(); ) {
            String userName = iterator.next();
            if (counter.count(userName) >= minConnectionCount)
                continue;
            iterator.remove();
        }
        return res.toArray(new String[res.size()]);
    }

    public String[] getHostNames() {
        Set<String> res = new HashSet<String>();
        for (ServerConnectionInfo info : infos) {
            String hostName = info.getHostName();
            if (hostName != null)
                res.add(hostName);
        }
        return res.toArray(new String[res.size()]);
    }

    public int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    public int size() {
        return infos.length;
    }

    public ServerConnectionInfo get(int index) {
        return infos[index];
    }
}
