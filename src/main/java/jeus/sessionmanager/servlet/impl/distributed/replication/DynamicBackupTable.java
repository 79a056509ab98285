/*
 * Maintains the current pairing of each primary server with its backup, plus every backup each
 * primary has had, most recent first. makeBackupTable sorts the given server list. Only when the
 * sorted list differs from the last one does it bump the version, rebuild the pairing from
 * ServerLocationInfoTable, and push each new backup to the front of that primary's history.
 * Lookups read either the current pairing or a copy of the history, and the print methods render
 * both as text.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfoTable;

public class DynamicBackupTable {
	/**
	 * Entries are added or reordered but never removed, so primaries missing from the current
	 * table remain here.
	 */
	private final ConcurrentHashMap<String, LinkedList<String>> DYNAMIC_BACKUP_TABLE = new ConcurrentHashMap<String, LinkedList<String>>();
	/**
	 * Emptied and refilled on each rebuild, and left empty when fewer than two servers are given.
	 */
	private final Hashtable<String, String> BACKUP_TABLE = new Hashtable<String, String>();

	private String scope;
	/**
	 * Null until the first rebuild, so the first makeBackupTable call always rebuilds and sets the
	 * version to 1.
	 */
	private ArrayList beforeSortedList;

	/**
	 * Stays within 0 to Integer.MAX_VALUE - 1, because the next rebuild after Integer.MAX_VALUE -
	 * 1 resets it to 0.
	 */
	private int tableVersion = 0;
	
	public DynamicBackupTable() {
	}
	
	public String getBackupServer(String targetServer) {
		if (targetServer == null)
			return null;

		return BACKUP_TABLE.get(targetServer);
	}


	public synchronized Iterator<String> getBackupServerIterator(String targetServer) {
		if (targetServer == null) {
			return null;
		}
		LinkedList<String> list = DYNAMIC_BACKUP_TABLE.get(targetServer);
		if (list != null && !list.isEmpty()) {
			// Starts at the most recent backup for this primary; a copy, so a later rebuild
			// does not change what the caller iterates.
			return new ArrayList<String>(list).iterator();
		}
		return null;
	}
	
	public void setTableScope(String scope) {
		this.scope = scope;
	}
		
	/**
	 * For example, A's history [B] with new backup C becomes [C, B], and B returning later gives
	 * [B, C]; remove before addFirst keeps one copy of each backup.
	 */
	private void updateBackupTable(Hashtable<String, String> table) {
		for (Map.Entry<String, String> e : table.entrySet()) {
			String server = e.getKey();
			String backup = e.getValue();
			LinkedList<String> backupLists = DYNAMIC_BACKUP_TABLE.get(server);
			if (backupLists == null) {
				backupLists = new LinkedList<String>();
				DYNAMIC_BACKUP_TABLE.put(server, backupLists);
			}
			backupLists.remove(backup);
			backupLists.addFirst(backup);
		}
	}
	
	/**
	 * Arrays.sort requires mutually Comparable elements, and sorting makes the change check ignore
	 * input order.
	 */
	private List sortList(List target) {
		Object[] objects = target.toArray();
		Arrays.sort(objects);
		
		List sortedList = new ArrayList();
		Collections.addAll(sortedList, objects);

		return sortedList;
	}
	
	private synchronized String makeupFlexibleBackupTable(List serverLocationInfoList) {
		List sortedServerLocationInfoList = sortList(serverLocationInfoList);
		// The same servers given in any order compare equal, so the existing table is returned and
		// the version is not bumped.
		if (!sortedServerLocationInfoList.equals(beforeSortedList)) {
			if (tableVersion == Integer.MAX_VALUE -1) {
				tableVersion = 0;
			} else {
				tableVersion++;
			}
			ServerLocationInfoTable locationInfoTable = new ServerLocationInfoTable(sortedServerLocationInfoList);
			BACKUP_TABLE.clear();
			
			// fewer than two servers: no backup pairs
			if (sortedServerLocationInfoList.size() < 2) {
				// The history is not touched here, so its primaries are then printed under
				// Previous.
				beforeSortedList = new ArrayList(sortedServerLocationInfoList);
				return printTable();
			}

			BACKUP_TABLE.putAll(locationInfoTable.getBackupTable());
			updateBackupTable(BACKUP_TABLE);
			beforeSortedList = new ArrayList(sortedServerLocationInfoList);
			
			sortedServerLocationInfoList.clear();
			return printTable();
		}
		return printTable();
	}
	
	/**
	 * Previous lists history primaries absent from the current table, each with its whole history;
	 * rows follow HashSet order, not sorted order.
	 */
	public String printTable() {
		StringBuilder builder = new StringBuilder(2048);
		Set currentKeySet = new HashSet(BACKUP_TABLE.keySet());
		Set dynamicKeySet = new HashSet(DYNAMIC_BACKUP_TABLE.keySet());
		dynamicKeySet.removeAll(currentKeySet);
		if (scope == null) {
			builder.append("<< Dynamic Session Backup Table ( domain-wide-shared ) >> ").append("\n");
		} else {
			builder.append("<< Dynamic Session Backup Table ( " + scope + " ) >>").append("\n");
		}
		builder.append("- Current : ").append("\n");
		if (!currentKeySet.isEmpty()) {
			String key;
			for (Iterator i = currentKeySet.iterator(); i.hasNext(); ) {
				key = (String) i.next();
				builder.append("\t- primary=").append(key)
						.append(", backup=").append(BACKUP_TABLE.get(key))
						.append("\n");
			}
		} else {
			builder.append("\tno entry").append("\n");
		}
		if (!dynamicKeySet.isEmpty()) {
			builder.append("- Previous : ").append("\n");
			String key;
			for (Iterator i = dynamicKeySet.iterator(); i.hasNext(); ) {
				key = (String) i.next();
				builder.append("\t- primary=").append(key)
						.append(", backup=").append(DYNAMIC_BACKUP_TABLE.get(key).toString())
						.append("\n");
			}
		}
		return builder.toString();
	}
	
	public String printSimpleTable() {
		StringBuilder builder = new StringBuilder(2048);
		Set currentKeySet = new HashSet(BACKUP_TABLE.keySet());
		if (!currentKeySet.isEmpty()) {
			String key;
			for (Iterator i = currentKeySet.iterator(); i.hasNext(); ) {
				key = (String) i.next();
				builder.append(key).append(" -> ").append(BACKUP_TABLE.get(key)).append("\n");
			}
			// Removes the newline after the last pair.
			builder.setLength(builder.length() - 1);
		}
		else {
			builder.append("no entry");
		}
		return builder.toString();
	}
	
	/**
	 * Same layout as printTable, but the heading omits the scope.
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(2048);
		Set currentKeySet = new HashSet(BACKUP_TABLE.keySet());
		Set dynamicKeySet = new HashSet(DYNAMIC_BACKUP_TABLE.keySet());
		dynamicKeySet.removeAll(currentKeySet);
	
		builder.append("<< Dynamic Session Backup Table >>").append("\n");
		builder.append("- Current : ").append("\n");
		if (!currentKeySet.isEmpty()) {
			String key;
			for (Iterator i = currentKeySet.iterator(); i.hasNext(); ) {
				key = (String) i.next();
				builder.append("\t- primary=").append(key)
						.append(", backup=").append(BACKUP_TABLE.get(key))
						.append("\n");
			}
		} else {
			builder.append("\tno entry").append("\n");
		}
		if (!dynamicKeySet.isEmpty()) {
			builder.append("- Previous : ").append("\n");
			String key;
			for (Iterator i = dynamicKeySet.iterator(); i.hasNext(); ) {
				key = (String) i.next();
				builder.append("\t- primary=").append(key)
						.append(", backup=").append(DYNAMIC_BACKUP_TABLE.get(key).toString())
						.append("\n");
			}
		}
		
		return builder.toString();
	}
	
	public String makeBackupTable(List servers) {
		return makeupFlexibleBackupTable(servers);
	}
	
	/**
	 * Shares the lock with the rebuild, so it returns the value set by the last completed rebuild.
	 */
	public synchronized int getBackupTableVersion() {
		return tableVersion;
	}
}
