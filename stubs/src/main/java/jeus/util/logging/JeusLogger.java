// Stand-in for the application-server platform: a logger that writes catalogue messages by id.
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.logging.message.ErrorMsgManager;

public class JeusLogger extends Logger {

    protected JeusLogger(String name) {
        super(name, null);
    }

    public static synchronized Logger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        Logger logger = manager.getLogger(name);
        if (logger == null) {
            logger = new JeusLogger(name);
            manager.addLogger(logger);
            logger = manager.getLogger(name);
        }
        return logger;
    }

    public void log(String msg) {
        log(Level.INFO, msg);
    }

    public void log(Level level, int id) {
        log(level, id, (Object[]) null, null);
    }

    public void log(Level level, int id, Object arg) {
        log(level, id, new Object[]{arg}, null);
    }

    public void log(Level level, int id, Object[] args) {
        log(level, id, args, null);
    }

    public void log(Level level, int id, Throwable thrown) {
        log(level, id, (Object[]) null, thrown);
    }

    public void log(Level level, int id, Object arg1, Object arg2) {
        log(level, id, new Object[]{arg1, arg2}, null);
    }

    public void log(Level level, int id, Object arg, Throwable thrown) {
        log(level, id, new Object[]{arg}, thrown);
    }

    public void log(Level level, int id, Object[] args, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, ErrorMsgManager.getLocalizedString(id, args));
        record.setLoggerName(getName());
        record.setThrown(thrown);
        log(record);
    }
}
