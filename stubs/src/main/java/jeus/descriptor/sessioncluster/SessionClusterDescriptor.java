// Stand-in for the application-server platform: the domain's session-cluster settings.
package jeus.descriptor.sessioncluster;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.util.properties.JeusSessionClusterProperties;
import jeus.xml.binding.jeusDD.ClusterModeType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;

public class SessionClusterDescriptor {
    private final SessionClusterType sessionClusterType;
    private final boolean standAlone;
    private final Map<String, SessionClusterConfigType> clusterConfigs;
    private final Map<String, SessionClusterConfigType> specificScopeConfigs;
    private final List<PropertyType> domainProperties;
    private final boolean excludeDasInCluster;
    private final String stickyEncodingRule;

    public SessionClusterDescriptor(SessionClusterType sessionClusterType, boolean standAlone,
                                    Map<String, SessionClusterConfigType> clusterConfigs,
                                    Map<String, SessionClusterConfigType> specificScopeConfigs,
                                    List<PropertyType> domainProperties, boolean excludeDasInCluster,
                                    String stickyEncodingRule) {
        this.sessionClusterType = sessionClusterType;
        this.standAlone = standAlone;
        this.clusterConfigs = clusterConfigs;
        this.specificScopeConfigs = specificScopeConfigs;
        this.domainProperties = domainProperties;
        this.excludeDasInCluster = excludeDasInCluster;
        this.stickyEncodingRule = stickyEncodingRule;
    }

    public SessionClusterType getSessionClusterType() { return sessionClusterType; }

    /** True when the type attribute says stand-alone: the host then creates a STAND_ALONE manager. */
    public boolean isStandAlone() { return standAlone; }

    public boolean isDomainWideSessionCluster() {
        return sessionClusterType.getClusterMode() == ClusterModeType.DOMAIN_WIDE;
    }

    public SessionClusterConfigType getCommonClusterConfigJaxb() { return sessionClusterType.getCommonClusterConfig(); }

    /** The cluster's own config, else the common one. */
    public SessionClusterConfigType getSessionClusterConfigJaxb(String clusterName) {
        SessionClusterConfigType config = clusterConfigs.get(clusterName);
        return config != null ? config : getCommonClusterConfigJaxb();
    }

    /** Null unless the scope has its own config. */
    public SessionClusterConfigType getSpecificScopeClusterConfigJaxb(String scope) {
        return scope == null ? null : specificScopeConfigs.get(scope);
    }

    public Set<String> getAllSpecificSessionClusterNames() {
        return new LinkedHashSet<String>(specificScopeConfigs.keySet());
    }

    /** Defaults for the keys the session manager unboxes, overridden by the domain-level properties. */
    public Hashtable<String, Object> getProperties() {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        table.put("jeus.sessionmanager.cluster.stable.waiting.sec", 0);
        table.put("jeus.sessionmanager.distributed.fullsearch.timeout", 0);
        table.put("jeus.sessionmanager.dumpbackup.max", 100);
        JeusSessionClusterProperties.applyClusterPropertySettings(table, domainProperties);
        return table;
    }

    public boolean isExcludeDasInCluster() { return excludeDasInCluster; }
    public String getStickyEncodingRule() { return stickyEncodingRule; }
}
