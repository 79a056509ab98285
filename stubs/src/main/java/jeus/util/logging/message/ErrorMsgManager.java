// Stand-in for the application-server platform: the message catalogue registry (ids, levels and texts).
package jeus.util.logging.message;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class ErrorMsgManager {
    private static final Map<Integer, String[]> messages = new ConcurrentHashMap<>();
    private static int lastId = 0;

    /**
     * Gives every message id field of a catalogue (a public static non-final int N with N_LEVEL and
     * N_MSG beside it) an id of its own, from one counter shared by all catalogues.
     */
    public static synchronized void init(Class<?> catalogue) {
        String module;
        try {
            module = (String) catalogue.getField("moduleName").get(null);
        } catch (Exception e) {
            module = catalogue.getSimpleName();
        }
        for (Field field : catalogue.getFields()) {
            int mod = field.getModifiers();
            if (field.getType() != int.class || !Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            try {
                Field level = catalogue.getField(field.getName() + "_LEVEL");
                Field msg = catalogue.getField(field.getName() + "_MSG");
                if (level.getType() != Level.class || msg.getType() != String.class) {
                    continue;
                }
                int id = ++lastId;
                field.setInt(null, id);
                messages.put(id, new String[]{module + "-" + field.getName(), (String) msg.get(null)});
            } catch (NoSuchFieldException e) {
                // not a message id
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static String getLocalizedString(int id) {
        return getLocalizedString(id, (Object[]) null);
    }

    public static String getLocalizedString(int id, Object arg) {
        return getLocalizedString(id, new Object[]{arg});
    }

    /** The message text with {0}..{n} replaced by the arguments, led by its catalogue and message names. */
    public static String getLocalizedString(int id, Object[] args) {
        String[] entry = messages.get(id);
        StringBuilder sb = new StringBuilder();
        if (entry == null) {
            sb.append("[message ").append(id).append(']');
            if (args != null) {
                for (Object arg : args) {
                    sb.append(' ').append(arg);
                }
            }
            return sb.toString();
        }
        String pattern = entry[1];
        sb.append('[').append(entry[0]).append("] ");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int end = c == '{' ? pattern.indexOf('}', i) : -1;
            if (end > i + 1) {
                try {
                    int index = Integer.parseInt(pattern.substring(i + 1, end));
                    sb.append(args != null && index < args.length ? String.valueOf(args[index]) : "{" + index + "}");
                    i = end;
                    continue;
                } catch (NumberFormatException e) {
                    // plain text
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
