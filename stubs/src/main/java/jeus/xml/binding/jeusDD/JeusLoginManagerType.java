// Stand-in for the application-server platform: login-manager element (primary and secondary server names).
package jeus.xml.binding.jeusDD;

public class JeusLoginManagerType {
    protected String primary;
    protected String secondary;

    public String getPrimary() { return primary; }
    public void setPrimary(String v) { primary = v; }
    public String getSecondary() { return secondary; }
    public void setSecondary(String v) { secondary = v; }
}
