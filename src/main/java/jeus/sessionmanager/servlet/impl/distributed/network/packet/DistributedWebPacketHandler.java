/*
 * Answers session and login requests that arrive from other servers over a Transport, reusing each
 * received SessionPacket as its own reply. Each handler first maps the transport's remote address
 * to a server name through remoteAddressMap. It answers EDESTROYED if the transport is no longer
 * connected. It then looks up the manager named by the packet's target and answers ENONAME if
 * there is none, except for pings. On success the flag and contents go to a
 * JeusDistributedWebSessionManager or JeusLoginManager, and the reply opcode becomes the request
 * code plus REPLY or EREPLY. remoteAddressMap, dumpBackupRequests, logger and the lookup helpers
 * are inherited rather than declared here.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.transport.Transport;
import jeus.util.ByteArray;

/**
 * Supplies the web-session and login-manager handlers that the inherited dispatch logic calls for
 * each request opcode; every handler returns the packet it was given, rewritten as the reply,
 * rather than building a new one.
 */
public class DistributedWebPacketHandler extends DistributedPacketHandler {

    /**
     * The managerMap holds the managers that findManagerFromPacket and findLoginManagerFromPacket
     * search; it is handed unchanged to the superclass and kept nowhere in this class.
     */
    public DistributedWebPacketHandler(ConcurrentHashMap managerMap) {
        super(managerMap);
    }

