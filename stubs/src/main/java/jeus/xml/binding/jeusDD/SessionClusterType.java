// Stand-in for the application-server platform: the domain's session-cluster element (mode and common config).
package jeus.xml.binding.jeusDD;

public class SessionClusterType {
    protected SessionClusterConfigType commonClusterConfig;
    protected ClusterModeType clusterMode;

    public SessionClusterConfigType getCommonClusterConfig() { return commonClusterConfig; }
    public void setCommonClusterConfig(SessionClusterConfigType v) { commonClusterConfig = v; }
    public ClusterModeType getClusterMode() { return clusterMode == null ? ClusterModeType.DEFAULT : clusterMode; }
    public void setClusterMode(ClusterModeType v) { clusterMode = v; }
}
