/*
 * Checks how DynamicBackupTable gives each member a backup server from a list of
 * ServerLocationInfo name and location pairs. The members form a ring in name order whatever order
 * they arrive in, and a rebuild, which raises the version by one, happens only when the member set
 * changes. A server at another location is chosen ahead of one at the same location.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;
import org.junit.Test;

public class DynamicBackupTableTest {

    /**
     * Every server in the returned list has the one location, and the list keeps the order of the
     * names given.
     */
    private static List<ServerLocationInfo> servers(String location, String... names) {
        List<ServerLocationInfo> list = new ArrayList<>();
        for (String name : names) {
            list.add(new ServerLocationInfo(name, location));
        }
        return list;
    }

    @Test
    public void threeServersFormARingThatClosesWhenOneLeaves() {
        DynamicBackupTable table = new DynamicBackupTable();
        // Listed as 3, 1, 2, yet the ring still runs server1 to server2 to server3 and back to
        // server1.
        table.makeBackupTable(servers("127.0.0.1", "server3", "server1", "server2"));
        assertEquals("server2", table.getBackupServer("server1"));
        assertEquals("server3", table.getBackupServer("server2"));
        assertEquals("server1", table.getBackupServer("server3"));
        int version = table.getBackupTableVersion();

        // the same members again, in another order and with fresh counts: no rebuild
        table.makeBackupTable(servers("127.0.0.1", "server2", "server3", "server1"));
        assertEquals(version, table.getBackupTableVersion());

        // With server3 gone, the two left back up on each other and server3 has no backup.
        table.makeBackupTable(servers("127.0.0.1", "server1", "server2"));
        assertEquals(version + 1, table.getBackupTableVersion());
        assertEquals("server2", table.getBackupServer("server1"));
        assertEquals("server1", table.getBackupServer("server2"));
        assertEquals(null, table.getBackupServer("server3"));
        // Server2's iterator yields its current backup, server1, then server3, its backup in the
        // previous table.
        Iterator<String> history = table.getBackupServerIterator("server2");
        assertEquals(Arrays.asList("server1", "server3"), Arrays.asList(history.next(), history.next()));
    }

    @Test
    public void backupsPreferAnotherLocation() {
        DynamicBackupTable table = new DynamicBackupTable();
        List<ServerLocationInfo> list = servers("hostA", "a1", "a2");
        list.addAll(servers("hostB", "b1"));
        // Both hostA servers back up on b1, the only server at another location, rather than on
        // each other; b1 backs up on a1.
        table.makeBackupTable(list);
        assertEquals("b1", table.getBackupServer("a1"));
        assertEquals("a1", table.getBackupServer("b1"));
        assertEquals("b1", table.getBackupServer("a2"));
    }
}
