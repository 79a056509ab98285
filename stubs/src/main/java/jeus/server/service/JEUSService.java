// Stand-in for the application-server platform: base of server services, registered as MBeans.
package jeus.server.service;

import java.lang.management.ManagementFactory;
import java.security.Permission;
import java.util.Hashtable;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.security.util.PermissionMaker;
import jeus.util.logging.JeusLogger;

public abstract class JEUSService {
    protected final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.service");

    protected MBeanServer mbs;
    protected ObjectName parentObjectName;
    protected String myNameString;
    protected String permissionName;
    protected Permission getstatsPermission;

    public abstract void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException;

    /** Name of this service's permissions; may ask the parent MBean through mbs/parentObjectName. */
    protected abstract String initPermissionName();

    protected void makePermissions() {
        getstatsPermission = PermissionMaker.makeResourcePermission(permissionName, "getstats");
    }

    public String getPermissionName() {
        return permissionName;
    }

    /**
     * Registers this service in the platform MBeanServer as
     * "<parent domain>:j2eeType=<j2eeType>,name=<name>,<key>=<value>..." where each parent key takes
     * its value from the parent's name (the key is the parent's j2eeType), the parent's key property,
     * or else srvName. The permissions are made first.
     */
    protected void createMBean(String srvName, String j2eeType, ObjectName parent, String[] keys, String name)
            throws InstanceAlreadyExistsException {
        mbs = ManagementFactory.getPlatformMBeanServer();
        parentObjectName = parent;
        myNameString = name;
        permissionName = initPermissionName();
        makePermissions();
        Hashtable<String, String> props = new Hashtable<String, String>();
        props.put("j2eeType", j2eeType);
        props.put("name", name);
        for (String key : keys) {
            String value = key.equals(parent.getKeyProperty("j2eeType"))
                ? parent.getKeyProperty("name") : parent.getKeyProperty(key);
            props.put(key, value != null ? value : srvName);
        }
        try {
            mbs.registerMBean(this, new ObjectName(parent.getDomain(), props));
        } catch (InstanceAlreadyExistsException e) {
            throw e;
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }
}
