// Stand-in for the application-server platform: management interface of a server service.
package jeus.server.service;

import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.J2EEManagedObjectMBean;

public interface JEUSServiceMBean extends J2EEManagedObjectMBean {

    String getServiceName();

    String getJeusType();

    Stats getstats();

    boolean isStarted();

    boolean isStartOnBoot();

    void setStartOnBoot(boolean start);
}
