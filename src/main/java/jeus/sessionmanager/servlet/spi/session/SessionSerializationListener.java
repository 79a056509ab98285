package jeus.sessionmanager.servlet.spi.session;

import java.util.EventListener;

import javax.servlet.http.HttpSessionEvent;

/**
 * Implemented by attribute values that want to know when the session is serialized and deserialized.
 */
public interface SessionSerializationListener extends EventListener {
    void sessionWillSerialize(HttpSessionEvent event);

    void sessionDidDeserialize(HttpSessionEvent event);
}
