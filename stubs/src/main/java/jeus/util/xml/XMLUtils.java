// Stand-in for the application-server platform: fills the defaults into a descriptor bean tree.
package jeus.util.xml;

import java.lang.reflect.Method;

public class XMLUtils {
    private static final String DD_PACKAGE = "jeus.xml.binding.jeusDD";

    /** Writes each getter's value (the default when unset) back through its setter; descends into nested beans. */
    public static Object fillDefault(Object bean) {
        if (bean == null) {
            return null;
        }
        for (Method getter : bean.getClass().getMethods()) {
            String name = getter.getName();
            if (!name.startsWith("get") || getter.getParameterCount() != 0 || getter.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                Object value = getter.invoke(bean);
                if (value == null) {
                    continue;
                }
                if (!(value instanceof Enum) && value.getClass().getPackage().getName().equals(DD_PACKAGE)) {
                    fillDefault(value);
                }
                for (Method setter : bean.getClass().getMethods()) {
                    if (setter.getName().equals("set" + name.substring(3)) && setter.getParameterCount() == 1) {
                        setter.invoke(bean, value);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return bean;
    }
}
