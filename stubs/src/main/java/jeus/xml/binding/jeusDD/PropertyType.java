// Stand-in for the application-server platform: one key/value property element.
package jeus.xml.binding.jeusDD;

public class PropertyType {
    protected String key;
    protected String value;

    public String getKey() { return key; }
    public void setKey(String v) { key = v; }
    public String getValue() { return value; }
    public void setValue(String v) { value = v; }
}
