/*
 * Runs the login manager as a server service and publishes it as an MBean through the singleton
 * instance. startService first checks the license edition. It then reads the runtime domain
 * descriptor and turns the session cluster settings into a list of named scopes. It hands that
 * list to a JeusLoginManagers, which starts managers only for scopes that name this server.
 * started becomes true only when at least one manager came up. Start failures are logged and
 * followed by stopService rather than rethrown, so the server keeps booting without the service.
 */
package jeus.sessionmanager.servlet.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.management.ClientSideJMXUtility;
import jeus.management.j2ee.J2EEManagedObjectMBean;
import jeus.security.base.SecurityCommonService;
import jeus.security.resource.ResourcePermission;
import jeus.security.util.PermissionMaker;
import jeus.server.JeusServerException;
import jeus.server.service.JEUSService;
import jeus.server.service.JeusLifeCycleService;
import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManagers;
import jeus.util.LicenseException;
import jeus.util.Runner;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.SpecificScopeClusterType;

public class JeusLoginManagerService extends JEUSService implements JeusLoginManagerServiceMBean, JeusLifeCycleService {
  /**
   * Eagerly created singleton; getInstance and createMBean both route through it.
   */
  private static final JeusLoginManagerService instance = new JeusLoginManagerService();
  private static final String ServiceName = "JeusLoginManagerService";

  public static JeusLoginManagerService getInstance() {
    return instance;
  }

  @Override
  public String getServiceName() {
    return ServiceName;
  }

  //======================================================================================
  // MBean methods
  //======================================================================================
  @Override
  public void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException {
    // Delegates to the inherited five-argument createMBean, supplying the J2EE type and parent key
    // map from the MBean interface and the fixed service name.
    instance.createMBean(srvName, J2EE_TYPE, parent, parentKeyMap, ServiceName);
  }

  @Override
  protected String initPermissionName() {
    // Builds this service's permission name by appending to the permission name of the parent
    // MBean, which is read through a JMX proxy on parentObjectName.
    J2EEManagedObjectMBean parent =
        (J2EEManagedObjectMBean)ClientSideJMXUtility.getProxy(mbs, parentObjectName, J2EEManagedObjectMBean.class, false);
    return parent.getPermissionName() + ".jeusLoginManager." + myNameString;
  }

  private ResourcePermission jeusLoginManagerServicePermission;

  @Override
  protected void makePermissions() {
    super.makePermissions();
    // Built after the inherited permissions because it depends on permissionName, which
    // initPermissionName provides.
    jeusLoginManagerServicePermission = PermissionMaker.makeResourcePermission(permissionName, "jeusLoginManager");
  }

  private JeusLoginManagers jeusLoginManagers;
  /**
   * True only between a start that found at least one login manager for this server and the next
   * stopService.
   */
  private boolean started;
  /**
   * Defaults to true; only setStartOnBoot changes it.
   */
  private boolean startOnBoot = true;

  @Override
  public void startService() throws JeusServerException {
    int edition = Runner.getLicenseEdition();
    // only license editions 2 and 5 support the login manager
    if (edition != 2 && edition != 5) {
      throw new LicenseException(
          ErrorMsgManager.getLocalizedString(JeusMessage_Session_Default.ERRORLicenseDoesNotSupport_9000));
    }

    JEUSConfigurationRoot configurationRoot = JEUSConfigurationRoot.getInstance();
    String serverName = JeusEnvironment.getCurrentServerName();

    JEUSDomainDescriptor domainDescriptor = configurationRoot.getRuntimeDomainDescriptor();
    SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();

    // Each entry pairs a scope name with its session cluster config; JeusLoginManagers picks out
    // the ones that concern this server.
    Collection<SpecificScopeClusterType> collection = new ArrayList<SpecificScopeClusterType>();

    // In domain-wide mode there is exactly one scope, named by the domain-wide constant and
    // carrying the common cluster config.
    if (sessionClusterDescriptor.isDomainWideSessionCluster()) {
      SpecificScopeClusterType specificSessionClusterType = new SpecificScopeClusterType();
      specificSessionClusterType.setName(JeusSessionManagerConstants.DOMAIN_WIDE_SESSION_CLUSTER_NAME);
      specificSessionClusterType.setSessionClusterConfig(sessionClusterDescriptor.getCommonClusterConfigJaxb());

      collection.add(specificSessionClusterType);
    } else {
      // Otherwise every cluster gets an entry with its own config, followed by every specific
      // session cluster scope, so one server can end up with several managers.
      SpecificScopeClusterType specificSessionClusterType;

      Set<String> clusterNames = domainDescriptor.getAllClusterNames();
      for (String clusterName : clusterNames) {
        specificSessionClusterType = new SpecificScopeClusterType();
        specificSessionClusterType.setName(clusterName);
        specificSessionClusterType.setSessionClusterConfig(sessionClusterDescriptor.getSessionClusterConfigJaxb(clusterName));
        collection.add(specificSessionClusterType);
      }

      Set<String> specificScopeNames = sessionClusterDescriptor.getAllSpecificSessionClusterNames();
      for (String clusterName : specificScopeNames) {
        specificSessionClusterType = new SpecificScopeClusterType();
        specificSessionClusterType.setName(clusterName);
        specificSessionClusterType.setSessionClusterConfig(sessionClusterDescriptor.getSpecificScopeClusterConfigJaxb(clusterName));
        collection.add(specificSessionClusterType);
      }
    }

    // Any Throwable from building or starting the managers is caught here, logged and followed by
    // stopService, so startService never propagates it.
    try {
      jeusLoginManagers = new JeusLoginManagers(serverName, collection);
      jeusLoginManagers.start();

      // If no scope named this server as primary or secondary, started stays false and stopService
      // finds nothing flagged to stop.
      if(jeusLoginManagers.isLoginManagerStarted()) {
        started = true;
        if (logger.isLoggable(JeusMessage_LoginManager._3501_LEVEL)) {
          logger.log(JeusMessage_LoginManager._3501_LEVEL, JeusMessage_LoginManager._3501);
        }
      } else {
        stopService();
      }

    } catch (Throwable e) {
      if (logger.isLoggable(JeusMessage_LoginManager._3502_LEVEL)) {
        logger.log(JeusMessage_LoginManager._3502_LEVEL, JeusMessage_LoginManager._3502, e);
      }
      stopService();
    }
  }

  @Override
  public void stopService() {
    try {
      if (jeusLoginManagers != null && started) {
        jeusLoginManagers.stop();
        jeusLoginManagers = null;
      }
    } catch (Throwable e) {
      if (logger.isLoggable(JeusMessage_LoginManager._3502_LEVEL)) {
        logger.log(JeusMessage_LoginManager._3502_LEVEL, JeusMessage_LoginManager._3502, e.getMessage());
      }
    } finally {
      started = false;
    }
  }

  @Override
  public Stats getstats() {
    SecurityCommonService.checkPermissionWithRuntimeException(getstatsPermission);
    return null;
  }

  @Override
  public String getJeusType() {
    return ServiceName;
  }

  @Override
  public boolean isStartOnBoot() {
    return startOnBoot;
  }

  @Override
  public void setStartOnBoot(boolean start) {
    startOnBoot = start;
  }

  @Override
  public boolean isStarted() {
    return started;
  }
}
