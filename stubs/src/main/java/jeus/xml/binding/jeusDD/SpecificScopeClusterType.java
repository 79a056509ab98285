// Stand-in for the application-server platform: a named scope with its own session-cluster config.
package jeus.xml.binding.jeusDD;

public class SpecificScopeClusterType {
    protected String name;
    protected SessionClusterConfigType sessionClusterConfig;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public SessionClusterConfigType getSessionClusterConfig() { return sessionClusterConfig; }
    public void setSessionClusterConfig(SessionClusterConfigType v) { sessionClusterConfig = v; }
}
