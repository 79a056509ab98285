/*
 * Tracks, for each scope of one session cluster, which session each user id is logged in with.
 * When a user logs in with a different session, a pluggable duplicate-login strategy decides which
 * session loses. The LoginInformation overloads of login and logout change these maps and then
 * queue the change for the backup server. updateLoginInfo applies changes arriving from other
 * servers. Queued changes are grouped into LoginBackupList batches on a bounded queue, which a
 * LoginManagerBackupWork thread drains and sends through the LoginManagerRemoteEngine. doStart
 * must run before any backed-up login or logout.
 */
package jeus.sessionmanager.servlet.service.loginmanager;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.DuplicateLoginHandleStrategy;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.strategy.AllowDuplicateLoginStrategy;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.strategy.InvalidateBeforeLoginStrategy;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.strategy.InvalidateLaterLoginStrategy;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

public class JeusLoginManager extends LifeCycleSupport {
    /**
     * Strategy codes read by initStrategy; any other value falls back to invalidating the earlier
     * login.
     */
    public static int STRATEGY_INVALIDATE_BEFORE_LOGIN = 0;
    public static int STRATEGY_PREVENT_LATER_LOGIN = 1;
    public static int STRATEGY_ALLOW_DUPLICATE_LOGIN = 2;

    /**
     * LoginBackupList compares against BACKUP_UNIT when deciding whether it still accepts entries.
     * BACKUP_MAX_QUEUE caps the batch queue, so addBackupList blocks once that many batches are
     * waiting.
     */
    public static int BACKUP_UNIT = 30;
    public static int BACKUP_MAX_QUEUE = 5;

    /**
     * Read only by initStrategy, so a change made after start takes effect at the next start.
     */
    public int strategy = STRATEGY_INVALIDATE_BEFORE_LOGIN;

    private JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;
    /**
     * Batch currently collecting changes; addBackupList replaces it when it refuses an entry, and
     * doStop sets it to null.
     */
    private LoginBackupList backupList;

    private final BlockingQueue<LoginBackupList> backupSessionQueue;
    private LoginManagerBackupWork distributedBackupWork;

    private Thread backupThread;

    /**
     * Serializes creation of a scope's map in getLoginInfoPerApp.
     */
    private Object creationLock;

    private Hashtable<Object, ConcurrentHashMap> clusterLoginInfo; // scope, loginInfo (userId -> sessionId)
    private DuplicateLoginHandleStrategy loginHandler;

    private LoginManagerRemoteEngine remoteEngine;

    private DistributedSessionManagerConfig descriptor;

    public JeusLoginManager(DistributedSessionManagerConfig descriptor, int strategyInt) {
        this.descriptor = descriptor;
        this.strategy = strategyInt;
        this.creationLock = new Object();

        // Bounded so that a slow backup thread throttles callers instead of letting batches pile
        // up.
        backupSessionQueue = new LinkedBlockingQueue<>(BACKUP_MAX_QUEUE);
        clusterLoginInfo = new Hashtable<>();
    }

    public JeusLoginManager(DistributedSessionManagerConfig descriptor) {
        this(descriptor, STRATEGY_INVALIDATE_BEFORE_LOGIN);
    }

    @Override
    protected void doStart(Object[] param) throws Throwable {
        // Rebuilt on every start from the current strategy value.
        initStrategy();

        // The engine is created and registered only when absent. doStop stops it but does not
        // clear the field, so a later start starts it again.
        if (remoteEngine == null) {
            remoteEngine = new LoginManagerRemoteEngine(descriptor);
            remoteEngine.start();
            remoteEngine.registerLoginManager(this);
        } else {
            remoteEngine.start();
        }

        // The worker shares the queue with this object. The first batch is offered at once, so the
        // worker receives the same list that addBackupList keeps filling until the worker takes
        // it.
        distributedBackupWork = new LoginManagerBackupWork(backupSessionQueue, remoteEngine, descriptor);
        backupList = new LoginBackupList();
        backupSessionQueue.offer(backupList);

        // Each start launches a new thread over the freshly created backup work.
        startUpBackupThread();
    }

    @Override
    protected void doStop(Object[] param) throws Throwable {
        if (remoteEngine != null) {
            remoteEngine.stop();
        }

        // The queue is cleared and the thread interrupted without being joined, so doStop returns
        // while the worker may still be finishing.
        backupSessionQueue.clear();
        backupThread.interrupt();

        // After this, a backup attempt throws inside the try blocks of the LoginInformation
        // overloads, where the exception is ignored.
        backupList = null;
        distributedBackupWork = null;
    }

