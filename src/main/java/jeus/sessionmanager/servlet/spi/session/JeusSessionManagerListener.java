package jeus.sessionmanager.servlet.spi.session;

import java.util.EventListener;

import javax.servlet.http.HttpSession;

/**
 * Container-side listener for session events that the servlet API has no listener for.
 */
public interface JeusSessionManagerListener extends EventListener {
    void onSetMaxInactiveIntervalSetZero(HttpSession session);

    /**
     * True makes a plain serialization (replication) also notify activation listeners.
     */
    boolean useActivationListenerIfSerialize();
}
