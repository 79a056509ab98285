/*
 * Keeps one shared factory instance and exposes static calls that create an engine for a scope,
 * destroy one scope's engine, or destroy all of them through the inherited object-factory
 * operations. Creation passes the session manager config as a one-element array, which
 * allocateObject unpacks to build a DynamicRemoteWebEngine, and destroyObject stops an engine
 * through its LifeCycle interface.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.spi.LifeCycle;
import jeus.sessionmanager.servlet.util.factory.AbstractGlobalObjectFactory;

public class DynamicRemoteWebEngineFactory extends AbstractGlobalObjectFactory {
    private static final DynamicRemoteWebEngineFactory WEB_ENGINE_FACTORY_SINGLETON = new DynamicRemoteWebEngineFactory();

    public static DynamicRemoteWebEngine createRemoteEngine(String scope, DistributedSessionManagerConfig managerConfig) {
        return (DynamicRemoteWebEngine) WEB_ENGINE_FACTORY_SINGLETON.createObject(scope, new Object[]{managerConfig});
    }

    public static void destroyRemoteEngine(String scope){
        WEB_ENGINE_FACTORY_SINGLETON.destroyObject(scope);
    }

    public static void destroy(){
        WEB_ENGINE_FACTORY_SINGLETON.destroyAll();
    }

    @Override
    protected Object allocateObject(Object[] param) {
        // A null array or one of the wrong length yields null instead of an engine; a null element
        // passes the cast and reaches the constructor as a null config.
        if (param == null){
            return null;
        }

        if (param.length != 1){
            return null;
        }

        DistributedSessionManagerConfig managerConfig;
        try {
            managerConfig = (DistributedSessionManagerConfig) param[0];
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return new DynamicRemoteWebEngine(managerConfig);
    }

    @Override
    protected void destroyObject(Object item) {
        if (item == null){
            return;
        }

        // A failing stop, or an item that is not a LifeCycle, is swallowed so teardown does not
        // throw.
        try{
            ((LifeCycle)item).stop();
        } catch (Throwable ignored){
        }
    }
}
