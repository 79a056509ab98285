// Stand-in for the application-server platform: the property list of a session-cluster config.
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

public class PropertiesType {
    protected List<PropertyType> property;

    public List<PropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        return property;
    }
}
