/*
 * Buffers serialized session data by id for one backup batch, accepting entries only while enabled
 * and below a size limit. Calling get closes the list for good and hands out the live map, so
 * producers and the consumer share it through this object's monitor.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DistributedBackupList<T> {
    private volatile boolean enable = true; 
    private Map<String, T> backupData = new HashMap<String, T>();
    /**
     * Counted in entries; the default constructor leaves it at 0, so only forced adds can succeed.
     */
    private int backupUnit;

    public DistributedBackupList() { }

    public DistributedBackupList(int backupUnit) {
        this.backupUnit = backupUnit;
    }

    public synchronized boolean add(String id, T element) {
        if (enable && backupData.size() < backupUnit){
            // A repeated id replaces its earlier value.
            backupData.put(id, element);
            return true;
        }
        return false;
    }

    public synchronized boolean add(String id, T element, boolean force) {
        // Forced adds skip the size limit but still fail once get has been called.
        if (force){
            if (enable){
                backupData.put(id, element);
                return true;
            } else {
                return false;
            }
        }

        return add(id, element);
    }

    public synchronized boolean add(Map sessions){
        // The limit is checked before inserting, so a bulk add can push the size past backupUnit:
        // with backupUnit 2 and one entry stored, adding a five-entry map succeeds and leaves six.
        if (enable && backupData.size() < backupUnit){
            backupData.putAll(sessions);
            return true;
        }
        return false;
    }

    public synchronized boolean add(Collection<Map.Entry<String, T>> sessions){
        if (enable && backupData.size() < backupUnit){
            for (Map.Entry<String, T> sessionEntry : sessions) {
                backupData.put(sessionEntry.getKey(), sessionEntry.getValue());
            }
            return true;
        }

        return false;
    }

    private void disable(){
        enable = false;
    }

    public synchronized Map<String, T> get(){
        // Disabled before returning so no later add can change the map while the caller drains it.
        disable();
        return backupData;
    }
}
