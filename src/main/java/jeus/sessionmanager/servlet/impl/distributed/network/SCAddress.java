/*
 * Holds a server name and a session-manager name read from the distributed session config, and
 * refuses to be built if either is null. Hashing and equality rest on the server name alone: two
 * addresses with the same server name but different session-manager names are equal and hash
 * alike.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import java.io.Serializable;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.util.logging.message.ErrorMsgManager;

public class SCAddress implements Serializable {
    private String serverName;
    private String smName;

    public SCAddress(DistributedSessionManagerConfig distManagerConfig) {
        this.serverName = distManagerConfig.getServerName();
        // Both checks throw IllegalArgumentException with a localized message, so a built instance
        // has non-null fields and hashCode cannot fail on null.
        if (this.serverName == null) {
            throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.LocalIdInvalidByNodeName_3981));
        }
        this.smName = distManagerConfig.getSessionManagerName();
        if (this.smName == null) {
            throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.LocalIdInvalidBySessionManagerName_3982));
        }
    }

    public String getServerName() {
        return serverName;
    }

    public String getSmName() {
        return smName;
    }

    @Override
    public int hashCode() {
        return serverName.hashCode();
    }

    @Override
    public String toString() {
        return serverName;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof SCAddress) && (this == obj || toString().equals(obj.toString()));
    }
}
