package jeus.sessionmanager.servlet.impl.standard.session;

import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.util.ByteArray;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * A session kept only in the memory of this server.
 */
public class StandardWebSession extends JeusWebSession {

    public StandardWebSession(ServletContextConfig servletContextConfig) {
        super(servletContextConfig);
    }

    /**
     * Writes the header, then the attributes; returns the number of bytes added.
     */
    @Override
    protected int writeSession(List<ByteArray> byteArrayList, boolean isPassivate, boolean isReload)
            throws Exception {
        return writeSessionHeader(byteArrayList) + writeSessionAttribute(byteArrayList, isPassivate);
    }

    /**
     * Writes all attributes as one serialized map, after the passivation or serialization listeners ran.
     */
    @Override
    protected int writeSessionAttribute(List<ByteArray> byteArrayList, boolean isPassivate) throws Exception {
        notifySessionWillPassivatedEvent(isPassivate);
        SessionByteArrayOutputStream out = new SessionByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            synchronized (attributes) {
                oos.writeObject(new HashMap<>(attributes));
            }
        }
        byteArrayList.add(new ByteArray(out.getByteArray(), 0, out.getCount()));
        return out.getCount();
    }
}