    /**
     * Maps 0 to InvalidateBeforeLoginStrategy, 1 to InvalidateLaterLoginStrategy and 2 to
     * AllowDuplicateLoginStrategy; any other value uses InvalidateBeforeLoginStrategy.
     */
    public void initStrategy() {
        if (strategy == STRATEGY_INVALIDATE_BEFORE_LOGIN) {
            loginHandler = new InvalidateBeforeLoginStrategy();
        } else if (strategy == STRATEGY_ALLOW_DUPLICATE_LOGIN) {
            loginHandler = new AllowDuplicateLoginStrategy();
        } else if (strategy == STRATEGY_PREVENT_LATER_LOGIN) {
            loginHandler = new InvalidateLaterLoginStrategy();
        } else {
            loginHandler = new InvalidateBeforeLoginStrategy();
        }
    }

    /**
     * Returns null when the user is not logged in; an unknown scope is given an empty map as a
     * side effect.
     */
    public String getSessionId(String applicationScope, String userId) {
        ConcurrentHashMap loginInfo = getLoginInfoPerApp(applicationScope);
        return (String) loginInfo.get(userId);
    }

    /**
     * Returns false only when a different session is registered for the user, leaving it in place.
     * It returns true both when the matching entry was removed and when nothing was registered.
     */
    public boolean logout(String applicationScope, String userId, String sessionId) {
        ConcurrentHashMap loginInfo = getLoginInfoPerApp(applicationScope);

        Object registeredSessionId = loginInfo.get(userId);
        if (registeredSessionId != null) {
            if (!registeredSessionId.equals(sessionId)) {
                return false;
            }

            loginInfo.remove(userId);
            if (logger.isLoggable(JeusMessage_LoginManager._45002_LEVEL))
                logger.log(JeusMessage_LoginManager._45002_LEVEL, JeusMessage_LoginManager._45002, new String[]{applicationScope, userId, sessionId});

        }

        return true;
    }

    /**
     * Debug dump of every scope's logins to standard error; each session id is cut to its first 20
     * characters, so a shorter id would throw StringIndexOutOfBoundsException.
     */
    protected void printLoginStatus(String process, boolean before) {
        if (before) {
            System.err.println("-" + process + " INFO---BEFORE--");
        } else {
            System.err.println("-" + process + " INFO---AFTER--");
        }

        System.err.println("\t-LOGIN INFO--------------------------------------------------------");
        for (Map.Entry loginInfoSet : clusterLoginInfo.entrySet()) {
            String appKey = (String) loginInfoSet.getKey();
            ConcurrentHashMap info = (ConcurrentHashMap) loginInfoSet.getValue();
            System.err.println("\t\t" + appKey + "  ------------------------------------------");

            if (info.isEmpty())
                System.err.println("\t\t[]");

            for (Map.Entry logins : (Set<Map.Entry>) info.entrySet()) {
                String userId = (String) logins.getKey();
                String sessionId = (String) logins.getValue();
                System.err.println("\t\t[" + userId + "=" + sessionId.substring(0, 20) + "]");
            }
        }

        System.err.println("----------------------------------------------------------END");
    }

    /**
     * The unlocked lookup serves existing scopes without the lock. The second lookup under
     * creationLock stops two threads from each putting a new map, where one thread's entries would
     * be lost.
     */
    private ConcurrentHashMap getLoginInfoPerApp(Object loginInfoKey) {
        ConcurrentHashMap loginInfo = clusterLoginInfo.get(loginInfoKey);
        if (loginInfo == null) {
            synchronized (creationLock) {
                loginInfo = clusterLoginInfo.get(loginInfoKey);
                if (loginInfo == null) {
                    loginInfo = new ConcurrentHashMap();
                    clusterLoginInfo.put(loginInfoKey, loginInfo);
                }
            }
        }

        return loginInfo;
    }

    /**
     * Copies every scope, user and session triple into one vector and queues it as a single backup
     * unit.
     */
    public void backupAllLoginInformation() throws Exception {
        Vector loginVector = new Vector();

        // The table's lock holds off a new scope's map while its entries are read.
        synchronized (clusterLoginInfo) {
            for (Map.Entry loginInfoSet : clusterLoginInfo.entrySet()) {
                String scope = (String) loginInfoSet.getKey();
                ConcurrentHashMap<String, String> info = (ConcurrentHashMap) loginInfoSet.getValue();

                for (Map.Entry<String, String> entry : info.entrySet()) {
                    String userId = entry.getKey();
                    String sessionId = entry.getValue();

                    loginVector.add(new LoginInformation(scope, userId, sessionId));
                }
            }
        }
        addBackupList(loginVector);
    }

    /**
     * Returns null for a first login or for a repeat login with the same session. For a different
     * session it returns what the strategy's handleDuplicateLogin returns, the session chosen for
     * removal. For example, with u on s1 logging in as s2, it may return s1 or s2.
     */
    public String login(String scope, String userId, String sessionId) {
        ConcurrentHashMap loginInfoPerApp = getLoginInfoPerApp(scope);
        String beforeLoginSession = (String) loginInfoPerApp.get(userId);
        String removedSessionId = null;

        if (beforeLoginSession == null) {
            loginInfoPerApp.put(userId, sessionId);
            if (logger.isLoggable(JeusMessage_LoginManager._45001_LEVEL))
                logger.log(JeusMessage_LoginManager._45001_LEVEL, JeusMessage_LoginManager._45001, new String[]{scope, userId, sessionId});

        } else {
            if (!beforeLoginSession.equals(sessionId)) {
                removedSessionId = loginHandler.handleDuplicateLogin(scope, loginInfoPerApp, userId, beforeLoginSession, sessionId);
            }
        }

        return removedSessionId;
    }

