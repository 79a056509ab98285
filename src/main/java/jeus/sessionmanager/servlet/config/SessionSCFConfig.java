package jeus.sessionmanager.servlet.config;

import jeus.scf.SCFContext;

/**
 * Used to obtain SCFContext regarding the scope of web application.
 */
public interface SessionSCFConfig {

    /**
     * Returns domain SCF.
     *
     * @return SCFContext
     */
    SCFContext getDomainSCF();

    /**
     * Returns cluster SCF corresponding to given cluster name.
     *
     * @param clusterName target cluster name
     * @return SCFContext
     */
    SCFContext getClusterSCF(String clusterName);
}
