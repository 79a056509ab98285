/*
 * Callbacks through which SessionSCFService reports members joining, rejoining, stopping or
 * failing, and passes on decoded three-part messages.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

public interface SessionSCFActiveEventListener {
	public void onSessionManagerReady(String addr);

	public void onSessionManagerReconnect(String addr);

	public void onSessionManagerLeftByStop(String addr);

	public void onSessionManagerLeftByFail(String addr);
	
	public void handleMessageFromSCF(String scope, String messageKind, String userId);
}
