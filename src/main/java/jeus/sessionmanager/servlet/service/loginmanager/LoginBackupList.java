/*
 * Batches LoginInformation changes for the backup thread. Entries are accepted until get hands out
 * the vector; after that, add returns false while count does not exceed BACKUP_UNIT, and the
 * caller starts a new batch.
 */
package jeus.sessionmanager.servlet.service.loginmanager;

import java.util.List;
import java.util.Vector;

import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;

public class LoginBackupList {
	private volatile boolean disable = false;
	private Vector<LoginInformation> lists = new Vector<LoginInformation>();
	private int count = 0;
	
	public LoginBackupList() {
		
	}

	public synchronized boolean add(LoginInformation information)
	{
		if(disable && count <= JeusLoginManager.BACKUP_UNIT) return false;
		
		lists.add(information);
		return true;
	}
	
	public synchronized boolean add(List informationList)
	{
		if(disable && count <= JeusLoginManager.BACKUP_UNIT) return false;

		lists.addAll(informationList);
		return true;
	}
	
	private void disable()
	{
		disable = true;
	}

	/**
	 * Returns the live vector rather than a copy and closes the batch to further adds, so the
	 * taker sees a fixed set of entries.
	 */
	public synchronized Vector<LoginInformation> get() {
		disable();
		return lists;
	}
}
