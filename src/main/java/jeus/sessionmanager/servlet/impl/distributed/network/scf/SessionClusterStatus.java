/*
 * Numbers a node's cluster membership states; each code is also its STATUS index, e.g.
 * STATUS[READY] is "READY".
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

public interface SessionClusterStatus {
	public static final int NONE = 0;
	public static final int JOIN = 1;
	public static final int READY = 2;
	public static final int FAIL = 3;
	public static final int REJOIN = 4;
	public static final int DOWN = 5;
	public static final int STOP = 6;

	public static String[] STATUS = { "NONE", "JOIN", "READY", "FAIL", "REJOIN", "DOWN", "STOP" };
}
