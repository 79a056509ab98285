// Stand-in for the application-server platform: hands out the group contexts of the domain and of clusters.
package jeus.server.service.internal;

import jeus.scf.GroupNode;
import jeus.scf.SCFContext;

public class JEUSGroupManagementService {

    /** The group of every server in the domain. */
    public static SCFContext getDomainSCFContext() {
        return GroupNode.context(GroupNode.DOMAIN);
    }

    /** The group of the given name (a cluster or a share scope), one context per name. */
    public static SCFContext getClusterSCFContext(String name) {
        return GroupNode.context(name);
    }

    /** Leaves every group now (peers see a Leave); the shutdown hook does the same. */
    public static void shutdown() {
        GroupNode.stop();
    }
}
