// Stand-in for the application-server platform: typed proxies to MBeans.
package jeus.management;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ClientSideJMXUtility {

    private ClientSideJMXUtility() {
    }

    public static Object getProxy(MBeanServerConnection conn, ObjectName name, Class<?> type, boolean emitter) {
        return JMX.isMXBeanInterface(type)
            ? JMX.newMXBeanProxy(conn, name, type, emitter)
            : JMX.newMBeanProxy(conn, name, type, emitter);
    }
}
