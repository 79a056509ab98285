/*
 * Two-level map: the outer map takes a group name to an inner concurrent map of entries.
 * Group-scoped calls touch one inner map; key-only calls walk the groups in the outer map's
 * iteration order and stop at the first hit.
 */
package jeus.sessionmanager.servlet.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries kept in named groups, one live concurrent map per group. Lookups and removals without a
 * group name search every group. Group views are copies, so callers may change the map while using them.
 */
public class ConcurrentGroupHashMap<K, V> {
    private final ConcurrentHashMap<String, ConcurrentHashMap<K, V>> groups = new ConcurrentHashMap<>();

    public V put(String group, K key, V value) {
        // computeIfAbsent creates a group's map at most once even when two threads put to a new
        // group together.
        return groups.computeIfAbsent(group, g -> new ConcurrentHashMap<>()).put(key, value);
    }

    public V get(String group, K key) {
        ConcurrentHashMap<K, V> map = groups.get(group);
        return (map == null) ? null : map.get(key);
    }

    public V get(K key) {
        for (ConcurrentHashMap<K, V> map : groups.values()) {
            V value = map.get(key);
            // ConcurrentHashMap holds no null values, so null always means absent; with one key in
            // two groups, which value is found depends on group iteration order.
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public V remove(String group, K key) {
        ConcurrentHashMap<K, V> map = groups.get(group);
        return (map == null) ? null : map.remove(key);
    }

    /**
     * Removes from the first group found holding the key only; the same key under another group
     * stays.
     */
    public V remove(K key) {
        for (ConcurrentHashMap<K, V> map : groups.values()) {
            V value = map.remove(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean containsKey(K key) {
        return get(key) != null;
    }

    public int size() {
        int size = 0;
        for (ConcurrentHashMap<K, V> map : groups.values()) {
            size += map.size();
        }
        return size;
    }

    /**
     * Returns the inner maps themselves, unlike groupValues and groupKeySet, so changes through
     * them reach this map.
     */
    public Collection<ConcurrentHashMap<K, V>> getGroups() {
        return groups.values();
    }

    public Collection<V> groupValues(String group) {
        ConcurrentHashMap<K, V> map = groups.get(group);
        return (map == null) ? Collections.emptyList() : new ArrayList<>(map.values());
    }

    public Collection<K> groupKeySet(String group) {
        ConcurrentHashMap<K, V> map = groups.get(group);
        return (map == null) ? Collections.emptyList() : new ArrayList<>(map.keySet());
    }

    public List<String> getGroupNames() {
        return new ArrayList<>(groups.keySet());
    }

    /**
     * Drops the group's map outright, and a later put to that name starts a fresh one; removing
     * single keys leaves an empty group in place.
     */
    public void clearGroup(String group) {
        groups.remove(group);
    }

    public void clearAllGroups() {
        groups.clear();
    }
}
