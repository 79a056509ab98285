/*
 * Starts a JeusLoginManager for each session cluster scope whose login manager settings name this
 * server as primary or secondary, and stops them all together. Managers are kept by cluster name.
 * loginManagerStarted records whether any scope matched; the service reads it to decide whether it
 * is running.
 */
package jeus.sessionmanager.servlet.service.loginmanager;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.servlet.impl.distributed.config.DistributedSessionManagerConfigImpl;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SpecificScopeClusterType;

public class JeusLoginManagers extends LifeCycleSupport {
    private ConcurrentHashMap<String, JeusLoginManager> loginManagerMap = new ConcurrentHashMap<>();
    private Collection<SpecificScopeClusterType> configTypes;
    private String serverName;
    private boolean loginManagerStarted = false;

    public JeusLoginManagers(String serverName, Collection<SpecificScopeClusterType> sessionClusterTypes) {
        this.serverName = serverName;
        this.configTypes = sessionClusterTypes;
    }

    @Override
    protected void doStart(Object[] param) throws Throwable {
        SessionClusterConfigType clusterConfigType;
        for (SpecificScopeClusterType configType : configTypes) {
            clusterConfigType = configType.getSessionClusterConfig();
            // Scopes without login manager settings are skipped.
            if(clusterConfigType.isSetJeusLoginManager()) {
                if (serverName.equals(clusterConfigType.getJeusLoginManager().getPrimary()) ||
                        serverName.equals(clusterConfigType.getJeusLoginManager().getSecondary())) {
                    // Set before the manager starts, so it stays true even if start throws and
                    // ends the loop.
                    loginManagerStarted = true;

                    DistributedSessionManagerConfigImpl descriptor = DistributedSessionManagerConfigImpl.createSessionDescriptor(serverName, configType.getSessionClusterConfig());
                    descriptor.setClusterName(configType.getName());

                    JeusLoginManager loginManager = new JeusLoginManager(descriptor);
                    loginManager.start();

                    // Keyed by cluster name, so a later scope with the same name replaces the
                    // earlier entry in the map.
                    loginManagerMap.put(descriptor.getClusterName(), loginManager);
                }
            }
        }
    }

    public boolean isLoginManagerStarted() {
        return loginManagerStarted;
    }

    @Override
    protected void doStop(Object[] param) throws Throwable {
        // Passes the stop parameters through to each manager; the map itself is left as is.
        for (JeusLoginManager loginManager : loginManagerMap.values()) {
            loginManager.stop(param);
        }
    }
}
