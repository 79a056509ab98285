// Stand-in for the application-server platform: one session-cluster config element of the domain descriptor.
package jeus.xml.binding.jeusDD;

/** Unset elements are null; their getters return the default. Delays are in seconds, timeouts in ms. */
public class SessionClusterConfigType {
    protected Long connectTimeout;
    protected Long readTimeout;
    protected BackupLevelType backupLevel;
    protected Long failoverDelay;
    protected Long restartDelay;
    protected SessionFailOverType failoverStrategy;
    protected Boolean ignoreFlowControl;
    protected Integer backupQueueSize;
    protected Integer backupUnitSize;
    protected Boolean allowFailBack;
    protected PassivationType passivation;
    protected PropertiesType properties;
    protected JeusLoginManagerType jeusLoginManager;

    public long getConnectTimeout() { return connectTimeout == null ? 5000L : connectTimeout; }
    public void setConnectTimeout(Long v) { connectTimeout = v; }
    public long getReadTimeout() { return readTimeout == null ? 20000L : readTimeout; }
    public void setReadTimeout(Long v) { readTimeout = v; }
    public BackupLevelType getBackupLevel() { return backupLevel; }
    public void setBackupLevel(BackupLevelType v) { backupLevel = v; }
    public long getFailoverDelay() { return failoverDelay == null ? 30L : failoverDelay; }
    public void setFailoverDelay(Long v) { failoverDelay = v; }
    public long getRestartDelay() { return restartDelay == null ? 60L : restartDelay; }
    public void setRestartDelay(Long v) { restartDelay = v; }
    public SessionFailOverType getFailoverStrategy() { return failoverStrategy; }
    public void setFailoverStrategy(SessionFailOverType v) { failoverStrategy = v; }
    public boolean getIgnoreFlowControl() { return ignoreFlowControl != null && ignoreFlowControl; }
    public void setIgnoreFlowControl(Boolean v) { ignoreFlowControl = v; }
    public int getBackupQueueSize() { return backupQueueSize == null ? 20000 : backupQueueSize; }
    public void setBackupQueueSize(Integer v) { backupQueueSize = v; }
    public int getBackupUnitSize() { return backupUnitSize == null ? 100 : backupUnitSize; }
    public void setBackupUnitSize(Integer v) { backupUnitSize = v; }
    public boolean getAllowFailBack() { return allowFailBack == null || allowFailBack; }
    public void setAllowFailBack(Boolean v) { allowFailBack = v; }
    public PassivationType getPassivation() { return passivation; }
    public void setPassivation(PassivationType v) { passivation = v; }
    public boolean isSetPassivation() { return passivation != null; }
    public PropertiesType getProperties() { return properties; }
    public void setProperties(PropertiesType v) { properties = v; }
    public boolean isSetProperties() { return properties != null; }
    public JeusLoginManagerType getJeusLoginManager() { return jeusLoginManager; }
    public void setJeusLoginManager(JeusLoginManagerType v) { jeusLoginManager = v; }
    public boolean isSetJeusLoginManager() { return jeusLoginManager != null; }
}
