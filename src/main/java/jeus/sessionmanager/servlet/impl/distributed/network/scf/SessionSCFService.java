/*
 * Bridges SCF membership and message events to a SessionSCFActiveEventListener. A join is reported
 * at once as ready or reconnect. A leave or failure schedules a CheckWork after restartDelay or
 * failOverDelay seconds, and that check reports a stop or failure only if the member is still not
 * alive. Comma-separated three-part messages go to handleMessageFromSCF, and sendMessage sends
 * text through the SCF context. Members added to the exclude list are skipped by every callback,
 * and pending checks are tracked so cleanUpScheduledFutureList can prune or cancel them.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jeus.net.SocketID;
import jeus.scf.SCFContext;
import jeus.scf.UserMessage;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.Leave;
import jeus.scf.listener.MembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduledExecutor;

public class SessionSCFService implements MembershipListener, MessageListener {

	public static final String SESSION_CLUSTER_KEY = "WebSessionCluster";

	public static final int FIND_PREFIX_INT = 4097;
	public static final int REMOVE_PREFIX_INT = 4098;
	public static final int REMOVE_FOR_LOGOUT_PREFIX_INT = 4099;
	/**
	 * These are the prefix numbers as decimal text, e.g. "4097".
	 */
	public static final String SCF_FIND_MESSAGE = String.valueOf(FIND_PREFIX_INT);
	public static final String SCF_REMOVE_MESSAGE = String.valueOf(REMOVE_PREFIX_INT);
	public static final String SCF_MESSAGE_SEPARATOR = ",";


	protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;
	/**
	 * Static, so shared by every instance; maps member name to SocketID, is filled on join and is
	 * never cleared here on leave or fail.
	 */
	public static ConcurrentHashMap<String, SocketID> NODE_INFO_MAP = new ConcurrentHashMap<String, SocketID>();
	/**
	 * Holds pending delay checks; finished ones are pruned on each new schedule, and the rest only
	 * by cleanUpScheduledFutureList(false).
	 */
	private final List<ScheduledFuture> scheduledFutureList = new ArrayList<ScheduledFuture>();

	private SCFContext scfContext;
	private String componentName;

	private String serverToken;

	private SessionSCFActiveEventListener activeEventListener;

	private List<String> excludeServerList = new ArrayList<String>();

	private String gmsScope;
	private long failOverDelay;
	private long restartDelay;

	private ScheduledExecutor executor;

	public SessionSCFService(String gmsScope, SCFContext scfContext, String componentName,
			SessionSCFActiveEventListener activeEventListener, long failOverDelay, long restartDelay) {
		this.gmsScope = gmsScope;

		this.scfContext = scfContext;
		// serverToken is used only in printLog output.
		this.serverToken = scfContext.getMyInfo().getName();
		this.componentName = componentName;

		this.failOverDelay = failOverDelay;
		this.restartDelay = restartDelay;

		this.activeEventListener = activeEventListener;

		executor = ScheduledExecutor.getInstance();
	}

	public String getComponentName() {
		// Reports this constant to SCF, while sendMessage uses the componentName given to the
		// constructor.
		return SESSION_CLUSTER_KEY;
	}

	public void memberJoined(final Join event) {
		String memberToken = event.getConcerned().getName();

		if (excludeServerList.contains(memberToken))
			return;

		// Recorded before the callback, so the address is already in NODE_INFO_MAP when the
		// listener runs; a rejoin overwrites the earlier entry.
		NODE_INFO_MAP.put(memberToken, event.getConcerned().getAddress());

		if (event.isRejoin()) {
			if (logger.isLoggable(JeusMessage_Session_Distributed._38102_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._38102_LEVEL, JeusMessage_Session_Distributed._38102,
						new String[] { gmsScope, memberToken });
			}

			activeEventListener.onSessionManagerReconnect(memberToken);
		} else {
			if (logger.isLoggable(JeusMessage_Session_Distributed._38101_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed._38101_LEVEL, JeusMessage_Session_Distributed._38101,
						new String[] { gmsScope, memberToken });
			}

			activeEventListener.onSessionManagerReady(memberToken);
		}
	}

	public void memberLeft(final Leave event) {
		String memberToken = event.getConcerned().getName();

		if (excludeServerList.contains(memberToken))
			return;

		if (logger.isLoggable(JeusMessage_Session_Distributed._38103_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed._38103_LEVEL, JeusMessage_Session_Distributed._38103,
					new String[] { gmsScope, memberToken });
		}

		if (logger.isLoggable(JeusMessage_Session_Distributed.RestartDelayInfo_3502_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.RestartDelayInfo_3502_LEVEL,
					JeusMessage_Session_Distributed.RestartDelayInfo_3502, new String[] { gmsScope, String.valueOf(restartDelay) });
		}

		// Delay is in seconds, e.g. restartDelay 30 runs the check 30 seconds after the leave;
		// true marks a normal stop.
		ScheduledFuture scheduledFuture = executor.schedule(new CheckWork(memberToken, true), restartDelay,
				TimeUnit.SECONDS);
		scheduledFutureList.add(scheduledFuture);
		// Drops finished futures so the list does not grow with every leave or fail.
		cleanUpScheduledFutureList(true);
	}

	public void memberFailed(Fail event) {
		String memberToken = event.getConcerned().getName();

		if (excludeServerList.contains(memberToken))
			return;

		if (logger.isLoggable(JeusMessage_Session_Distributed._38105_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed._38105_LEVEL, JeusMessage_Session_Distributed._38105,
					new String[] { gmsScope, memberToken });
		}

		if (logger.isLoggable(JeusMessage_Session_Distributed.FailOverDelayInfo_3501_LEVEL)) {
			logger.log(JeusMessage_Session_Distributed.FailOverDelayInfo_3501_LEVEL,
					JeusMessage_Session_Distributed.FailOverDelayInfo_3501, new String[] { gmsScope, String.valueOf(failOverDelay) });
		}

		// false marks a failure, so the check reports onSessionManagerLeftByFail.
		ScheduledFuture scheduledFuture = executor.schedule(new CheckWork(memberToken, false), failOverDelay,
				TimeUnit.SECONDS);

		scheduledFutureList.add(scheduledFuture);
		cleanUpScheduledFutureList(true);
	}

	private class CheckWork implements Runnable {
		final String targetServer;
		final boolean normalTermination;

		CheckWork(final String serverName, final boolean normalTermination) {
			this.targetServer = serverName;
			this.normalTermination = normalTermination;
		}

		@Override
		public void run() {
			// If the member came back within the delay it is alive again and nothing is reported.
			if (!scfContext.getCurrentAliveMemberNames().contains(targetServer)) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.DelayTimeoutExpired_3503_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.DelayTimeoutExpired_3503_LEVEL,
							JeusMessage_Session_Distributed.DelayTimeoutExpired_3503, gmsScope);
				}

				if (normalTermination) {
					activeEventListener.onSessionManagerLeftByStop(targetServer);
				} else {
					activeEventListener.onSessionManagerLeftByFail(targetServer);
				}
			}
		}

	}

	public void onMessage(UserMessage userMessage) {
		String targetServer = userMessage.getSender().getName();
		// Messages from excluded members are dropped before decoding.
		if (excludeServerList.contains(targetServer)) {
			return;
		}

		String receiveMessage = new String(userMessage.getMessage());

		if (receiveMessage.contains(SCF_MESSAGE_SEPARATOR)) {
			// As in LoginManagerMessageListener, trailing empty fields are dropped, so only
			// exactly three non-trailing-empty parts are forwarded.
			String[] msg = receiveMessage.split(SCF_MESSAGE_SEPARATOR);
			if (msg.length == 3) {
				activeEventListener.handleMessageFromSCF(msg[0], msg[1], msg[2]);
			}
		}
	}

	public void sendMessage(String message) {
		sendMessage(null, message);
	}

	/**
	 * A null member uses the SCF send form that names no member; a null context makes this a
	 * no-op, and any error is only printed, never thrown to the caller.
	 */
	public void sendMessage(String member, String message) {
		if (scfContext == null)
			return;

		try {
			if (member == null) {
				scfContext.sendMessage(componentName, message.getBytes());
			} else {
				scfContext.sendMessage(componentName, member, message.getBytes());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void addExcludeServerName(String targetServer) {
		excludeServerList.add(targetServer);
	}

	/**
	 * true removes only finished futures; false cancels each one without interrupting a running
	 * check and empties the list.
	 */
	public void cleanUpScheduledFutureList(final boolean withOnlyCompleted) {
		for (Iterator<ScheduledFuture> itr = scheduledFutureList.iterator(); itr.hasNext();) {
			final ScheduledFuture sf = itr.next();

			if (withOnlyCompleted) {
				if (sf.isDone())
					itr.remove();
			} else {
				sf.cancel(false);
				itr.remove();
			}
		}
	}

	public static String makeSCFMessage(String kind, String login, String logout) {
		// E.g. ("4097", "a", "b") gives "4097,a,b", which onMessage splits into three parts; a
		// comma inside any part adds fields and the message is then dropped.
		return kind + SessionSCFService.SCF_MESSAGE_SEPARATOR + login + SessionSCFService.SCF_MESSAGE_SEPARATOR + logout;
	}

	private void printLog(String member, String message, Boolean isSendLog) {
		logger.log("###############################################");
		// isSendLog picks the arrow direction: true logs this server to the member, false the
		// member to this server.
		if (isSendLog) {
			logger.log("### " + serverToken + " ===> " + member + " : " + message + "[" + scfContext + "]");
		} else {
			logger.log("### " + member + " ===> " + serverToken + " : " + message + "[" + scfContext + "]");
		}

		logger.log("###############################################");
	}
}
