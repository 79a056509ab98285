// Stand-in for the application-server platform: management interface shared by managed objects.
package jeus.management.j2ee;

public interface J2EEManagedObjectMBean {

    String getPermissionName();
}