    /**
     * Applies changes from another server. A removal applies only if the registered session
     * matches, so a stale removal cannot drop a newer login. A conflicting add goes to the
     * strategy's updateDuplicateLogin instead of announcing a removal.
     */
    public synchronized void updateLoginInfo(Vector<LoginInformation> infos) {
        for (LoginInformation information : infos) {
            String applicationScope = information.getScope();
            String userId = information.getUserId();
            String sessionId = information.getSessionId();

            ConcurrentHashMap loginInfoPerApp = getLoginInfoPerApp(applicationScope);
            if (information.isRemove()) {

                Object registeredSessionId = loginInfoPerApp.get(userId);
                if (registeredSessionId != null && registeredSessionId.equals(sessionId)) {
                    loginInfoPerApp.remove(userId);
                }
            } else {
                String beforeLoginSession = (String) loginInfoPerApp.get(userId);

                if (beforeLoginSession != null && !beforeLoginSession.equals(sessionId)) {
                    loginHandler.updateDuplicateLogin(applicationScope, loginInfoPerApp, userId, beforeLoginSession, sessionId);
                } else {
                    loginInfoPerApp.put(userId, sessionId);
                }
            }
        }
    }

    /**
     * Backs up the removal only when the local logout accepted it; the result is true regardless.
     */
    public synchronized boolean logout(LoginInformation information) {
        boolean success = logout(information.getScope(), information.getUserId(), information.getSessionId());

        try {
            if (success)
                backupToBackupServer(information, false);
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * If the strategy removed another session, that session's removal is announced through the
     * remote engine and the login succeeds. If it returned the new session itself, the new login
     * is rejected and false is returned. The change is queued for backup in every case, and backup
     * errors are ignored.
     */
    public synchronized boolean login(LoginInformation information) {
        boolean success;

        String removing = login(information.getScope(), information.getUserId(), information.getSessionId());
        if (removing == null) //Success
        {
            success = true;
        } else {
            if (!removing.equals(information.getSessionId())) {
                remoteEngine.announceRemoveSession(information.getScope(), removing);
                success = true;
            } else {
                success = false;
            }
        }

        try {
            backupToBackupServer(information, false);
        } catch (Exception ex) {
        }

        return success;
    }

    /**
     * When backup is not needed, it only logs the backup server name, or "no backup" if none is
     * set. sync sends immediately; every caller here passes false.
     */
    private void backupToBackupServer(LoginInformation information, boolean sync) throws Exception {
        if (distributedBackupWork.needToBackup()) {
            if (sync) {
                distributedBackupWork.sendNow(information);
            } else {
                addBackupList(information);
            }
        } else {
            String backupServerName = remoteEngine.getBackupServerName();
            if (backupServerName == null || backupServerName.isEmpty())
                backupServerName = "no backup";

            if (logger.isLoggable(JeusMessage_LoginManager._45205_LEVEL))
                logger.log(JeusMessage_LoginManager._45205_LEVEL, JeusMessage_LoginManager._45205, backupServerName);
        }
    }

    /**
     * Held under this object's monitor. When the current batch refuses, a new batch takes the
     * entries and is put on the queue, and put blocks while the queue is full.
     */
    private synchronized void addBackupList(Vector list) throws Exception {
        if (!backupList.add(list)) {
            backupList = new LoginBackupList();
            backupList.add(list);
            backupSessionQueue.put(backupList);
        }
    }

    private synchronized void addBackupList(LoginInformation information) throws Exception {
        if (!backupList.add(information)) {
            backupList = new LoginBackupList();
            backupList.add(information);
            backupSessionQueue.put(backupList);
        }
    }


    public void startUpBackupThread() {
        backupThread = new Thread(distributedBackupWork);
        backupThread.setName("login-manager-backup-thread");
        backupThread.start();
    }

    /**
     * Decodes each entry before applying any of them; if one fails to decode, the whole list is
     * dropped and nothing is applied.
     */
    public void updateLoginInfo(List<ByteArray> byteArrayList) {
        Vector<LoginInformation> informationVector = new Vector<>();
        for (ByteArray byteArray : byteArrayList) {
            try {
                LoginInformation information = new LoginInformation();
                information.readLoginInformation(byteArray);

                informationVector.add(information);
            } catch (Exception ex) {
                return;
            }
        }

        updateLoginInfo(informationVector);
    }

    /**
     * Reconnects only when the named server is this manager's configured backup server.
     */
    public void checkBackupConnection(String serverName) {
        if(serverName.equals(remoteEngine.getBackupServerName())) {
            remoteEngine.connectToBackup();
        }
    }
}
