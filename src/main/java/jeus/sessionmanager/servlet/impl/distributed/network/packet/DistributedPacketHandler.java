/*
 * Receives packets from peer servers over a transport, decodes them, and dispatches each by opcode
 * to a handler that turns the same packet object into the reply, whose bytes go back to the
 * transport. Three shared maps tie things together: one maps connection addresses to peer server
 * names, one maps target names to registered session or login managers, and one holds pending
 * dump-backup and fail-back requests until their manager registers. A piggyback request whose
 * payload does not decode as a packet is taken as the peer announcing its server name, which later
 * logging and failure tracking use. Subclasses supply the ping, backup, replicate, remove, dump
 * and fail-back handlers, while login-related opcodes get an error reply unless a subclass
 * overrides them. When a connection fails, every registered distributed session manager is told
 * which peer failed.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jeus.net.connection.CrossConnectionException;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.jeus.JEUSPiggyBackRequest;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

abstract public class DistributedPacketHandler implements SessionNetworkConstants {

	protected final static JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
	/**
	 * Appended to a manager name to form a second key in dumpBackupRequests that marks a pending
	 * fail-back rather than a dump backup; registerSessionManager checks both keys.
	 */
	final static String FAIL_BACK_SUFFIX = "_FB";
	/**
	 * Maps a transport's remote address to the peer server name, filled only by setServerName;
	 * lookups give null until the peer has announced itself, so logs and failure tracking may see
	 * a null name.
	 */
	ConcurrentHashMap<String, String> remoteAddressMap;
	/**
	 * Pending requests keyed by manager name or name plus FAIL_BACK_SUFFIX, with the requesting
	 * server as value; registerSessionManager removes and replays them.
	 */
	ConcurrentHashMap<String, String> dumpBackupRequests;
	/**
	 * Raw map holding session managers under their name and login managers under name plus "_LM",
	 * so values are of mixed type and each lookup casts.
	 */
	private ConcurrentHashMap managerMap;
	/**
	 * A null argument gives a fresh empty map; otherwise the given map is used as is, so
	 * registrations through it are shared with its other holders.
	 */
	DistributedPacketHandler(ConcurrentHashMap managerMap) {
		if(managerMap == null) {
			this.managerMap = new ConcurrentHashMap();
		} else {
			this.managerMap = managerMap;
		}
		dumpBackupRequests = new ConcurrentHashMap();
		remoteAddressMap = new ConcurrentHashMap();
	}

	public void destroy() {
		// Every method that reads managerMap dereferences it, so registration, lookup and
		// handleException must not be called after this.
		managerMap = null;
	}

	/**
	 * Returns the encoded reply, or null when there is nothing to send; on an undecodable packet
	 * or a failure escaping dispatch, the transport is stopped before returning null.
	 */
	public Object handleSessionRequest(Transport transport, Request request) {
		// Read before decoding so failure logs can name the peer; it is null for the announcement
		// message itself.
		String originalServerName = remoteAddressMap.get(transport.getRemoteAddress());
		SessionPacket receivePacket;
		try {
			receivePacket = SessionPacket.recv(request.getMessage());
		} catch (Exception e) {
			// A piggyback payload that fails to decode is treated as a plain String carrying the
			// sender's server name.
			if (request instanceof JEUSPiggyBackRequest) {
				originalServerName = (String) request.getMessage();
				if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101_LEVEL,
							JeusMessage_Session_Distributed.ConnectionAllowedFrom_2101, originalServerName);
				}
				// Records the name so later packets from the same address are attributed to this
				// server.
				setServerName(transport.getRemoteAddress(), originalServerName);
				return null;
			} else {
				if (logger.isLoggable(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL,
							JeusMessage_Session_Distributed.HandleMessageFailed_2190, originalServerName,
							new IOException("The message is null or has an invalid header length."));
				}
				// Any other undecodable message closes the connection; errors from stopping are
				// printed and swallowed so the method still returns null.
				try {
					transport.stop();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				return null;
			}
		}

		try {
			// Handler exceptions are already turned into error replies inside handleSessionPacket,
			// so this catch sees only failures outside that switch, such as encoding the reply.
			return handleSessionPacket(receivePacket, transport);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.HandleMessageFailed_2190_LEVEL,
						JeusMessage_Session_Distributed.HandleMessageFailed_2190, originalServerName, e);
			}
			try {
				transport.stop();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Returns null without dispatching when the connection is already down, which
	 * handleSessionRequest passes on as no reply.
	 */
	private ByteArray[] handleSessionPacket(SessionPacket receivePacket, Transport transport) {
		if (!transport.isConnected()) {
			return null;
		}
		String originalServerName = remoteAddressMap.get(transport.getRemoteAddress());

		int opcode = receivePacket.getOpcode();

		SessionPacket replyPacket;
		try {
			// Each handler reuses receivePacket as its reply, changing its opcode to the request
			// opcode plus REPLY on success or plus EREPLY on error.
			switch (opcode) {
			case PING_REQ:
				replyPacket = handlePingSession(receivePacket, transport);
				break;
			case FIND_SESSION:
				replyPacket = handleFindSession(receivePacket, transport);
				break;
			case REMOVE_SESSION:
				replyPacket = handleRemoveSession(receivePacket, transport);
				break;
			case BACKUP_SESSION:
				replyPacket = handleBackupSession(receivePacket, transport);
				break;
			case UPDATE_SESSION:
				replyPacket = handleUpdateSession(receivePacket, transport);
				break;
			case REQUEST_DUMP_BACKUP:
				replyPacket = handleRequestDumpBackup(receivePacket, transport);
				break;
			case REPLICATE_SESSION:
				replyPacket = handleReplicateSession(receivePacket, transport);
				break;
			case REQUEST_FAIL_BACK:
				replyPacket = handleRequestFailBack(receivePacket, transport);
				break;
			case FAIL_BACK_SESSION:
				replyPacket = handleFailBackSession(receivePacket, transport);
				break;
			case REQ_LOGIN:
				replyPacket = handleRequestLogin(receivePacket, transport);
				break;
			case REQ_LOGOUT:
				replyPacket = handleRequestLogout(receivePacket, transport);
				break;
			case REQ_SESSION_ID:
				replyPacket = handleRequestSessionId(receivePacket, transport);
				break;
			case LOGIN_INFO_BACKUP:
				replyPacket = handleLoginInfoBackup(receivePacket, transport);
				break;
			default:
				if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionHasInvalidOpcode_2180_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.ConnectionHasInvalidOpcode_2180_LEVEL,
							JeusMessage_Session_Distributed.ConnectionHasInvalidOpcode_2180, new String[] {
							originalServerName, Integer.toHexString(opcode), receivePacket.getTargetName() });
				}
				// An unknown opcode is answered with an EINVAL error reply instead of closing the
				// connection.
				replyPacket = setErrorSessionPacket(receivePacket, opcode, EINVAL);
				break;
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.ExceptionWhileProcessingPacket_2181_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.ExceptionWhileProcessingPacket_2181_LEVEL,
						JeusMessage_Session_Distributed.ExceptionWhileProcessingPacket_2181,
						new String[] { originalServerName, Integer.toHexString(opcode), receivePacket.getTargetName() }, e);
			}
			replyPacket = setErrorSessionPacket(receivePacket, opcode, EUNEXPECTED);
		}

		return replyPacket.getByteArrayMessage();
	}

	private SessionPacket handleUpdateSession(SessionPacket receivePacket, Transport transport) {
		String originalServerName = remoteAddressMap.get(transport.getRemoteAddress());

		// Checked again because the connection can drop after dispatch began; the peer then gets
		// an EDESTROYED error reply.
		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
						JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182, new String[] {
						originalServerName, Integer.toHexString(UPDATE_SESSION), receivePacket.getTargetName() });
			}
			return setErrorSessionPacket(receivePacket, UPDATE_SESSION, EDESTROYED);
		}

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
						JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183, new String[] { originalServerName,
								Integer.toHexString(UPDATE_SESSION), receivePacket.getTargetName() });
			}
			// ENONAME tells the peer no manager is registered under the packet's target name.
			return setErrorSessionPacket(receivePacket, UPDATE_SESSION, ENONAME);
		}

		List<ByteArray> serializedSessionList = receivePacket.getContentsList();
		// The packet contents are a list of serialized sessions, passed with the sender's name so
		// the manager knows where they came from.
		manager.addSession(serializedSessionList, originalServerName);

		receivePacket.setOpcode(UPDATE_SESSION + REPLY);
		// Contents are cleared so the acknowledgement carries only the header and reply opcode.
		receivePacket.resetContents();
		return receivePacket;
	}


	private SessionPacket handleFindSession(SessionPacket receivePacket, Transport transport) {
		String originalServerName = remoteAddressMap.get(transport.getRemoteAddress());

		if (!transport.isConnected()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL,
						JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182, new String[] {
						originalServerName, Integer.toHexString(FIND_SESSION), receivePacket.getTargetName() });
			}
			return setErrorSessionPacket(receivePacket, FIND_SESSION, EDESTROYED);
		}

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
		if (manager == null) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL,
						JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183, new String[] { originalServerName,
								Integer.toHexString(FIND_SESSION), receivePacket.getTargetName() });
			}
			return setErrorSessionPacket(receivePacket, FIND_SESSION, ENONAME);
		}

		// The FROM_BACKUP bit of the flag marks a lookup against backup copies.
		boolean fromBackup = (receivePacket.getFlag() & FROM_BACKUP) != 0;
		ByteArray bytes = receivePacket.getContent();
		// Null or empty content gives a normal FIND_SESSION reply with no contents rather than an
		// error.
		if(bytes==null || bytes.getArray()==null || bytes.getArray().length==0) {
			receivePacket.setOpcode(FIND_SESSION + REPLY);
			receivePacket.resetContents();
			return receivePacket;
		}
		// The session id bytes are decoded with the platform default charset.
		String sessionId = new String(bytes.getArray());
		// The manager builds the reply from receivePacket itself, so its return value is what gets
		// encoded.
		return manager.findSession(sessionId,receivePacket,fromBackup);
	}


	/**
	 * Default login handlers log that login management is unsupported and set an EREPLY opcode,
	 * but unlike setErrorSessionPacket they leave the error code and contents unchanged.
	 */
	protected SessionPacket handleLoginInfoBackup(SessionPacket receivePacket, Transport transport) {
		if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
					JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
		}
		receivePacket.setOpcode(LOGIN_INFO_BACKUP + EREPLY);
		return receivePacket;
	}

	protected SessionPacket handleRequestLogin(SessionPacket receivePacket, Transport transport) {
		if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
					JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
		}
		receivePacket.setOpcode(REQ_LOGIN + EREPLY);
		return receivePacket;
	}

	protected SessionPacket handleRequestLogout(SessionPacket receivePacket, Transport transport) {
		if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
					JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
		}
		receivePacket.setOpcode(REQ_LOGOUT + EREPLY);
		return receivePacket;
	}

	protected SessionPacket handleRequestSessionId(SessionPacket receivePacket, Transport transport) {
		if (logger.isLoggable(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171_LEVEL,
					JeusMessage_Session_Distributed.DoNotSupportLoginManager_4171);
		}
		receivePacket.setOpcode(REQ_SESSION_ID + EREPLY);
		return receivePacket;
	}

	/**
	 * Turns the request into an error reply in place: EREPLY is added to the opcode, the error
	 * code is set and contents are dropped.
	 */
	SessionPacket setErrorSessionPacket(SessionPacket receivePacket, int opcode, int errorcode) {
		receivePacket.setOpcode(opcode + EREPLY);
		receivePacket.setErrorCode(errorcode);
		receivePacket.resetContents();
		return receivePacket;
	}

	/**
	 * Subclass handlers follow the same rule of returning the reply packet, usually the received
	 * one changed in place.
	 */
	public abstract SessionPacket handlePingSession(SessionPacket receivePacket, Transport transport);

	public abstract SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport);

	protected abstract SessionPacket handleFailBackSession(SessionPacket receivePacket, Transport transport);

	protected abstract SessionPacket handleRequestFailBack(SessionPacket receivePacket, Transport transport);

	public abstract SessionPacket handleReplicateSession(SessionPacket receivePacket, Transport transport);

	public abstract SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport);

	protected abstract SessionPacket handleRequestDumpBackup(SessionPacket receivePacket, Transport transport);

	public void setServerName(String remoteAddress, String serverName) {
		// A later announcement from the same address replaces the earlier name.
		remoteAddressMap.put(remoteAddress, serverName);
	}

	/**
	 * The manager is stored first, then any pending dump-backup and fail-back requests for its
	 * name are removed and replayed, so each pending request is replayed once.
	 */
	public void registerSessionManager(String name, JeusWebSessionManager manager) {
		managerMap.put(name, manager);
		String requestedDumpBackupServer = dumpBackupRequests.remove(name);
		if (requestedDumpBackupServer != null) {
			manager.requestSessionDumpBackup(name, requestedDumpBackupServer);
		}
		// Fail-back requests use the same name plus the "_FB" suffix, so one manager can have both
		// kinds pending.
		requestedDumpBackupServer = dumpBackupRequests.remove(name + FAIL_BACK_SUFFIX);
		if (requestedDumpBackupServer != null) {
			manager.requestSessionFailback(name, requestedDumpBackupServer);
		}
	}

	public void unRegisterSessionManager(String name) {
		managerMap.remove(name);
	}

	/**
	 * A null packet gives null; otherwise the target name is looked up directly, which finds
	 * session managers but never login managers stored under the "_LM" key.
	 */
	Object findManagerFromPacket(SessionPacket receivePacket) {
		if (receivePacket == null)
			return null;
		return managerMap.get(receivePacket.getTargetName());
	}

	public void registerLoginManager(String name, JeusLoginManager loginManager) {
		// The suffix keeps login managers apart from same-named session managers in the shared
		// map, e.g. "app" is stored under "app_LM".
		managerMap.put(name + "_LM", loginManager);
	}

	public void unRegisterLoginManager(String name) {
		managerMap.remove(name + "_LM");
	}

	JeusLoginManager findLoginManagerFromPacket(SessionPacket receivePacket) {
		if (receivePacket == null)
			return null;
		return (JeusLoginManager) managerMap.get(receivePacket.getTargetName() + "_LM");
	}

	public JeusLoginManager getLoginManager(String name) {
		if (name == null)
			return null;
		return (JeusLoginManager) managerMap.get(name + "_LM");
	}

	public void handleException(Transport transport, Exception e) {
		String originalServerName = remoteAddressMap.get(transport.getRemoteAddress());
		// Cross-connection exceptions are only logged, and the peer is not marked as failed.
		if(e instanceof CrossConnectionException) {
			// ignore cross connection closing
			if (logger.isLoggable(JeusMessage_Session_Distributed.CloseAndIgnoreCrossConnection_2194_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.CloseAndIgnoreCrossConnection_2194_LEVEL,
						JeusMessage_Session_Distributed.CloseAndIgnoreCrossConnection_2194, new String[] { originalServerName, transport.getRemoteAddress() });
			}
			return;
		}
		if (logger.isLoggable(JeusMessage_Session_Distributed.ConnectionClosedFrom_2193_LEVEL)) {
			if (e != null)
				logger.log(JeusMessage_Session_Distributed.ConnectionClosedFrom_2193_LEVEL, JeusMessage_Session_Distributed.ConnectionClosedFrom_2193,
						new String[] { originalServerName, transport.getRemoteAddress() }, e);
			else
				logger.log(JeusMessage_Session_Distributed.ConnectionClosedFrom_2193_LEVEL, JeusMessage_Session_Distributed.ConnectionClosedFrom_2193,
						new String[] { originalServerName, transport.getRemoteAddress() });
		}
		// Every distributed session manager in the map records the peer as failed; the name is
		// null if the peer never announced itself.
		for (Object o : managerMap.values()) {
			if(o instanceof JeusDistributedWebSessionManager) {
				JeusDistributedWebSessionManager distributedWebSessionManager = (JeusDistributedWebSessionManager) o;
				distributedWebSessionManager.addFailedServer(originalServerName);
			}
		}
	}
}
