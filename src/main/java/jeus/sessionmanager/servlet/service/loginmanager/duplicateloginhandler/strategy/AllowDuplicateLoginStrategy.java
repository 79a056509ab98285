/*
 * Lets both logins stand: on a duplicate it logs the earlier session ID, stores the newer session
 * ID as the user's entry in loginInfo and returns null instead of a session ID.
 */
package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.strategy;

import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.AbstractDuplicateLoginHandleStrategy;

public class AllowDuplicateLoginStrategy extends AbstractDuplicateLoginHandleStrategy {

	public String doHandleDuplicateLogin(String loginManagerScope,
			ConcurrentHashMap loginInfo, String userName,
			String beforeCreatedSessionId, String afterCreatedSessionId) {
		//duplicate login
		if (logger.isLoggable(JeusMessage_LoginManager._45103_LEVEL)) {
			logger.log(JeusMessage_LoginManager._45103_LEVEL, JeusMessage_LoginManager._45103, new String[]{loginManagerScope, beforeCreatedSessionId});
		}
		// Overwrites any existing entry for userName, so the map always ends up holding the latest
		// session.
		loginInfo.put(userName, afterCreatedSessionId);
		return null;
	}

	@Override
	public String doUpdateDuplicateLogin(String loginManagerScope,
			ConcurrentHashMap loginInfo, String userName,
			String beforeCreatedSessionId, String afterCreatedSessionId) {
		// Same map update as the handle path, without the log message.
		loginInfo.put(userName, afterCreatedSessionId);
		return null;
	}
}
