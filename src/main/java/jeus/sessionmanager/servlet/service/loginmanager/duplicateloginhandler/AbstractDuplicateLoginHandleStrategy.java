/*
 * Template base for duplicate-login strategies: both public entry points pass their arguments
 * unchanged to abstract hooks that subclasses implement, and return whatever the hook returns.
 * handleDuplicateLogin first logs the scope, user name and both session IDs when that message
 * level is enabled. The protected logger field is shared by subclasses for their own messages.
 */
package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler;

import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.util.logging.JeusLogger;

public abstract class AbstractDuplicateLoginHandleStrategy implements DuplicateLoginHandleStrategy {
	protected JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
	
	@Override
	public String handleDuplicateLogin(String loginManagerScope, ConcurrentHashMap loginInfo, String userName, String beforeCreatedSessionId, String afterCreatedSessionId) {
		// The level check comes before building the argument array, so no array is created when
		// this message is filtered out.
		if (logger.isLoggable(JeusMessage_LoginManager._45101_LEVEL))
			logger.log(JeusMessage_LoginManager._45101_LEVEL, JeusMessage_LoginManager._45101, new String[]{loginManagerScope, userName, beforeCreatedSessionId, afterCreatedSessionId});	
		return doHandleDuplicateLogin(loginManagerScope, loginInfo, userName, beforeCreatedSessionId, afterCreatedSessionId);
	}

	@Override
	public String updateDuplicateLogin(String loginManagerScope, ConcurrentHashMap loginInfo, String userName, String beforeCreatedSessionId, String afterCreatedSessionId) {
		// Unlike handleDuplicateLogin, nothing is logged here before delegating.
		return doUpdateDuplicateLogin(loginManagerScope, loginInfo, userName, beforeCreatedSessionId, afterCreatedSessionId);
	}

	/**
	 * Subclass hook; the returned session ID, or null, goes straight back to the caller of
	 * handleDuplicateLogin.
	 */
	public abstract String doHandleDuplicateLogin(String loginManagerScope, ConcurrentHashMap loginInfo, String userName, String beforeCreatedSessionId, String afterCreatedSessionId);
	
	public abstract String doUpdateDuplicateLogin(String loginManagerScope, ConcurrentHashMap loginInfo, String userName, String beforeCreatedSessionId, String afterCreatedSessionId);
}
