/*
 * Keeps lists under group names behind one lock. Every method is synchronized on the instance, so
 * getGroupList hands out snapshots while addAll, remove and removeGroupList change the shared map.
 */
package jeus.sessionmanager.servlet.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists kept under group names. getGroupList returns a copy and never null.
 */
public class GroupArrayList<T> {
    private final Map<String, ArrayList<T>> groups = new HashMap<>();

    public synchronized ArrayList<T> getGroupList(String group) {
        ArrayList<T> list = groups.get(group);
        return (list == null) ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized boolean addAll(String group, Collection<? extends T> items) {
        // The group's list is made on the first add, so adding an empty collection still creates
        // the group and returns false.
        return groups.computeIfAbsent(group, g -> new ArrayList<>()).addAll(items);
    }

    /**
     * Removes the item from whichever group holds it.
     */
    public synchronized boolean remove(T item) {
        for (ArrayList<T> list : groups.values()) {
            if (list.remove(item)) {
                return true;
            }
        }
        return false;
    }

    public synchronized ArrayList<T> removeGroupList(String group) {
        return groups.remove(group);
    }
}
