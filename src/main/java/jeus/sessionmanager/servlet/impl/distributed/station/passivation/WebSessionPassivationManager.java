/*
 * Moves distributed web sessions between memory and a local disk store obtained from
 * PassivatedSessionFileFactory under the session manager's name. If the store cannot be created it
 * stays null, and every public method then does nothing and returns false or null. Storing
 * serializes a session's attributes into a list of byte buffers, wraps the byte count in a
 * SessionFileEntry (or -1 if the session expired while being written) and passes both to
 * storeEntry. On success the session is flagged as file-passivated. Reads go back through load,
 * optionally removing the file, and removeSession purges it.
 */
package jeus.sessionmanager.servlet.impl.distributed.station.passivation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

public class WebSessionPassivationManager implements SessionNetworkConstants {

    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    private DistributedSessionManagerConfig managerConfig;

    /**
     * Null when store creation failed, and every public method checks for that.
     */
    private PassivatedSessionFiles localStorage;

    public WebSessionPassivationManager(DistributedSessionManagerConfig managerConfig) {
        this.managerConfig = managerConfig;
        initStorage();
    }

    /**
     * memory session 을 local disk 에 store 할때 사용되는 메소드
     */
    private static boolean storeSerializedSession(MemoryReplicateSession session, PassivatedSessionFiles storage) {
        // Returns true only when serialization succeeded and, given a store, storeEntry did not
        // throw.
        SessionFileEntry sessionFileEntry;
        List<ByteArray> byteArrayList = new ArrayList<>();

        // Expired sessions are rejected before any serialization work is done.
        if (session.isExpired()) {//인자로 들어온 session 이 invalidate 되었으면,
            if (logger.isLoggable(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL,
                        JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402,
                        session.getInternalId());
            }
            return false;
        }

        try {
            sessionFileEntry = serialize(session, byteArrayList);
            if (sessionFileEntry == null) {
                return false;
            }
        } catch (IllegalStateException ise) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL,
                        JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402,
                        session.getInternalId(), ise);
            }
            return false;
        } catch (Exception e) {
            // serialize 중 예외가 발생하면 session 을 destroy 처리
            if (logger.isLoggable(JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486_LEVEL,
                        JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486,
                        session.getInternalId(), e);
            }

            // For this session type, any other serialization failure also destroys the session.
            // The web-session path below only skips storing.
            session.destroy();
            byteArrayList.clear();
            return false;
        }

        // An IOException from storeEntry is logged and false is returned, so the caller keeps the
        // session in memory.
        if (storage != null) {
            try {
                storage.storeEntry(sessionFileEntry, byteArrayList);
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482, ioe);
                }
                return false;
            }
        }
        byteArrayList.clear();
        return true;
    }

    /**
     * Expiry is checked after writing, so a session invalidated during writeSessionAttribute gets
     * length -1 rather than its byte count.
     */
    private static SessionFileEntry serialize(MemoryReplicateSession session, List<ByteArray> byteArrayList) throws Exception {
        int attributeByteLength = session.writeSessionAttribute(byteArrayList);
        boolean valid = !session.isExpired();
        return new SessionFileEntry(session.getInternalId(), 0, valid ? attributeByteLength : -1);
    }

    /**
     * Same flow as storeSerializedSession, but only the attributes of a
     * JeusDistributableWebSession are written, and a failure does not destroy the session.
     */
    private static boolean serializeAndStoreSession(JeusDistributableWebSession session, PassivatedSessionFiles storage) {
        SessionFileEntry sessionFileEntry;
        List<ByteArray> byteArrayList;

        if (session.isExpired()) {//인자로 들어온 session 이 invalidate 되었으면,
            if (logger.isLoggable(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL,
                        JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402,
                        session.getId());
            }
            return false;
        }

        // The list is created only after the expiry check, so an expired session allocates
        // nothing.
        byteArrayList = new ArrayList<>();

        try {
            sessionFileEntry = serializeOnlyAttribute(session, byteArrayList);
            if (sessionFileEntry == null) {
                return false;
            }
        } catch (IllegalStateException ise) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402_LEVEL,
                        JeusMessage_Session_Distributed.PassivatedSessionAlreadyDestroyed_2402,
                        session.getId(), ise);
            }
            return false;
        } catch (Exception e) {
            // serialize 중 예외가 발생하면 저장하지 않음
            if (logger.isLoggable(JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486_LEVEL,
                        JeusMessage_Session_Distributed.SerializeForPassivateFailed_2486,
                        session.getId(), e);
            }
            byteArrayList.clear();
            return false;
        }

        if (storage != null) {
            try {
                storage.storeEntry(sessionFileEntry, byteArrayList);
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesStoreFailed_2482, ioe);
                }
                return false;
            }
        }

        //static 함수 이므로, 사용이 끝난 buffer 를 clear 시켜주어야 함
        byteArrayList.clear();
        return true;
    }

    private static SessionFileEntry serializeOnlyAttribute(JeusDistributableWebSession session, List<ByteArray> byteArrayList)
            throws Exception {

        // The count returned by the session becomes the entry length. It is replaced by -1 if the
        // session expired meanwhile, and the id, validity and count are logged.
        int serializeCount = session.serializeOnlyAttributeForFilePassivation(byteArrayList);
        boolean valid = !session.isExpired();

        if (logger.isLoggable(JeusMessage_Session_Distributed.SerializeForPassivate_2403_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SerializeForPassivate_2403_LEVEL,
                    JeusMessage_Session_Distributed.SerializeForPassivate_2403, new Object[] {
                    session.getInternalId(), String.valueOf(valid), String.valueOf(serializeCount)
            });
        }
        return new SessionFileEntry(session.getInternalId(), 0, valid ? serializeCount : -1);
    }

    private void initStorage() {
        String sessionManagerName = managerConfig.getSessionManagerName();

        // Any exception during creation is logged and leaves localStorage null instead of failing
        // construction.
        try {
            //factory 를 통해 storage 생성
            localStorage = PassivatedSessionFileFactory.createPassivatedSessionFiles(sessionManagerName, managerConfig);
        } catch (Exception sse) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesInitFailed_2480_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.PassivateFilesInitFailed_2480_LEVEL,
                        JeusMessage_Session_Distributed.PassivateFilesInitFailed_2480,
                        managerConfig.getFilePath() + sessionManagerName, sse);
            }
            localStorage = null;
        }
    }

    public void destroy() {
        if (localStorage != null) {
            // Deletes every passivated file for this manager along with the index.
            localStorage.destroy();
        }
    }

    //From LocalStorage
    public MemoryReplicateSession getLocalStorageSession(String id, boolean migrate) {
        if (localStorage != null) {
            // Any exception from loading or from readSession is logged and turned into a null
            // result.
            try {
                // local storage 에서 전달 받은 byte array 를 session 객체로 변환
                byte[] byteArray = loadByteArraySession(id, migrate);
                MemoryReplicateSession fileDBSession = new MemoryReplicateSession();
                fileDBSession.readSession(byteArray, false);
                return fileDBSession;
            } catch (Exception ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481_LEVEL,
                            JeusMessage_Session_Distributed.PassivateFilesLoadFailed_2481, ioe);
                }
                return null;
            }
        }
        return null;
    }

    public void removeSession(String internalId) {
        if (localStorage != null) {
            try {
                // purge's boolean result is ignored. Only an IOException is logged, together with
                // the server name and the session id.
                localStorage.purge(internalId);
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveBackupSessionFailed_3371_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RemoveBackupSessionFailed_3371_LEVEL,
                            JeusMessage_Session_Distributed.RemoveBackupSessionFailed_3371,
                            new String[] {
                                    managerConfig.getServerName(), internalId
                            }, e);
                }
            }
        }
    }

    public boolean storeSession(JeusDistributableWebSession session, int dataVersion) {
        if (localStorage == null) {
            return false;
        }

        if (serializeAndStoreSession(session, localStorage)) {
            // The version passed in is compared after the store. If the session changed meanwhile,
            // e.g. 5 was passed and the session is now at 6, the file stays indexed but the
            // session is not flagged and the call returns false.
            if (dataVersion == session.getConcurrentDataVersion()) {
                session.setFilePassivated(true);

                if (logger.isLoggable(JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404_LEVEL,
                            JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404,
                            session.getInternalId());
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Unlike the web-session overload, there is no data-version check, so any successful store
     * flags the session.
     */
    public boolean storeSession(MemoryReplicateSession session) {
        if (localStorage == null) {
            return false;
        }
        if (storeSerializedSession(session, localStorage)) {
            session.setFilePassivated(true);

            if (logger.isLoggable(JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404_LEVEL,
                        JeusMessage_Session_Distributed.MemorySessionFilePassivated_2404,
                        session.getInternalId());
            }

            return true;
        }
        return false;
    }

    public byte[] loadByteArraySession(String sessionId, boolean remove) throws IOException {
        if (localStorage != null) {
            // With remove set, load purges the entry and file after reading.
            return localStorage.load(sessionId, remove);
        }
        return null;
    }
}
