// Stand-in for the application-server platform: a server cluster of the domain.
package jeus.xml.binding.jeusDD;

public class ClusterType {
    protected String name;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
}
