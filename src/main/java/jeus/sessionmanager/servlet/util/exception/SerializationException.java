package jeus.sessionmanager.servlet.util.exception;

/**
 * Thrown when session data cannot be serialized or deserialized.
 */
public class SerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