    @Override
    protected SessionPacket handleRequestDumpBackup(SessionPacket receivePacket, Transport transport) {
        // The server name is resolved before the connection check so that the error log can still
        // name the peer; it is also what the manager receives as the origin of a request.
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        // The connection test comes before any manager work, so a request from a closed transport
        // changes no session state and only gets an EDESTROYED error packet built for
        // REQUEST_DUMP_BACKUP.
        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REQUEST_DUMP_BACKUP), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQUEST_DUMP_BACKUP, EDESTROYED);
        }

        // The cast assumes every manager reachable through this handler's map is a
        // JeusDistributedWebSessionManager; a missing target is logged and answered with ENONAME
        // instead of reaching the manager call.
        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(REQUEST_DUMP_BACKUP), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQUEST_DUMP_BACKUP, ENONAME);
        }
        // The dump backup runs synchronously inside the handler, so the reply is only produced
        // after performSessionDumpBackup returns; the reply then carries no contents, only the
        // opcode REQUEST_DUMP_BACKUP + REPLY.
        manager.performSessionDumpBackup();
        receivePacket.resetContents();
        receivePacket.setOpcode(REQUEST_DUMP_BACKUP + REPLY);

        return receivePacket;
    }

    @Override
    protected SessionPacket handleRequestFailBack(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REQUEST_FAIL_BACK), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQUEST_FAIL_BACK, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(REQUEST_FAIL_BACK), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQUEST_FAIL_BACK, ENONAME);
        }

        // The requesting server's name is what tells the manager whose sessions to fail back, so a
        // name missing from remoteAddressMap reaches performSessionFailback unchanged.
        manager.performSessionFailback(serverName);
        receivePacket.resetContents();
        receivePacket.setOpcode(REQUEST_FAIL_BACK + REPLY);

        return receivePacket;
    }

    @Override
    public SessionPacket handlePingSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(PING_REQ), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, PING_REQ, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        // A ping for a manager that does not exist here is not logged as an error; the reply is
        // PING_REQ + EREPLY with the request contents left in place, and the request may be
        // remembered in dumpBackupRequests.
        if (manager == null) {
            receivePacket.setOpcode(PING_REQ + EREPLY);

            int flag = receivePacket.getFlag();
            // The flag chooses the key: CHECK_MOD_DUMP_BACKUP stores the requester under the plain
            // target name, CHECK_MOD_FAIL_BACK under the target name plus FAIL_BACK_SUFFIX, so
            // both kinds for one target can be held at once. Any other flag value stores nothing.
            if (flag == DynamicRemoteWebEngine.CHECK_MOD_DUMP_BACKUP) {
                dumpBackupRequests.put(receivePacket.getTargetName(), serverName);
            } else if (flag == DynamicRemoteWebEngine.CHECK_MOD_FAIL_BACK) {
                dumpBackupRequests.put(receivePacket.getTargetName() + FAIL_BACK_SUFFIX, serverName);
            }

            return receivePacket;
        }

        // A ping that finds its manager only changes the opcode; unlike the other handlers it does
        // not reset the contents, so whatever the ping carried is sent back.
        receivePacket.setOpcode(PING_REQ + REPLY);

        return receivePacket;
    }

    @Override
    public SessionPacket handleBackupSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(BACKUP_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, BACKUP_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(BACKUP_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, BACKUP_SESSION, ENONAME);
        }

        // The flag field carries the number of serialized sessions here, not mode bits. A count of
        // 0 or less skips addBackupSession entirely and is acknowledged with BACKUP_SESSION +
        // REPLY, so an empty batch never reaches the manager.
        int sessionCount = receivePacket.getFlag();
        if (sessionCount <= 0) {
            receivePacket.setOpcode(BACKUP_SESSION + REPLY);
            receivePacket.resetContents();

            return receivePacket;
        }

        // The contents are read before resetContents is called; resetting first would hand the
        // manager the cleared packet's list instead of the sessions sent.
        List<ByteArray> serializedSessionList = receivePacket.getContentsList();
        manager.addBackupSession(sessionCount, serializedSessionList, serverName);
        receivePacket.setOpcode(BACKUP_SESSION + REPLY);
        receivePacket.resetContents();
        
        return receivePacket;
    }
    
    @Override
    protected SessionPacket handleFailBackSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(FAIL_BACK_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, FAIL_BACK_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(FAIL_BACK_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, FAIL_BACK_SESSION, ENONAME);
        }

        // Unlike handleBackupSession there is no shortcut for a count of 0 or less; the count from
        // the flag and the contents list go to addFailBackSessions exactly as received.
        int sessionCount = receivePacket.getFlag();
        List<ByteArray> serializedSessionList = receivePacket.getContentsList();
        manager.addFailBackSessions(sessionCount, serializedSessionList, serverName);
        receivePacket.setOpcode(FAIL_BACK_SESSION + REPLY);
        receivePacket.resetContents();

        return receivePacket;
    }

    @Override
    public SessionPacket handleReplicateSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REPLICATE_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REPLICATE_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(REPLICATE_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REPLICATE_SESSION, ENONAME);
        }

        // The whole packet goes to receiveSession, so the manager reads the flag and contents
        // itself; the contents are only reset after it returns, because clearing them earlier
        // would empty what it is given.
        manager.receiveSession(receivePacket, serverName);
        receivePacket.setOpcode(REPLICATE_SESSION + REPLY);
        receivePacket.resetContents();

        return receivePacket;
    }

    @Override
    public SessionPacket handleRemoveSession(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REMOVE_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REMOVE_SESSION, EDESTROYED);
        }

        JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) findManagerFromPacket(receivePacket);
        if (manager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(REMOVE_SESSION), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REMOVE_SESSION, ENONAME);
        }

        // FROM_BACKUP (4) in the flag selects which copy to remove. For example, flag 5 (binary 101) removes
        // the backup session and flag 2 removes the primary one.
        boolean fromBackup = ((receivePacket.getFlag() & FROM_BACKUP) != 0);
        // The session id is the raw content decoded with the platform default charset. A null or
        // empty content array skips removal entirely, yet the request is still acknowledged with
        // REMOVE_SESSION + REPLY.
        byte[] receiveBytes = receivePacket.getContent().getArray();
        if (receiveBytes != null && receiveBytes.length > 0) {
            final String internalId = new String(receiveBytes);
            // Only removals from the backup copy are logged; a primary removal goes straight to
            // removePrimarySession without a log entry.
            if (fromBackup) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionReceived_1313_LEVEL))
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionReceived_1313_LEVEL, JeusMessage_Session_Distributed.RemoveSessionReceived_1313,
                            new String[]{serverName, internalId});
                manager.removeBackupSession(internalId);
            } else {
                manager.removePrimarySession(internalId);
            }
        }

        receivePacket.setOpcode(REMOVE_SESSION + REPLY);
        receivePacket.resetContents();

        return receivePacket;
    }
    
    @Override
    protected SessionPacket handleRequestLogin(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REQ_LOGIN), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQ_LOGIN, EDESTROYED);
        }

        // Login requests are routed to a JeusLoginManager found from the packet target rather than
        // to a session manager; a missing one is reported with the same message and ENONAME code
        // as a missing session manager.
        JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(REQ_LOGIN), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQ_LOGIN, ENONAME);
        }

        LoginInformation loginInformation = new LoginInformation();
        // Any exception while parsing the content turns into a REQ_LOGIN + EREPLY reply with
        // cleared contents, so loginManager.login is never called with half-read login
        // information.
        try {
            loginInformation.readLoginInformation(receivePacket.getContent());
        } catch (Exception e) {
            receivePacket.setOpcode(REQ_LOGIN + EREPLY);
            receivePacket.resetContents();
            
            return receivePacket;
        }
        // After a successful parse, the original content is also attached to the LoginInformation,
        // so the login manager gets both the parsed fields and the bytes as they arrived.
        loginInformation.setSerializedInformation(receivePacket.getContent());
        boolean loggedIn = loginManager.login(loginInformation);
        
        // The result of login picks one of two fixed reply opcodes, the first when login returns
        // true and the second when it returns false; either way the contents are cleared.
        receivePacket.setOpcode(loggedIn ? 66048 : 131584);
        receivePacket.resetContents();
        return receivePacket;
    }
    
    @Override
    protected SessionPacket handleRequestLogout(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REQ_LOGOUT), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQ_LOGOUT, EDESTROYED);
        }

        JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(REQ_LOGOUT), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQ_LOGOUT, ENONAME);
        }

        LoginInformation loginInformation = new LoginInformation();
        try {
            loginInformation.readLoginInformation(receivePacket.getContent());
        } catch (Exception e) {
            receivePacket.setOpcode(REQ_LOGOUT + EREPLY);
            receivePacket.resetContents();
            
            return receivePacket;
        }
        loginInformation.setSerializedInformation(receivePacket.getContent());
        // Unlike login, the logout result is not reported back: once the content parses, the reply
        // is REQ_LOGOUT + REPLY whatever logout does.
        loginManager.logout(loginInformation);
        
        receivePacket.setOpcode(REQ_LOGOUT + REPLY);
        receivePacket.resetContents();
        return receivePacket;
    }
    
    @Override
    protected SessionPacket handleRequestSessionId(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(REQ_SESSION_ID), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQ_SESSION_ID, EDESTROYED);
        }

        JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(REQ_SESSION_ID), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, REQ_SESSION_ID, ENONAME);
        }
        
        // The content is decoded with the platform default charset and must hold two values joined
        // by a comma; text without a comma is answered with REQ_SESSION_ID + EREPLY and the
        // request contents left in the packet.
        String message = new String(receivePacket.getContent().getArray());
        if (!message.contains(",")) {
            receivePacket.setOpcode(REQ_SESSION_ID + EREPLY);
            
            return receivePacket;
        }

        // String.split drops trailing empty strings, which decides the length check below.
        // "userA,app1" gives two parts and is accepted; "a,b,c" gives three and "a," gives one,
        // both rejected with EREPLY; ",b" gives "" and "b" and is accepted with an empty first
        // value.
        String[] splits = message.split(",");
        
        if (splits.length != 2) {
            receivePacket.setOpcode(REQ_SESSION_ID + EREPLY);
            
            return receivePacket;
        }
        
        // The first part is passed as the first argument and the second part as the second, in the
        // order they appeared in the request.
        String sessionId = loginManager.getSessionId(splits[0], splits[1]);
        
        receivePacket.setOpcode(REQ_SESSION_ID + REPLY);
        // The session id returned by the login manager becomes the only content of the reply,
        // encoded with the platform default charset, replacing the request text.
        receivePacket.setContentsList(new ByteArray(sessionId.getBytes()));
        
        return receivePacket;
    }

    @Override
    protected SessionPacket handleLoginInfoBackup(SessionPacket receivePacket, Transport transport) {
        String serverName = remoteAddressMap.get(transport.getRemoteAddress());

        if (!transport.isConnected()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182_LEVEL, JeusMessage_Session_Distributed.MessageHandlerAlreadyDestroyed_2182,
                        new String[]{serverName, Integer.toHexString(LOGIN_INFO_BACKUP), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, LOGIN_INFO_BACKUP, EDESTROYED);
        }

        JeusLoginManager loginManager = findLoginManagerFromPacket(receivePacket);
        if (loginManager == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL))
                logger.log(JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183_LEVEL, JeusMessage_Session_Distributed.MessageTargetSessionManagerCanNotFind_2183,
                         new String[]{serverName, Integer.toHexString(LOGIN_INFO_BACKUP), receivePacket.getTargetName()});

            return setErrorSessionPacket(receivePacket, LOGIN_INFO_BACKUP, ENONAME);
        }

        // The contents list is passed to updateLoginInfo as a whole before the reset below clears
        // it, so the order of these two steps matters.
        List<ByteArray> byteArrayList = receivePacket.getContentsList();
        loginManager.updateLoginInfo(byteArrayList);
        
        // The acknowledgement carries no data; it only tells the sender that updateLoginInfo
        // returned.
        receivePacket.setOpcode(LOGIN_INFO_BACKUP + REPLY);
        receivePacket.resetContents();
        
        return receivePacket;
    }
}
