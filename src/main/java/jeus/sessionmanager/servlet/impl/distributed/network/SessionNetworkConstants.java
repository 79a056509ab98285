/*
 * Shared numeric and character constants for session network packets: a 20-byte header layout,
 * request opcodes, search flags, error codes with their printable names, and routing separators.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

public interface SessionNetworkConstants {
    short PACKET_VERSION = 1;
    /**
     * No offset is named past 12 within the 20-byte header.
     */
    int HEADER_SIZE = 20;
    int HEADER_OFFSET_MAGIC = 0;
    int HEADER_OFFSET_VERSION = 2;
    int HEADER_OFFSET_OPCODE = 4;
    int HEADER_OFFSET_FLAG = 8;
    int HEADER_OFFSET_ERROR = 12;

    short MAGIC_NUMBER = 405;

    int PING_REQ = 5;

    int FIND_SESSION = 257;
    int REMOVE_SESSION = 258;
    int BACKUP_SESSION = 259;
    int REQUEST_DUMP_BACKUP = 260;
    int REPLICATE_SESSION = 265;
    int FAIL_BACK_SESSION = 261;
    int REQUEST_FAIL_BACK = 262;
    int UPDATE_SESSION = 263;

    /**
     * Both reply bits lie above every opcode listed here, all of which are below 0x10000, so they
     * overlap no opcode value.
     */
    int REPLY = 0x10000;
    int EREPLY = 0x20000;

    // Login
    int REQ_LOGIN = 512;
    int REQ_LOGOUT = 513;
    int REQ_SESSION_ID = 514;
    int LOGIN_INFO_BACKUP = 516;
    int LOGIN_INFO_BATCH_BACKUP = 517;
    int LOGIN_INFO_BATCH_BACKUP_REMAIN = 518;


    int FROM_BACKUP = 4;
    int FULL_SEARCH = 8;
    /**
     * Equals FROM_BACKUP plus FULL_SEARCH (4 + 8).
     */
    int FULL_SEARCH_FROM_BACKUP = 12;
    int NO_SESSION = 32;

    int ENOENT = 0;
    int EINVAL = 1;
    int EBADDEST = 2;
    int ENONAME = 3;
    int EDESTROYED = 4;
    int EUNEXPECTED = 5;
    /**
     * Equals the number of ERRCODE entries, so codes 0 through 5 index their names in that array.
     */
    int EMAX = 6;

    String[] ERRCODE = {
            "ENOENT",
            "EINVAL",
            "EBADDEST",
            "ENONAME",
            "EDESTROYED",
            "EUNEXPECTED"
    };

    char DEFAULT_SESSION_MANAGER_ROUTING_SEPARATOR = '-';

    char STICKY_SESSION_ROUTING_SEPARATOR = '.';

    char DOMAIN_STICKY_SEPARATOR = '/';

    String SESSION_TRANSCEIVER_VIRTUAL_ID = "WebSession";
}
