package jeus.sessionmanager.servlet.impl.distributed.network;

/**
 * A server and the location (physical host) it runs on, with the number of servers it backs up
 * while a backup table is built. Equality leaves the count out, so two lists of the same members
 * compare equal however often they were counted.
 */
public class ServerLocationInfo implements Comparable<ServerLocationInfo> {
    private final String serverName;
    private final String location;
    private int backupCount = 0;

    public ServerLocationInfo(String serverName, String location) {
        this.serverName = serverName;
        this.location = location;
    }

    public String getServerName() {
        return serverName;
    }

    public String getLocation() {
        return location;
    }

    public int getBackupCount() {
        return backupCount;
    }

    public void increaseBackupCount() {
        backupCount++;
    }

    @Override
    public int compareTo(ServerLocationInfo other) {
        return serverName.compareTo(other.serverName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServerLocationInfo)) {
            return false;
        }
        ServerLocationInfo other = (ServerLocationInfo) obj;
        return serverName.equals(other.serverName) && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return serverName.hashCode() * 31 + location.hashCode();
    }

    @Override
    public String toString() {
        return serverName + "@" + location;
    }
}
