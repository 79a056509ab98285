/*
 * Assigns each server a backup server, preferring one at a different location. The constructor
 * groups the server list into one column per distinct location, with locations in sorted order and
 * servers in list order. getBackupTable reads that grid row by row to build a ring whose
 * neighbours come from different columns, maps each ring member to the next one, and gives every
 * leftover server a backup chosen by lowest backup count. Each choice increments the chosen
 * server's count on the shared ServerLocationInfo objects, so a later call starts from the counts
 * the previous call left behind.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ServerLocationInfoTable {
    /**
     * Height of the grid, the size of the largest location column; initColumnSize is the number of
     * distinct locations.
     */
    int initRowSize;
    int initColumnSize;
    private ArrayList sortedServerRoutingInfoList;
    private ArrayList<ArrayList<ServerLocationInfo>> locationColumns = new ArrayList<ArrayList<ServerLocationInfo>>();

    public ServerLocationInfoTable(List sortedServerRoutingInfoList) {
        this.sortedServerRoutingInfoList = new ArrayList(sortedServerRoutingInfoList);
        int nodeSize = 0;
        List locationList = new ArrayList();
        Iterator iter = sortedServerRoutingInfoList.iterator();
        while (iter.hasNext()) {
            ServerLocationInfo info = (ServerLocationInfo) iter.next();
            String location = info.getLocation();
            if (!locationList.contains(location)) {
                locationList.add(location);
                nodeSize++;
            }
        }
        // Arrays.sort puts the location strings in lexicographic order, which fixes the column
        // order and so where the ring starts.
        locationList = sortList(locationList);
        int biggestServerSize = 0;
        Iterator iter1 = locationList.iterator();
        while (iter1.hasNext()) {
            String targetLocation = (String) iter1.next();
            int localServerSize = 0;
            ArrayList<ServerLocationInfo> locationServers = new ArrayList<ServerLocationInfo>();
            Iterator serverIter = sortedServerRoutingInfoList.iterator();
            while (serverIter.hasNext()) {
                ServerLocationInfo info = (ServerLocationInfo) serverIter.next();
                String location = info.getLocation();
                if (targetLocation.equals(location)) {
                    locationServers.add(info);
                    localServerSize++;
                }
            }
            this.locationColumns.add(locationServers);
            if (biggestServerSize < localServerSize)
                biggestServerSize = localServerSize;
        }
        this.initRowSize = biggestServerSize;
        this.initColumnSize = nodeSize;
    }

    public Hashtable getBackupTable() {
        ArrayList mainCircleList = new ArrayList();
        ServerLocationInfo data;
        ServerLocationInfo firstData = getTableData(0, 0);
        int beforeColumn = Integer.MAX_VALUE;
        // Trace with columns A:[a1,a2] and B:[b1]: row 0 adds a1 then b1, row 1 adds a2 and skips
        // the empty B cell, giving [a1,b1,a2]. The whole walk stops when the next non-empty cell
        // is in the same column as the previous pick, as happens with a single column after its
        // first server.
        for (int row = 0; row < this.initRowSize; row++) {
            for (int column = 0; column < this.initColumnSize; column++) {
                data = getTableData(column, row);
                if (data == null) {
                    continue;
                }
                if (beforeColumn == column) {
                    row = this.initRowSize;
                    break;
                }
                beforeColumn = column;
                mainCircleList.add(data);
            }
        }
        ServerLocationInfo lastData = (ServerLocationInfo) mainCircleList.get(mainCircleList.size() - 1);
        // The ring wraps from last to first, so a last entry that shares the first entry's
        // location is dropped; in the trace a2 leaves and the ring is a1 to b1 to a1. With a
        // single location the only entry is removed and the ring is empty.
        if (firstData.getLocation().equals(lastData.getLocation())) {
            mainCircleList.remove(lastData);
        }
        Hashtable circleTable = makeCircularTable(mainCircleList);
        int positionCounter = 0;
        Iterator iter = this.sortedServerRoutingInfoList.iterator();
        while (iter.hasNext()) {
            ServerLocationInfo serverLocationInfo = (ServerLocationInfo) iter.next();
            if (!mainCircleList.contains(serverLocationInfo)) {
                // Leftover servers alternate between forward and backward tie-breaking; in the
                // trace a2 is leftover, its only other-location candidate b1 becomes its backup,
                // and b1's count rises to 2.
                Boolean isForward = positionCounter % 2 == 0;
                ServerLocationInfo backupServerLocationInfo = chooseBackupServerRoutingInfo(isForward, serverLocationInfo, this.sortedServerRoutingInfoList);
                // Null comes back when the target is the only server in the list; it then gets no
                // entry, but positionCounter still advances.
                if (backupServerLocationInfo != null) {
                    backupServerLocationInfo.increaseBackupCount();
                    circleTable.put(serverLocationInfo.getServerName(), backupServerLocationInfo.getServerName());
                }
                positionCounter++;
            }
        }
        return circleTable;
    }

    private ServerLocationInfo chooseBackupServerRoutingInfo(Boolean isForward, ServerLocationInfo targetServerLocationInfo, List sortedServerLocationInfoList) {
        List sameLocationServers = new ArrayList();
        List otherLocationServers = new ArrayList();
        ServerLocationInfo backupServerInfo;
        Iterator iter = sortedServerLocationInfoList.iterator();
        while (iter.hasNext()) {
            ServerLocationInfo serverLocationInfo = (ServerLocationInfo) iter.next();
            if (targetServerLocationInfo == serverLocationInfo)
                continue;
            if (serverLocationInfo.getLocation().equals(targetServerLocationInfo.getLocation())) {
                sameLocationServers.add(serverLocationInfo);
            } else {
                otherLocationServers.add(serverLocationInfo);
            }
        }
        // Servers at other locations are the candidate pool whenever any exist; same-location
        // servers are used only when none do.
        if (otherLocationServers.isEmpty()) {
            backupServerInfo = chooseBackupServerWithCount(isForward, sameLocationServers);
        } else
            backupServerInfo = chooseBackupServerWithCount(isForward, otherLocationServers);
        return backupServerInfo;
    }

    private ServerLocationInfo chooseBackupServerWithCount(Boolean isForward, List serverRoutingInfoList) {
        ServerLocationInfo backupServerLocationInfo = null;
        Iterator iter = serverRoutingInfoList.iterator();
        while (iter.hasNext()) {
            ServerLocationInfo targetLocationInfo = (ServerLocationInfo) iter.next();
            if (isForward) {
                // Strict > keeps the earliest of the lowest-count candidates, while the >= below
                // moves to the latest; with counts [1,0,0], forward picks the second entry and
                // backward picks the third. An empty list yields null.
                if (backupServerLocationInfo == null || backupServerLocationInfo.getBackupCount() > targetLocationInfo.getBackupCount()) {
                    backupServerLocationInfo = targetLocationInfo;
                }
            } else {
                if (backupServerLocationInfo == null || backupServerLocationInfo.getBackupCount() >= targetLocationInfo.getBackupCount()) {
                    backupServerLocationInfo = targetLocationInfo;
                }
            }
        }
        return backupServerLocationInfo;
    }

    private Hashtable makeCircularTable(List sortedServers) {
        Hashtable circularTable = new Hashtable();
        if (sortedServers.size() < 1) {
            return circularTable;
        }

        // Each server maps to the next, and that next server gains one backup count; [a1,b1,c1]
        // gives a1->b1 and b1->c1, then c1->a1 below. A single-entry list maps its server to
        // itself.
        for (int i = 0; i + 1 < sortedServers.size(); i++) {
            ServerLocationInfo primary = (ServerLocationInfo) sortedServers.get(i);
            ServerLocationInfo backup = (ServerLocationInfo) sortedServers.get(i + 1);
            circularTable.put(primary.getServerName(), backup.getServerName());
            backup.increaseBackupCount();
        }

        ServerLocationInfo last = (ServerLocationInfo) sortedServers.get(sortedServers.size() - 1);
        ServerLocationInfo first = (ServerLocationInfo) sortedServers.get(0);
        circularTable.put(last.getServerName(), first.getServerName());
        first.increaseBackupCount();

        return circularTable;
    }

    public ServerLocationInfo getTableData(int targetColumn, int targetRow) {
        ArrayList<ServerLocationInfo> targetMachineServers;
        // Returns null for a row past the end of its column, which is how the ring walk skips
        // short columns.
        if (this.locationColumns.size() < targetColumn)
            return null;
        targetMachineServers = this.locationColumns.get(targetColumn);
        if (targetMachineServers == null || targetMachineServers.isEmpty()) return null;
        else if (targetMachineServers.size() > targetRow)
            return targetMachineServers.get(targetRow);
        else
            return null;
    }

    private List sortList(List target) {
        Object[] objs = target.toArray();
        Arrays.sort(objs);
        List sortedList = new ArrayList();
        for (int i = 0; i < objs.length; i++) {
            sortedList.add(objs[i]);
        }
        objs = null;
        return sortedList;
    }
}
