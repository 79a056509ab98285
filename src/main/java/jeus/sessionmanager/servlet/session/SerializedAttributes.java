/*
 * Turns each attribute into its own byte array and later rebuilds the values into a caller's map.
 * Serializing one attribute at a time means a value that cannot be written costs only its own
 * entry; such names are logged and returned. serializeNStoreAttributes has to run before
 * deSerialize2Attributes, which empties the store when done, so each stored set is restored once.
 */
package jeus.sessionmanager.servlet.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.util.io.DesignatedObjectInputStream;
import jeus.util.logging.JeusLogger;

/**
 * Holds a session's attributes in serialized form across an application reload: serialized with the
 * old class loader, read back with the thread's context class loader, then forgotten.
 */
public class SerializedAttributes {
    private static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

    /**
     * Linked map, so attributes are restored in the order the source map gave them.
     */
    private final Map<String, byte[]> serialized = new LinkedHashMap<>();

    /**
     * Serializes and keeps every attribute; returns the names of those that could not be serialized.
     */
    public synchronized List<String> serializeNStoreAttributes(Map<String, Object> attributes) {
        // Drops any earlier set first, so a second call replaces rather than merges.
        serialized.clear();
        List<String> failed = new ArrayList<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(value);
                oos.close();
                serialized.put(name, out.toByteArray());
            } catch (NotSerializableException e) {
                failed.add(name);
                // The level check avoids building the argument array when the message would not be
                // logged.
                if (logger.isLoggable(JeusMessage_Session_Default.SessionAttributeNotSerializable_8001_LEVEL)) {
                    logger.log(JeusMessage_Session_Default.SessionAttributeNotSerializable_8001_LEVEL,
                            JeusMessage_Session_Default.SessionAttributeNotSerializable_8001,
                            new Object[] {name, value});
                }
            } catch (Throwable t) {
                // Any other failure, Errors included, is handled the same way so the loop goes on
                // to the next attribute.
                failed.add(name);
                if (logger.isLoggable(JeusMessage_Session_Default.SessionAttributeSerializeException_8002_LEVEL)) {
                    logger.log(JeusMessage_Session_Default.SessionAttributeSerializeException_8002_LEVEL,
                            JeusMessage_Session_Default.SessionAttributeSerializeException_8002,
                            new Object[] {name, value}, t);
                }
            }
        }
        return failed;
    }

    public synchronized boolean isEmpty() {
        return serialized.isEmpty();
    }

    /**
     * Puts every kept attribute back into the map; one that cannot be read is logged and left out.
     */
    public synchronized void deSerialize2Attributes(Map<String, Object> attributes) {
        // Read once before the loop, so every value is read with the same loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Map.Entry<String, byte[]> entry : serialized.entrySet()) {
            try (ObjectInputStream ois =
                         new DesignatedObjectInputStream(new ByteArrayInputStream(entry.getValue()), loader)) {
                attributes.put(entry.getKey(), ois.readObject());
            } catch (Throwable t) {
                // A failed entry is skipped and the map keeps whatever it already had under that
                // name.
                if (logger.isLoggable(JeusMessage_Session_Default.DeserializeSessionAttributeException_8011_LEVEL)) {
                    logger.log(JeusMessage_Session_Default.DeserializeSessionAttributeException_8011_LEVEL,
                            JeusMessage_Session_Default.DeserializeSessionAttributeException_8011,
                            entry.getKey(), t);
                }
            }
        }
        // Runs even when some entries failed, so their bytes are gone and isEmpty returns true
        // afterwards.
        serialized.clear();
    }
}
