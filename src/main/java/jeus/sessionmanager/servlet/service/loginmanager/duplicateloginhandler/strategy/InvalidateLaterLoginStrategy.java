/*
 * Keeps the earlier login: neither method touches loginInfo, and both return the newer session ID,
 * so the user's existing map entry stays in place.
 */
package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.strategy;

import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.AbstractDuplicateLoginHandleStrategy;

public class InvalidateLaterLoginStrategy extends AbstractDuplicateLoginHandleStrategy {

	public String doHandleDuplicateLogin(String loginManagerScope,
			ConcurrentHashMap loginInfo, String userName,
			String beforeCreatedSessionId, String afterCreatedSessionId) {
		if (logger.isLoggable(JeusMessage_LoginManager._45102_LEVEL)) {
			// Only the newer session ID is logged, since that is the one this strategy returns.
			logger.log(JeusMessage_LoginManager._45102_LEVEL, JeusMessage_LoginManager._45102, afterCreatedSessionId);
		}
		
		// No put here, unlike the other strategies; loginInfo keeps whatever session the user
		// already had.
		return afterCreatedSessionId;
	}

	@Override
	public String doUpdateDuplicateLogin(String loginManagerScope,
			ConcurrentHashMap loginInfo, String userName,
			String beforeCreatedSessionId, String afterCreatedSessionId) {
		return afterCreatedSessionId;
	}
}
