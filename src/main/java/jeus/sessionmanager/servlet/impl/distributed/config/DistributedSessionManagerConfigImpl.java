/*
 * Holds the settings of a distributed session manager, mostly by reading and writing a JAXB
 * session-cluster descriptor and partly in plain fields such as server name, cluster name, share
 * scope and session timeout. Instances come from three places: the public scope-cluster
 * constructor, createSessionDescriptor with a given descriptor, or getJeusDefaultManagerConfig,
 * which builds a defaulted descriptor. Descriptor properties are copied into a string-keyed map at
 * construction, and updateSessionClusterProperties later fills in only the keys that map lacks.
 * Setters write straight into the shared descriptor returned by getSessionRouterConfigJAXB.
 * Domain, address, port, SSL and cluster-member lookups are read from the running server
 * environment on each call.
 */
package jeus.sessionmanager.servlet.impl.distributed.config;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.bind.JAXBException;

import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusSessionClusterProperties;
import jeus.util.server.JeusEnvironment;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.BackupLevelType;
import jeus.xml.binding.jeusDD.ClusterModeType;
import jeus.xml.binding.jeusDD.JeusLoginManagerType;
import jeus.xml.binding.jeusDD.PassivationTriggerType;
import jeus.xml.binding.jeusDD.PassivationType;
import jeus.xml.binding.jeusDD.PropertyType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionFailOverType;
import jeus.xml.binding.jeusDD.SpecificScopeClusterType;

public class DistributedSessionManagerConfigImpl implements DistributedSessionManagerConfig {
	private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	/**
	 * Backing descriptor that most getters and setters delegate to; an instance made by the
	 * no-argument constructor holds null here until fillDefaultDescriptor replaces it.
	 */
	private SessionClusterConfigType sessionRouterConfigJAXB;
	/**
	 * Cached integer form of the backup level; getBackupLevelInt treats 0 as not yet resolved.
	 */
	private int backupLevelInt;
	private String sessionManagerName;
	private String serverName;
	private String networkScope;
	private int reservedThreadNum;
	private String clusterName;
	private String shareScope;
	/**
	 * Session timeout in seconds, kept apart from the descriptor; it stays Integer.MAX_VALUE until
	 * setSessionTimeout is called.
	 */
	private int maxInactiveInterval = Integer.MAX_VALUE;

	/**
	 * A Hashtable holds no null keys or values, so a null from get means the key is absent.
	 */
	private Hashtable<String, Object> configurationMap;
	
	/**
	 * Stays null unless setClusterMode is called, and while null both isDefaultClusterMode and
	 * isDomainWideClusterMode return false.
	 */
	private ClusterModeType clusterMode;

	private boolean excludeDasInCluster;

	private String backupDasName;

	private String stickyRoutingRule;

	/**
	 * getJeusDefaultManagerConfig calls fillDefaultDescriptor right after this, because every
	 * descriptor-backed method would dereference the null descriptor.
	 */
	private DistributedSessionManagerConfigImpl() {
		this.configurationMap = new Hashtable<String, Object>();
		this.sessionRouterConfigJAXB = null;
		this.serverName = null;
		this.networkScope = null;
		this.clusterName = null;
		this.reservedThreadNum = 0;
	}

	/**
	 * The descriptor must not be null, since initConfigurationMap reads its properties at once;
	 * the manager name starts as an empty string and the network scope as null.
	 */
	private DistributedSessionManagerConfigImpl(SessionClusterConfigType sessionRouterConfigJAXB) {
		this.configurationMap = new Hashtable<String, Object>();

		this.sessionRouterConfigJAXB = sessionRouterConfigJAXB;

		this.setSessionManagerName("");
		this.setNetworkScope(null);

		initConfigurationMap(sessionRouterConfigJAXB);
	}

	/**
	 * Takes the descriptor nested in the scope cluster and records the scope's name as the cluster
	 * name that getServerINetSocketAddress searches.
	 */
	public DistributedSessionManagerConfigImpl(SpecificScopeClusterType sessionClusterType) {
		this(sessionClusterType.getSessionClusterConfig());
		this.setClusterName(sessionClusterType.getName());
	}

	public static DistributedSessionManagerConfigImpl createSessionDescriptor(String serverName,
			SessionClusterConfigType configType) {
		DistributedSessionManagerConfigImpl desc = new DistributedSessionManagerConfigImpl(configType);
		desc.setServerName(serverName);
		return desc;
	}

