/*
 * On a duplicate login, and likewise on update, replaces the user's entry in loginInfo with the
 * newer session ID and returns the earlier session ID; only the handle path logs.
 */
package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.strategy;

import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.AbstractDuplicateLoginHandleStrategy;

public class InvalidateBeforeLoginStrategy extends AbstractDuplicateLoginHandleStrategy {

	public String doHandleDuplicateLogin(String loginManagerScope, ConcurrentHashMap loginInfo, String userName,
			String beforeCreatedSessionId, String afterCreatedSessionId) {
		if (logger.isLoggable(JeusMessage_LoginManager._45103_LEVEL)) {
			logger.log(JeusMessage_LoginManager._45103_LEVEL, JeusMessage_LoginManager._45103, new String[]{loginManagerScope, beforeCreatedSessionId});
		}
		
		loginInfo.put(userName, afterCreatedSessionId);
		// The put happens before returning, so after this call the map names afterCreatedSessionId
		// while the caller gets the superseded ID.
		return beforeCreatedSessionId;
	}

	@Override
	public String doUpdateDuplicateLogin(String loginManagerScope,
			ConcurrentHashMap loginInfo, String userName,
			String beforeCreatedSessionId, String afterCreatedSessionId) {
		loginInfo.put(userName, afterCreatedSessionId);
		return beforeCreatedSessionId;
	}
}
