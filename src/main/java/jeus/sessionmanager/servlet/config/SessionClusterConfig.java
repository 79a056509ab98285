/*
 * Cluster-level settings read from the session cluster and server descriptors; the setters let a
 * caller copy in the cluster mode, DAS exclusion, sticky encoding rule and backup DAS name after
 * the config object exists.
 */
package jeus.sessionmanager.servlet.config;

import jeus.xml.binding.jeusDD.ClusterModeType;

/**
 * Used to obtain configuration from session cluster and server descriptor.
 */
public interface SessionClusterConfig {
    boolean isDefaultClusterMode();

    boolean isDomainWideClusterMode();

    boolean excludeDasInCluster();

    String getBackupDasName();

    void setBackupDasName(String backupDasName);

    String getStickyEncodingRule();

    void setStickyEncodingRule(String stickyEncodingRule);

    void setClusterMode(ClusterModeType clusterModeType);

    void setExcludeDasInCluster(boolean excludeDasInCluster);
}