	public static DistributedSessionManagerConfigImpl getJeusDefaultManagerConfig(String serverName)
			throws JAXBException {
		DistributedSessionManagerConfigImpl desc = new DistributedSessionManagerConfigImpl();
		desc.fillDefaultDescriptor(serverName);
		return desc;
	}

	/**
	 * Properties are parsed into the map through JeusSessionClusterProperties. Each resulting
	 * entry is then logged when the property message level is enabled; without a properties
	 * element the map stays empty and nothing is logged.
	 */
	private void initConfigurationMap(SessionClusterConfigType sessionRouterConfigJAXB) {
		if (sessionRouterConfigJAXB.isSetProperties()) {
			List<PropertyType> propertyTypeList = sessionRouterConfigJAXB.getProperties().getProperty();
			JeusSessionClusterProperties.applyClusterPropertySettings(this.configurationMap, propertyTypeList);
		}

		if (configurationMap.size() > 0) {
			for (Map.Entry<String, Object> entry : this.configurationMap.entrySet()) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerProperty_1001_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.SessionManagerProperty_1001_LEVEL,
							JeusMessage_Session_Distributed.SessionManagerProperty_1001,
							new String[] { entry.getKey(), entry.getValue().toString() });
				}
			}
		}
	}

	@Override
	public <T> T getProperty(String key, Class<T> type) {
		// Returns null for an absent key and throws ClassCastException when the stored value is
		// not an instance of type, for example asking for Integer when a String was stored.
		return type.cast(configurationMap.get(key));
	}

	public int getSessionTimeout() {
		return this.maxInactiveInterval;
	}

	public void setSessionTimeout(int secondsInterval) {
		this.maxInactiveInterval = secondsInterval;
	}

	public long getConnectTimeout() {
		return this.sessionRouterConfigJAXB.getConnectTimeout();
	}

	public void setConnectTimeout(long value) {
		this.sessionRouterConfigJAXB.setConnectTimeout(value);
	}

	public long getReadTimeout() {
		return this.sessionRouterConfigJAXB.getReadTimeout();
	}

	public void setReadTimeout(long value) {
		this.sessionRouterConfigJAXB.setReadTimeout(value);
	}

	public String getFilePath() {
		PassivationType passivationType = getPassivation();

		if (passivationType == null) {
			return null;
		}

		String path = passivationType.getFilePath();
		// Removes one trailing separator only: where the separator is "/", "/data/sess/" becomes
		// "/data/sess", while "/data/sess//" keeps one slash.
		if (path != null && path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}

		return path;
	}

	/**
	 * -1 means no passivation element exists.
	 */
	public int getSingleFolderFileLimit() {
		PassivationType passivationType = getPassivation();
		if (passivationType != null) {
			return passivationType.getSingleFolderFileLimit();
		}

		return -1;
	}

	/**
	 * Like the count and memory threshold getters, returns -1 when either the passivation element
	 * or its trigger is missing.
	 */
	public long getPassivationTimeout() {
		PassivationType passivationType = getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				return passivationTriggerType.getTimeout();
			}
		}

		return -1L;
	}

	/**
	 * Does nothing when the passivation element or its trigger is missing, so no trigger is
	 * created here.
	 */
	public void setPassivationTimeout(long passivationTimeout) {
		PassivationType passivationType = getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				passivationTriggerType.setTimeout(passivationTimeout);
			}
		}
	}

	public int getPassivationCountThreshold() {
		PassivationType passivationType = getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				return passivationTriggerType.getCountThreshold();
			}
		}

		return -1;
	}

	public int getPassivationMemoryThreshold() {
		PassivationType passivationType = getPassivation();
		if (passivationType != null) {
			PassivationTriggerType passivationTriggerType = passivationType.getTrigger();
			if (passivationTriggerType != null) {
				return passivationTriggerType.getMemoryThreshold();
			}
		}

		return -1;
	}

	public boolean ignoreFlowControl() {
		return this.sessionRouterConfigJAXB.getIgnoreFlowControl();
	}

	public int getBackupQueueSize() {
		return this.sessionRouterConfigJAXB.getBackupQueueSize();
	}

	public int getBackupUnitSize() {
		return this.sessionRouterConfigJAXB.getBackupUnitSize();
	}

	public boolean allowFailBack() {
		return this.sessionRouterConfigJAXB.getAllowFailBack();
	}

	/**
	 * A missing strategy and any value other than NONE or UPGRADE both map to FAIL_OVER_TYPE.NONE.
	 */
	public FAIL_OVER_TYPE getFailOverStrategy() {
		SessionFailOverType failOverType = this.sessionRouterConfigJAXB.getFailoverStrategy();

		if (failOverType == null) {
			return FAIL_OVER_TYPE.NONE;
		}

		switch (failOverType) {
		case NONE:
			return FAIL_OVER_TYPE.NONE;

		case UPGRADE:
			return FAIL_OVER_TYPE.UPGRADE;

		default:
			return FAIL_OVER_TYPE.NONE;
		}
	}

	/**
	 * The type must not be null, since a switch on a null enum throws NullPointerException; any
	 * other unlisted value is stored as NONE.
	 */
	public void setFailOverStrategy(FAIL_OVER_TYPE type) {
		switch (type) {
		case NONE:
			this.sessionRouterConfigJAXB.setFailoverStrategy(SessionFailOverType.NONE);
			break;

		case UPGRADE:
			this.sessionRouterConfigJAXB.setFailoverStrategy(SessionFailOverType.UPGRADE);
			break;

		default:
			this.sessionRouterConfigJAXB.setFailoverStrategy(SessionFailOverType.NONE);
			break;
		}
	}

	/**
	 * File passivation counts as enabled whenever the descriptor has a passivation element,
	 * whatever its trigger values.
	 */
	public boolean useFile() {
		return getPassivation() != null;
	}

	/**
	 * Resolves lazily: while the cached value is 0 the descriptor level is mapped through
	 * setBackupLevel. For example, a descriptor with no level yields the ACCESS constant, and
	 * ACCESS is also written into the descriptor.
	 */
	public int getBackupLevelInt() {
		if (this.backupLevelInt == 0) {
			setBackupLevel(this.sessionRouterConfigJAXB.getBackupLevel());
		}
		return this.backupLevelInt;
	}

	public long getFailOverDelay() {
		return this.sessionRouterConfigJAXB.getFailoverDelay();
	}

	public void setFailOverDelay(long timeout) {
		this.sessionRouterConfigJAXB.setFailoverDelay(timeout);
	}
	
	public long getRestartDelay() {
		return this.sessionRouterConfigJAXB.getRestartDelay();
	}
	
	public void setRestartDelay(long timeout) {
		this.sessionRouterConfigJAXB.setRestartDelay(timeout);
	}

	public String getNetworkScope() {
		return this.networkScope;
	}

	public void setNetworkScope(String scope) {
		this.networkScope = scope;
	}

	public String getServerName() {
		return this.serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getSessionManagerName() {
		return this.sessionManagerName;
	}

	public void setSessionManagerName(String name) {
		this.sessionManagerName = name;
	}

	private PassivationType getPassivation() {
		return this.sessionRouterConfigJAXB.getPassivation();
	}

	/**
	 * The text is built only when the plain-text log level is enabled, and the passivation block
	 * appears only when useFile is true. Reading the backup level here may store ACCESS into the
	 * descriptor as a side effect.
	 */
	public void printDescriptor() {
		if (logger.isLoggable(JeusMessage_Session_Distributed.SessionPlainTextLog_1101_LEVEL)) {
			StringBuilder buf = new StringBuilder(1280);
			buf.append("\n    <<< Distributed Session Manager Information >>>\n");
			buf.append("        - connect timeout              : ").append(getConnectTimeout()).append("\n");
			buf.append("        - read timeout                 : ").append(getReadTimeout()).append("\n");
			buf.append("        - backup-level                 : ").append(getBackupLevel()).append("\n");
			if (useFile()) {
				buf.append("        - <passivation>\n");
				buf.append("            - file-path                : ").append(getFilePath()).append("\n");
				buf.append("            - passivation-timeout      : ").append(getPassivationTimeout()).append("\n");
				buf.append("            - count-threshold          : ").append(getPassivationCountThreshold()).append("\n");
				buf.append("            - memory-threshold         : ").append(getPassivationMemoryThreshold()).append("\n");
				buf.append("            - single-folder-file-limit : ").append(getSingleFolderFileLimit()).append("\n");
				buf.append("            - ratio                    : ").append(getPassivationRatio()).append("\n");
			}

			logger.log(JeusMessage_Session_Distributed.SessionPlainTextLog_1101_LEVEL,
					JeusMessage_Session_Distributed.SessionPlainTextLog_1101, buf.toString());
		}
	}

	private void fillDefaultDescriptor(String serverName) throws JAXBException {
		this.sessionRouterConfigJAXB = new SessionClusterConfigType();
		// Passivation with an empty trigger is attached before the descriptor is passed to
		// XMLUtils.fillDefault, whose returned object then replaces the field.
		if (!this.sessionRouterConfigJAXB.isSetPassivation()) {
			PassivationType passivationType = new PassivationType();
			passivationType.setTrigger(new PassivationTriggerType());
			this.sessionRouterConfigJAXB.setPassivation(passivationType);
		}

		this.sessionRouterConfigJAXB = (SessionClusterConfigType) XMLUtils.fillDefault(this.sessionRouterConfigJAXB);

		// Name, manager name and scope are set after the descriptor is in place, matching what the
		// descriptor constructor sets.
		this.setServerName(serverName);
		this.setSessionManagerName("");
		this.setNetworkScope(null);
	}

	private void setDefaultFileDB(PassivationType passivationType) {
		this.sessionRouterConfigJAXB.setPassivation(passivationType);
	}

	/**
	 * When no level is set, stores ACCESS into both the descriptor and the cached int before
	 * returning the ACCESS value string.
	 */
	private String getBackupLevel() {
		if (this.sessionRouterConfigJAXB.getBackupLevel() == null) {
			this.setBackupLevel(BackupLevelType.ACCESS);
			return BackupLevelType.ACCESS.value();
		}
		return this.sessionRouterConfigJAXB.getBackupLevel().value();
	}

	/**
	 * A null or unlisted level falls back to ACCESS, and the chosen level is always written back
	 * to the descriptor so later reads agree with the cached int.
	 */
	private void setBackupLevel(BackupLevelType level) {
		if (level == BackupLevelType.SET) {
			this.backupLevelInt = BACKUP_LEVEL_SET;
		} else if (level == BackupLevelType.GET) {
			this.backupLevelInt = BACKUP_LEVEL_GET;
		} else if (level == BackupLevelType.ALL) {
			this.backupLevelInt = BACKUP_LEVEL_ALL;
		} else if (level == BackupLevelType.ACCESS) {
			this.backupLevelInt = BACKUP_LEVEL_ACCESS;
		} else {
			this.backupLevelInt = BACKUP_LEVEL_ACCESS;
			level = BackupLevelType.ACCESS;
		}
		this.sessionRouterConfigJAXB.setBackupLevel(level);
	}

	public int getReservedThreadNum() {
		return this.reservedThreadNum;
	}

	public void setReservedThreadNum(int reservedThreadNum) {
		this.reservedThreadNum = reservedThreadNum;
	}

	/**
	 * Returns null when the descriptor has no login manager element.
	 */
	public String getPrimaryServerName() {
		if(this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			return this.sessionRouterConfigJAXB.getJeusLoginManager().getPrimary();
		}
		
		return null;
	}

	/**
	 * Creates the login manager element on first use, so the primary and secondary setters work in
	 * either order.
	 */
	public void setPrimaryServerName(String serverName) {
		if(!this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			this.sessionRouterConfigJAXB.setJeusLoginManager(new JeusLoginManagerType());
		}
		
		this.sessionRouterConfigJAXB.getJeusLoginManager().setPrimary(serverName);
	}

	public String getSecondaryServerName() {
		if(this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			return this.sessionRouterConfigJAXB.getJeusLoginManager().getSecondary();
		}
		
		return null;
	}

	public void setSecondaryServerName(String serverName) {
		if(!this.sessionRouterConfigJAXB.isSetJeusLoginManager()) {
			this.sessionRouterConfigJAXB.setJeusLoginManager(new JeusLoginManagerType());
		}
		
		this.sessionRouterConfigJAXB.getJeusLoginManager().setSecondary(serverName);
	}

	/**
	 * This and the following environment lookups go to JEUSGroupManagementService or
	 * JeusEnvironment on each call; nothing is cached in this object.
	 */
	public SCFContext getDomainSCF() {
		return JEUSGroupManagementService.getDomainSCFContext();
	}

	public SCFContext getClusterSCF(String clusterName) {
		return JEUSGroupManagementService.getClusterSCFContext(clusterName);
	}

	public String getDomainName() {
		return JeusEnvironment.currentServerContext().getDomainName();
	}

	public String getLocalAddress() {
		return JeusEnvironment.currentServerContext().getLocalAddress();
	}

	public int getListenPort() {
		return JeusEnvironment.getListenPort();
	}
	
	public SSLContext getSslContext() {
		return JeusEnvironment.currentServerContext().getSSLContext();
	}

	public String getClusterName() {
		return this.clusterName;
	}

	public void setClusterName(String name) {
		this.clusterName = name;
	}

	/**
	 * A set share scope overrides the cluster name as the cluster to search. Returns null when
	 * neither is set, when the target is not a current member, or when the member has no address;
	 * otherwise it pairs the member's host with its base port.
	 */
	public InetSocketAddress getServerINetSocketAddress(String target) {
		String sharedScope = clusterName;
		if (shareScope != null)
			sharedScope = shareScope;

		if (sharedScope != null) {
			MemberInfo memberInfo = JEUSGroupManagementService.getClusterSCFContext(sharedScope)
					.getCurrentMemberInfo(target);

			SocketID socketID = null;
			if (memberInfo != null)
				socketID = memberInfo.getAddress();

			if (socketID != null) {
				return new InetSocketAddress(socketID.getHost(), socketID.getBasePort());
			}
		}

		return null;
	}

	/**
	 * Falls back to 0.7 when no passivation element exists, unlike the -1 sentinel of the other
	 * passivation getters.
	 */
	public float getPassivationRatio() {
		PassivationType passivationType = getPassivation();
		if (passivationType != null) {
			return passivationType.getRatio();
		}

		return 0.7f;
	}

	public SessionClusterConfigType getSessionRouterConfigJAXB() {
		return this.sessionRouterConfigJAXB;
	}

	/**
	 * Adds only the keys that the descriptor's own properties did not set, so those keep
	 * precedence, and logs each adopted entry. Example: map {k=1}, incoming {k=2, m=3}, result
	 * {k=1, m=3}.
	 */
	public void updateSessionClusterProperties(Hashtable<String, Object> sessionClusterProperties) {
		for (Map.Entry<String, Object> entry : sessionClusterProperties.entrySet()) {
			if (this.configurationMap.get(entry.getKey()) == null) {
				if (logger.isLoggable(JeusMessage_Session_Distributed.SessionClusterProperty_1002_LEVEL)) {
					logger.log(JeusMessage_Session_Distributed.SessionClusterProperty_1002_LEVEL,
							JeusMessage_Session_Distributed.SessionClusterProperty_1002,
							new String[] { entry.getKey(), entry.getValue().toString() });
				}
				this.configurationMap.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The share scope is also read by getServerINetSocketAddress, where it wins over the cluster
	 * name.
	 */
	public String getSessionShareScope() {
		return this.shareScope;
	}

	public void setSessionShareScope(String name) {
		this.shareScope = name;
	}

	public boolean isDefaultClusterMode() {
		return clusterMode == ClusterModeType.DEFAULT;
	}

	public boolean isDomainWideClusterMode() {
		return clusterMode == ClusterModeType.DOMAIN_WIDE;
	}

	public boolean excludeDasInCluster() {
		return excludeDasInCluster;
	}

	@Override
	public String getBackupDasName() {
		return backupDasName;
	}

	@Override
	public void setBackupDasName(String backupDasName) {
		this.backupDasName = backupDasName;
	}

	/**
	 * The rule lives only in this object and is not written into the descriptor.
	 */
	@Override
	public String getStickyEncodingRule() {
		return this.stickyRoutingRule;
	}

	@Override
	public void setStickyEncodingRule(String rule) {
		this.stickyRoutingRule = rule;
	}

	public void setClusterMode(ClusterModeType mode) {
		this.clusterMode = mode;
	}

	/**
	 * Kept only in this object and never read from the descriptor.
	 */
	public void setExcludeDasInCluster(boolean enable) {
		this.excludeDasInCluster = enable;
	}
}
