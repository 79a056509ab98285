/*
 * Caches one object per key under the instance lock. createObject asks the subclass to allocate
 * only when the key has no object yet. Both destroy methods take entries out under the lock, then
 * call the subclass hook outside it.
 */
package jeus.sessionmanager.servlet.util.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one shared object per key (a null key included). Objects are allocated on first demand and
 * handed to destroyObject(Object) when their key is destroyed.
 */
public abstract class AbstractGlobalObjectFactory {
    private final Map<String, Object> objects = new HashMap<>();

    public synchronized Object createObject(String key, Object[] args) {
        Object object = objects.get(key);
        if (object == null) {
            object = allocateObject(args);
            // A null result is not cached, so the next call with that key allocates again.
            if (object != null) {
                objects.put(key, object);
            }
        }
        return object;
    }

    public boolean destroyObject(String key) {
        Object object;
        synchronized (this) {
            if (!objects.containsKey(key)) {
                return false;
            }
            object = objects.remove(key);
        }
        // The variable's static type is Object, so this calls the abstract hook, not this
        // key-based method.
        destroyObject(object);
        return true;
    }

    public void destroyAll() {
        List<Object> all;
        synchronized (this) {
            all = new ArrayList<>(objects.values());
            objects.clear();
        }
        for (Object object : all) {
            destroyObject(object);
        }
    }

    protected abstract Object allocateObject(Object[] args);

    protected abstract void destroyObject(Object object);
}
