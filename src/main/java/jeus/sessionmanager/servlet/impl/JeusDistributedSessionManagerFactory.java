/*
 * Creates and removes web session managers, one per scope name, on top of the inherited global
 * object store. createWebSessionManager picks a config by manager type. A stand-alone manager gets
 * a fresh standard config. A distributed manager gets a config built from the runtime domain and
 * server descriptors. It then passes the scope and an argument array to the inherited
 * createObject. allocateObject unpacks that array and builds the matching manager, and
 * destroyObject stops one through LifeCycle.
 */
package jeus.sessionmanager.servlet.impl;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSessionFactory;
import jeus.sessionmanager.servlet.impl.standard.JeusStandardWebSessionManager;
import jeus.sessionmanager.servlet.impl.standard.config.StandardSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.impl.standard.session.StandardWebSessionFactory;
import jeus.sessionmanager.servlet.spi.LifeCycle;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.factory.WebSessionManagerFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.util.factory.AbstractGlobalObjectFactory;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;

public class JeusDistributedSessionManagerFactory extends AbstractGlobalObjectFactory implements
    WebSessionManagerFactory {

    /**
     * Each factory instance refers to the shared session logger constant rather than its own
     * logger.
     */
    private JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    @Override
    public WebSessionManager createWebSessionManager(String scope, ServletContextConfig sessionConfig,
                                                     SessionManagerType sessionManagerType) {
        SessionManagerConfig config;
        // A null sessionManagerType throws NullPointerException at this switch, before any config
        // is built.
        switch (sessionManagerType) {
            case STAND_ALONE:
                config = new StandardSessionManagerConfigImpl();
                break;
            case DISTRIBUTED:
                //scope - cluster name, server name or shared id for a sharing group
                config = getDistributedSessionConfig(scope);
                break;
            default:
                // Checking isLoggable first skips the log call when the level is disabled; any
                // type other than STAND_ALONE or DISTRIBUTED yields null with no manager created.
                if (logger.isLoggable(JeusMessage_Session_Distributed.InvalidSessionManagerType_1182_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.InvalidSessionManagerType_1182_LEVEL,
                        JeusMessage_Session_Distributed.InvalidSessionManagerType_1182);
                }
                return null;
        }
        if (config == null) {
            return null;
        }
        // The array order here (scope, type, context config, manager config) must match the
        // indexes allocateObject casts from.
        return (WebSessionManager) createObject(scope, new Object[]{scope, sessionManagerType, sessionConfig, config});
    }

    @Override
    public boolean destroySessionManager(String scope) {
        return destroyObject(scope);
    }

    @Override
    protected Object allocateObject(Object[] args) {
        // A null array yields null rather than a manager.
        if (args == null) {
            return null;
        }

        String managerName;
        SessionManagerType sessionManagerType;
        ServletContextConfig sessionConfig;
        SessionManagerConfig sessionManagerConfig;
        try {
            // A short array or a wrong element type throws inside the try, so the stack trace is
            // printed and null is returned instead of an exception.
            managerName = (String) args[0];
            sessionManagerType = (SessionManagerType) args[1];
            sessionConfig = (ServletContextConfig) args[2];
            sessionManagerConfig = (SessionManagerConfig) args[3];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        WebSessionManager object = null;

        // Only the casts are guarded: a null type fails here outside the try, and an unexpected
        // type falls to default and returns null.
        switch (sessionManagerType) {
            case STAND_ALONE:
                object =
                    new JeusStandardWebSessionManager(managerName, new StandardWebSessionFactory(), sessionConfig,
                        sessionManagerConfig);
                break;
            case DISTRIBUTED:
                // Relies on DISTRIBUTED arguments carrying a DistributedSessionManagerConfig, as
                // getDistributedSessionConfig supplies; any other config fails with
                // ClassCastException outside the try.
                DistributedSessionManagerConfig distributedSessionManagerConfig =
                    (DistributedSessionManagerConfig) sessionManagerConfig;
                object =
                    new JeusDistributedWebSessionManager(managerName, new JeusDistributableWebSessionFactory(),
                        sessionConfig, distributedSessionManagerConfig);
                break;
            default:
                break;
        }
        return object;
    }

    @Override
    protected void destroyObject(Object object) {
        // Null objects are ignored, and anything that is not a LifeCycle fails the cast inside the
        // try and is swallowed like a stop error.
        if (object == null) {
            return;
        }
        try { // errors while stopping are ignored so that the remaining steps can proceed
            ((LifeCycle) object).stop();
        } catch (Throwable e) {
        }
    }

    /**
     * Chooses the cluster config in three tiers, then applies settings common to all of them. A
     * domain-wide session cluster wins first, then a config registered for this exact scope, then
     * the cluster the current server belongs to.
     */
    private SessionManagerConfig getDistributedSessionConfig(String scope) {
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        JEUSServerDescriptor serverDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeServerDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();
        String serverName = JeusEnvironment.getCurrentServerName();
        SessionClusterType sessionClusterType = sessionClusterDescriptor.getSessionClusterType();
        DistributedSessionManagerConfigImpl managerConfig;
        // Domain-wide mode ignores scope when choosing config; every manager uses the common
        // cluster config and the fixed share scope SHARED[DOMAIN_WIDE].
        if (sessionClusterDescriptor.isDomainWideSessionCluster()) {
            SessionClusterConfigType sessionClusterConfigType = sessionClusterType.getCommonClusterConfig();
            managerConfig = DistributedSessionManagerConfigImpl
                .createSessionDescriptor(serverName, sessionClusterConfigType);
            managerConfig.setClusterName(JeusSessionManagerConstants.DOMAIN_WIDE_SESSION_CLUSTER_NAME);
            managerConfig.setSessionShareScope("SHARED[DOMAIN_WIDE]");
        } else {
            SessionClusterConfigType sessionClusterConfigType =
                sessionClusterDescriptor.getSpecificScopeClusterConfigJaxb(scope);
            //specific cluster scope
            if (sessionClusterConfigType != null) {
                managerConfig = DistributedSessionManagerConfigImpl
                    .createSessionDescriptor(serverName, sessionClusterConfigType);
                managerConfig.setClusterName(scope);
                managerConfig.setSessionShareScope("SPECIFIC[" + scope + "]");
            } else {
                ClusterType clusterType = serverDescriptor.getClusterType();
                // With no scope-specific config and a server outside any cluster there is nothing
                // to build from, so an unchecked exception with no message is thrown.
                if (clusterType == null) {
                    throw new RuntimeException();
                }
                //a server belongs to at most one cluster
                sessionClusterConfigType = sessionClusterDescriptor.getSessionClusterConfigJaxb(clusterType.getName());
                managerConfig = DistributedSessionManagerConfigImpl
                    .createSessionDescriptor(serverName, sessionClusterConfigType);
                managerConfig.setClusterName(clusterType.getName());
                // Share scope is scope[cluster] unless the scope is the server's own name: for
                // cluster c1, scope app gives app[c1], while scope server1 on server1 becomes
                // SHARED[c1].
                managerConfig.setSessionShareScope(scope + "[" + clusterType.getName() + "]");
                if (serverName.equals(scope)) {
                    managerConfig.setSessionShareScope("SHARED[" + clusterType.getName() + "]");
                }
            }
        }
        // These settings apply whichever branch ran, so the manager name is always the scope even
        // where the cluster name differs.
        managerConfig.setSessionManagerName(scope);
        managerConfig.updateSessionClusterProperties(sessionClusterDescriptor.getProperties());
        managerConfig.setClusterMode(sessionClusterDescriptor.getSessionClusterType().getClusterMode());
        managerConfig.setExcludeDasInCluster(sessionClusterDescriptor.isExcludeDasInCluster());
        managerConfig.setStickyEncodingRule(sessionClusterDescriptor.getStickyEncodingRule());

        // Sets the literal text Null, not a null reference.
        managerConfig.setBackupDasName("Null");

        // Called after all setters, so whatever it reports reflects the final values.
        managerConfig.printDescriptor();
        return managerConfig;
    }

    @Override
    public void destroyAllSessionManager() {
        // Delegates entirely to the inherited destroyAll.
        destroyAll();
    }
}
