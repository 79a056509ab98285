package jeus.sessionmanager.servlet;

import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusNetProperties;

public class JeusSessionManagerConstants {

    /*
  	 * Logger
  	 */
    public static final JeusLogger SESSION_LOGGER = (JeusLogger) JeusLogger.getLogger("jeus.session");
    public static final JeusLogger REDIS_SESSION_LOGGER = (JeusLogger) JeusLogger.getLogger("jeus.session.redis");
    public static final JeusLogger HAZELCAST_SESSION_LOGGER = (JeusLogger) JeusLogger.getLogger("jeus.session.hazelcast");
	public static final JeusLogger DISTRIBUTED_SESSION_LOGGER = (JeusLogger) JeusLogger.getLogger("jeus.session.distributed");

    /**
     * ByteUtil.convertToByte(0); 를 항상 실행할 필요가 없어서 상수로 만듬
     */
    public static final ByteArray SIZE_ZERO_BYTE_ARRAY = new ByteArray(ByteUtil.convertToByte(0));

    // Backup Bodies에 설정할 수 있는 최대 크기.
    public static final long MAX_BACKUP_BODY_SIZE = JeusNetProperties.MESSAGE_MAX_SIZE;

    // Session이 serialize될 때의 크기 한도.
    public static final int SESSION_OUTPUTSTREAM_LIMIT_SIZE = 1 * 1024 * 1024; // 1MB

    // Backup session이 serialize될 때의 크기 한도.
    public static final int BACKUP_SESSION_OUTPUTSTREAM_LIMIT_SIZE = 10 * 1024 * 1024; // 10MB

    /*******
     * DistributedSessionManager static fields
     *******/
    public static final String DOMAIN_WIDE_SESSION_CLUSTER_NAME = "DOMAIN_WIDE"; // Domain-wide cluster
    public static final String SPECIFIC_SCOPE_NAME = "SPECIFIC"; // Specific cluster
    public static final String CLUSTER_SCOPE_SHARED = "SHARED"; // Shared Cluster

    public static final int BACKUP_SELECT_ALGORITHM = 0;
    public static final int DISTRIBUTED_SESSION_MANAGER_VERSION = 1;
}
