/*
 * Keeps one static factory instance and exposes static calls that create a PassivatedSessionFiles
 * store for a scope, destroy one scope's store, or destroy every store, with the per-scope
 * bookkeeping done by the base factory. allocateObject builds a store from a scope name and a
 * config, and destroyObject tears a store down, which deletes its passivation directory.
 */
package jeus.sessionmanager.servlet.impl.distributed.station.passivation;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.config.SessionManagerConfig;
import jeus.sessionmanager.servlet.util.factory.AbstractGlobalObjectFactory;

public class PassivatedSessionFileFactory extends AbstractGlobalObjectFactory {

    private static final PassivatedSessionFileFactory PASSIVATED_SESSION_FILE_FACTORY_SINGLETON = new PassivatedSessionFileFactory();

    public static PassivatedSessionFiles createPassivatedSessionFiles(String scope, SessionManagerConfig distManagerConfig) {
        // The parameter array is always scope first, then config, which is the order and length
        // that allocateObject checks.
        return (PassivatedSessionFiles) PASSIVATED_SESSION_FILE_FACTORY_SINGLETON.createObject(scope, new Object[] {
                scope, distManagerConfig
        });
    }

    public static void destroyPassivatedSessionFiles(String scope) {
        PASSIVATED_SESSION_FILE_FACTORY_SINGLETON.destroyObject(scope);
    }

    public static void destroy() {
        PASSIVATED_SESSION_FILE_FACTORY_SINGLETON.destroyAll();
    }

    @Override
    protected Object allocateObject(Object[] params) {
        if (params == null) {
            return null;
        }
        // Anything other than exactly the two expected parameters yields null instead of a store.
        if (params.length != 2) {
            return null;
        }
        String scope;
        DistributedSessionManagerConfig managerConfig;
        // The config is declared as SessionManagerConfig but must really be a
        // DistributedSessionManagerConfig. Any other type throws ClassCastException here, which is
        // printed and turned into a null result.
        try {
            scope = (String) params[0];
            managerConfig = (DistributedSessionManagerConfig) params[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new PassivatedSessionFiles(scope, managerConfig);
    }

    @Override
    protected void destroyObject(Object object) {
        if (object == null) {
            return;
        }
        // Any Throwable from destroy() is swallowed, so destroying an object never raises an error.
        try {
            ((PassivatedSessionFiles) object).destroy();
        } catch (Throwable e) {
        }
    }
}
