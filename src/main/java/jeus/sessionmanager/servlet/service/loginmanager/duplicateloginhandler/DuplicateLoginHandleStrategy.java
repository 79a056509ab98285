/*
 * Contract for duplicate-login strategies: both methods receive the scope, a login map, the user
 * name, and the earlier and newer session IDs, and each implementation chooses which String, or
 * null, to return.
 */
package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler;

import java.util.concurrent.ConcurrentHashMap;

public interface DuplicateLoginHandleStrategy {
	public String handleDuplicateLogin(String loginManagerScope, ConcurrentHashMap loginInfo, String userName, String beforeCreatedSessionId, String afterCreatedSessionId);
	
	public String updateDuplicateLogin(String loginManagerScope,	ConcurrentHashMap loginInfo, String userName, String beforeCreatedSessionId, String afterCreatedSessionId);
}
