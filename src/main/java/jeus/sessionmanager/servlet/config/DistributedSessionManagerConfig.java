/*
 * Gathers in one interface what a distributed session manager is configured with: it extends the
 * cluster, manager, SCF, login-manager and network configuration interfaces and adds timeouts,
 * names, fail-over and restart delays, passivation thresholds, backup queue sizes and a fail-over
 * strategy. Most values have setters as well as getters, so an implementation can be created first
 * and filled in afterwards.
 */
package jeus.sessionmanager.servlet.config;

import java.net.InetSocketAddress;

/**
 * Session manager configuration for distributed session manager
 */
public interface DistributedSessionManagerConfig extends SessionClusterConfig, SessionManagerConfig,
    SessionSCFConfig, LoginManagerConfig, SessionNetworkConfig {
    /**
     * ALL (3) equals SET | GET (1 | 2), while ACCESS (4) does not overlap the others.
     */
    int BACKUP_LEVEL_SET = 1;
    int BACKUP_LEVEL_GET = 2;
    int BACKUP_LEVEL_ALL = 3;
    int BACKUP_LEVEL_ACCESS = 4;

    long getConnectTimeout();

    void setConnectTimeout(long connectTimeout);

    long getReadTimeout();

    void setReadTimeout(long readTimeout);

    String getServerName();

    void setServerName(String serverName);

    String getSessionManagerName();

    void setSessionManagerName(String sessionManagerName);

    /**
     * Backup level has no setter in this interface.
     */
    int getBackupLevelInt();

    long getFailOverDelay();

    void setFailOverDelay(long failOverDelay);

    long getRestartDelay();

    void setRestartDelay(long restartDelay);

    String getNetworkScope();

    void setNetworkScope(String networkScope);

    int getReservedThreadNum();

    void setReservedThreadNum(int reservedThreadNum);

    String getClusterName();

    void setClusterName(String clusterName);

    String getFilePath();

    void printDescriptor();

    InetSocketAddress getServerINetSocketAddress(String serverName);

    boolean useFile();

    int getSingleFolderFileLimit();

    long getPassivationTimeout();

    void setPassivationTimeout(long passivationTimeout);

    int getPassivationCountThreshold();

    int getPassivationMemoryThreshold();

    float getPassivationRatio();

    boolean ignoreFlowControl();

    int getBackupQueueSize();

    int getBackupUnitSize();

    boolean allowFailBack();

    FAIL_OVER_TYPE getFailOverStrategy();

    void setFailOverStrategy(FAIL_OVER_TYPE strategy);

    <T> T getProperty(String propName, Class<T> classType);

    String getSessionShareScope();

    void setSessionShareScope(String sessionShareScope);

    /**
     * Used only by getFailOverStrategy and setFailOverStrategy in this interface; other code names
     * it as DistributedSessionManagerConfig.FAIL_OVER_TYPE.
     */
    enum FAIL_OVER_TYPE {
        NONE, HANOVER, UPGRADE;
    }
}
