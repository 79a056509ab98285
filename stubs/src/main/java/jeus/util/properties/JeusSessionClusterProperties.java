// Stand-in for the application-server platform: turns descriptor properties into typed session-cluster settings.
package jeus.util.properties;

import java.util.Hashtable;
import java.util.List;

import jeus.xml.binding.jeusDD.PropertyType;

public class JeusSessionClusterProperties {

    /** Puts each property as an Integer when it parses as an int, a Boolean for true/false, else the String. */
    public static void applyClusterPropertySettings(Hashtable<String, Object> settings, List<PropertyType> properties) {
        for (PropertyType p : properties) {
            if (p.getKey() == null || p.getValue() == null) {
                continue;
            }
            String v = p.getValue().trim();
            Object typed;
            if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
                typed = Boolean.valueOf(v);
            } else {
                try {
                    typed = Integer.valueOf(v);
                } catch (NumberFormatException e) {
                    typed = v;
                }
            }
            settings.put(p.getKey().trim(), typed);
        }
    }
}
