/*
 * Declares the JMX interface of the login manager service, with the constants its MBean
 * registration uses: the J2EE type, the JEUS type and the parent key list.
 */
package jeus.sessionmanager.servlet.service;

import jeus.server.service.JEUSServiceMBean;

public interface JeusLoginManagerServiceMBean extends JEUSServiceMBean {
  //======================================================================================
  // constants
  //======================================================================================
  public static final String J2EE_TYPE = "JeusService";
  public static final String JEUS_TYPE = "JeusLoginManagerService";
  /**
   * Parent key names passed by createMBean when the service registers under its server.
   */
  public static final String[] parentKeyMap = {"J2EEServer"};
}
