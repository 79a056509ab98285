// Stand-in for the application-server platform: a server service that can be started and stopped.
package jeus.server.service;

import jeus.server.JeusServerException;

public interface JeusLifeCycleService {

    void startService() throws JeusServerException;

    void stopService();
}
