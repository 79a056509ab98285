/*
 * Defines the log message catalogue for the distributed session manager, filed under the module
 * name D_SESSION. Every message here is a triple of fields that share a name and a number: a
 * java.util.logging Level, a pattern string with positional {n} slots, and an int that has no
 * initializer and is not final. Java runs static initializers in textual order, so the static
 * block at the end hands the class to ErrorMsgManager.init only after every Level and pattern
 * above it is assigned. The messages fall roughly into number ranges: setup and routing, session
 * lookup and removal, scavenging, connection protocol, passivation, serialization, backup,
 * fail-back, cluster events, login and upgrade.
 */
package jeus.sessionmanager.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage;

/**
 * Adds only static members to JeusMessage and declares no constructor or instance state of its
 * own, so other code works with its fields, not with objects of this class.
 */
public class JeusMessage_Session_Distributed extends JeusMessage{
    /**
     * A static final String set from a literal is a compile-time constant, so javac copies it into
     * any class that reads it; after changing this value or any of the _MSG patterns below,
     * recompile the callers or they keep the old text.
     */
    public static final String moduleName = "D_SESSION";

    /**
     * Level.FINEST is the lowest named java.util.logging level, below FINER and FINE. Level values
     * are objects, not compile-time constants, so callers read them at run time.
     */
    public static final Level DynamicBackupTableName_0301_LEVEL = Level.FINEST;
    /**
     * Has no {n} slot, so it is a fixed label and takes no arguments.
     */
    public static final String DynamicBackupTableName_0301_MSG = "Dynamic Session Backup Table";
    /**
     * Java sets a static int with no initializer to 0 when the class is prepared. Because the
     * field is not final it can still be assigned after the field initializers run, which is what
     * lets the static block at the end of the class act on it.
     */
    public static int DynamicBackupTableName_0301;

    /**
     * Takes two arguments, key then value: with ("timeout", "30") it reads "Apply property: Key-
     * timeout , Value- 30. ( target cluster setting )." The spaces before the commas are part of
     * the pattern.
     */
    public static final Level SessionManagerProperty_1001_LEVEL = Level.FINEST;
    public static final String SessionManagerProperty_1001_MSG = "Apply property: Key- {0} , Value- {1}. ( target cluster setting ).";
    public static int SessionManagerProperty_1001;
    /**
     * Same two slots as 1001. Only the closing bracket text differs, so a log line shows whether
     * the value came from the target cluster setting or from the session cluster setting or its
     * default.
     */
    public static final Level SessionClusterProperty_1002_LEVEL = Level.FINEST;
    public static final String SessionClusterProperty_1002_MSG = "Apply property: Key- {0} , Value- {1}. ( session cluster setting or default ).";
    public static int SessionClusterProperty_1002;
    /**
     * The whole pattern is "{0}", so the one argument is the entire message: passing "ready" logs
     * just "ready" at INFO.
     */
    public static final Level SessionPlainTextLog_1101_LEVEL = Level.INFO;
    public static final String SessionPlainTextLog_1101_MSG = "{0}";
    public static int SessionPlainTextLog_1101;

    /**
     * Three slots. The value in angle brackets comes first as a prefix, then the routing value,
     * then the info value.
     */
    public static final Level SessionRoutingInit_1102_LEVEL = Level.FINE;
    public static final String SessionRoutingInit_1102_MSG = "<{0}> Initialized the session routing = {1}, info = {2}";
    public static int SessionRoutingInit_1102;

    /**
     * 1103 and 1104 both take the same two slots: the bracket prefix, then a time the text labels
     * as seconds. They mark the start and end of one wait, so a value of 10 gives "time(sec)= 10"
     * in each.
     */
    public static final Level SessionManagerInitDelayStart_1103_LEVEL = Level.INFO;
    public static final String SessionManagerInitDelayStart_1103_MSG = "<{0}> Waiting for stabilization of session manager cluster is start. time(sec)= {1}";
    public static int SessionManagerInitDelayStart_1103;

    public static final Level SessionManagerInitDelayDone_1104_LEVEL = Level.INFO;
    public static final String SessionManagerInitDelayDone_1104_MSG = "<{0}> Waiting for stabilization of session manager cluster is done. time(sec)= {1}";
    public static int SessionManagerInitDelayDone_1104;

    /**
     * Three slots: {0} and {1} fill the manager's parentheses and {2} is the session ID that has
     * no routing info, for example "(a,b)" and "ID(x1)".
     */
    public static final Level SessionMustHaveRoutingInfo_1181_LEVEL = Level.INFO;
    public static final String SessionMustHaveRoutingInfo_1181_MSG = "The distributed manager({0},{1})'s session must be routing. The ID({2}) does not include routing info.";
    public static int SessionMustHaveRoutingInfo_1181;
    /**
     * The only pattern in this setup group with no slot at all, logged at WARNING.
     */
    public static final Level InvalidSessionManagerType_1182_LEVEL = Level.WARNING;
    public static final String InvalidSessionManagerType_1182_MSG = "invalid Session Manager Type.";
    public static int InvalidSessionManagerType_1182;

    /**
     * {1} follows the word "by", so the second argument is the cause of the exception, shown
     * through its string form.
     */
    public static final Level SessionManagerInitDelayException_1184_LEVEL = Level.INFO;
    public static final String SessionManagerInitDelayException_1184_MSG = "<{0}> Exception occurred while Waiting for stabilization of session manager. by {1}";
    public static int SessionManagerInitDelayException_1184;

    /**
     * 1301 through 1310 trace the steps of a lookup. Most are FINE, the primary and backup steps
     * (1307, 1308) are FINER and the remote get (1309) is FINEST, so the finer logging levels show
     * more detail of the same search.
     */
    public static final Level SessionFoundLocal_1301_LEVEL = Level.FINE;
    public static final String SessionFoundLocal_1301_MSG = "<{0}> Finding the session({1})...it was found locally.";
    public static int SessionFoundLocal_1301;

    /**
     * Same two slots as 1301: the bracket prefix and the session id.
     */
    public static final Level StartFindSessionFromRemote_1302_LEVEL = Level.FINE;
    public static final String StartFindSessionFromRemote_1302_MSG = "<{0}> Finding the session({1})... trying the remote server...";
    public static int StartFindSessionFromRemote_1302;

    /**
     * 1304 and 1305 start with "{0}:" instead of the "<{0}>" used by 1301 and 1302, so their
     * prefix is printed with a trailing colon and no angle brackets.
     */
    public static final Level SessionFoundBackupStore_1304_LEVEL = Level.FINE;
    public static final String SessionFoundBackupStore_1304_MSG = "{0}: Finding the session({1})... it was found on backup store.";
    public static int SessionFoundBackupStore_1304;

    /**
     * Three slots; {2} is the server where the session turned up, printed inside "remote
     * server(...)".
     */
    public static final Level SessionFoundRemoteServer_1305_LEVEL = Level.FINE;
    public static final String SessionFoundRemoteServer_1305_MSG = "{0}: Finding the session({1})... it was found on remote server({2}).";
    public static int SessionFoundRemoteServer_1305;

    /**
     * No prefix slot: {0} is the session id and {1} the servers, shown through whatever string
     * form that argument has.
     */
    public static final Level StartFindSessionFromServers_1306_LEVEL = Level.FINE;
    public static final String StartFindSessionFromServers_1306_MSG = "Finding the session({0}) from servers({1}).";
    public static int StartFindSessionFromServers_1306;
    
    /**
     * FINER. {0} is the session id and {1} the server asked for the primary copy.
     */
    public static final Level StartFindPrimarySession_1307_LEVEL = Level.FINER;
    public static final String StartFindPrimarySession_1307_MSG = "Finding primary session({0}) from server({1}).";
    public static int StartFindPrimarySession_1307;
    
    /**
     * Three slots: the session id, the server asked for the backup copy, and the primary server,
     * whose state the text gives as the reason the backup is used.
     */
    public static final Level StartFindBackupSession_1308_LEVEL = Level.FINER;
    public static final String StartFindBackupSession_1308_MSG = "Finding backup session({0}) from server({1}) because primary server({2}) is not healthy.";
    public static int StartFindBackupSession_1308;
   
    /**
     * FINEST. {1} fills "fromBackup:", so a boolean argument prints as true or false: ("s1", true,
     * "srv2") gives "Getting the session(id: s1, fromBackup: true) from remote server(srv2)."
     */
    public static final Level GettingRemoteSession_1309_LEVEL = Level.FINEST;
    public static final String GettingRemoteSession_1309_MSG = "Getting the session(id: {0}, fromBackup: {1}) from remote server({2}).";
    public static int GettingRemoteSession_1309;
    
    /**
     * The text after {1} reads "is/are", so it fits one server or several without the caller
     * choosing a verb.
     */
    public static final Level FindSessionAllCurrentServerInCluster_1310_LEVEL = Level.FINE;
    public static final String FindSessionAllCurrentServerInCluster_1310_MSG = "<{0}> {1} is/are available for searching.";
    public static int FindSessionAllCurrentServerInCluster_1310;
    
    /**
     * Three slots; {2} is the number of sessions already aggregated, so ("m", "s1", 3) ends "3
     * session(s) were aggregated."
     */
    public static final Level AggregatorForSessionExist_1320_LEVEL = Level.FINE;
    public static final String AggregatorForSessionExist_1320_MSG = "<{0}> Aggregator for session ({1}) exists, waiting it. {2} session(s) were aggregated.";
    public static int AggregatorForSessionExist_1320;

    /**
     * Three slots after the prefix: the message, then the target, printed after "to".
     */
    public static final Level SendingMessageToFindSessionThroughSCF_1321_LEVEL = Level.FINE;
    public static final String SendingMessageToFindSessionThroughSCF_1321_MSG = "<{0}> Sending a message ({1}) to {2} through SCF.";
    public static int SendingMessageToFindSessionThroughSCF_1321;
    
    /**
     * Two slots, prefix and session id, marking a new aggregator where 1320 marks one that already
     * exists.
     */
    public static final Level CreatingAggregatorForSession_1330_LEVEL = Level.FINE;
    public static final String CreatingAggregatorForSession_1330_MSG = "<{0}> New aggregator for session ({1}) is created.";
    public static int CreatingAggregatorForSession_1330;

    /**
     * Same two slots as 1302; the text "by searching fully" sets it apart from the plain remote
     * try.
     */
    public static final Level StartFindSessionFromRemoteAllServer_1331_LEVEL = Level.FINE;
    public static final String StartFindSessionFromRemoteAllServer_1331_MSG = "<{0}> Finding the session({1})... by searching fully...";
    public static int StartFindSessionFromRemoteAllServer_1331;

    /**
     * Three slots: prefix, session id, and the sender, printed after "from".
     */
    public static final Level FindSessionMessageThroughSCF_1332_LEVEL = Level.FINE;
    public static final String FindSessionMessageThroughSCF_1332_MSG = "<{0}> Finding the session({1}) message is received from {2} through SCF.";
    public static int FindSessionMessageThroughSCF_1332;


    /**
     * Its pattern puts spaces inside the brackets and a colon after them, "< {0} >:", unlike the
     * "<{0}>" prefix of 1301, so the two local-hit messages print in different styles.
     */
    public static final Level _37063_LEVEL = Level.FINE;
    public static final String _37063_MSG = "< {0} >: Finding the session({1})...it was found in local memory.";
    public static int _37063;

    /**
     * WARNING. {1} is where the get was tried and {2} the session id, which the pattern puts last.
     */
    public static final Level FailToFindSession_1381_LEVEL = Level.WARNING;
    public static final String FailToFindSession_1381_MSG = "<{0}> Getting the session from {1} failed. sessionId = {2}";
    public static int FailToFindSession_1381;
    
    
    /**
     * 1311, 1312 and 1313 follow one REMOVE_SESSION message through sending, sent and received;
     * each takes the peer in {0} and the session id in {1}.
     */
    public static final Level RemoveSessionSending_1311_LEVEL = Level.FINE;
    public static final String RemoveSessionSending_1311_MSG = "The REMOVE_SESSION message is being sent to {0}. id = {1}";
    public static int RemoveSessionSending_1311;
    
    public static final Level RemoveSessionSent_1312_LEVEL = Level.FINE;
    public static final String RemoveSessionSent_1312_MSG = "The REMOVE_SESSION message was sent to {0}. id = {1}";
    public static int RemoveSessionSent_1312;
    
    public static final Level RemoveSessionReceived_1313_LEVEL = Level.FINE;
    public static final String RemoveSessionReceived_1313_MSG = "The REMOVE_SESSION message was received from {0}. id = {1}";
    public static int RemoveSessionReceived_1313;
    
    /**
     * Two slots: the bracket prefix and the id of the removed session.
     */
    public static final Level SessionWasRemoved_1314_LEVEL = Level.FINE;
    public static final String SessionWasRemoved_1314_MSG = "<{0}> The session was removed. id = {1}";
    public static int SessionWasRemoved_1314;
    
    /**
     * One slot, filled by the key of the backup session being removed.
     */
    public static final Level RemoveInvalidBackupSession_1315_LEVEL = Level.FINE;
    public static final String RemoveInvalidBackupSession_1315_MSG = "Removing the invalid backup session. key = {0}";
    public static int RemoveInvalidBackupSession_1315;
    
    /**
     * Same slot order as 1381: prefix, place, then session id.
     */
    public static final Level RemoveSessionFailed_1382_LEVEL = Level.WARNING;
    public static final String RemoveSessionFailed_1382_MSG = "<{0}> Removing the session from {1} failed. sessionId = {2}";
    public static int RemoveSessionFailed_1382;
    
    /**
     * Four slots: {0} and {1} fill the manager's parentheses, {2} is the session id and {3} the
     * place it is removed from.
     */
    public static final Level SessionWillRemovedFrom_1316_LEVEL = Level.FINE;
    public static final String SessionWillRemovedFrom_1316_MSG = "The distributed manager({0},{1}) will destroy the session({2}) from {3}.";
    public static int SessionWillRemovedFrom_1316;
    
    /**
     * 1322 to 1325 are FINER and take the same two slots, session id then lock object, so lines
     * for one session can be matched by the lock object's string form.
     */
    public static final Level GetLockSession_1322_LEVEL = Level.FINER;
    public static final String GetLockSession_1322_MSG = "This lock will be used to sync the session(id: {0}). lock object: {1}";
    public static int GetLockSession_1322;
    
    public static final Level WaitingToGetLockSession_1323_LEVEL = Level.FINER;
    public static final String WaitingToGetLockSession_1323_MSG = "Waiting to get the session(id:{0}) is done. lock object: {1}";
    public static int WaitingToGetLockSession_1323;
    
    public static final Level GettingLockSession_1324_LEVEL = Level.FINER;
    public static final String GettingLockSession_1324_MSG = "This thread try to get the session(id:{0}). lock object: {1}";
    public static int GettingLockSession_1324;
    
    public static final Level TryingToGetLcokSession_1325_LEVEL = Level.FINER;
    public static final String TryingToGetLcokSession_1325_MSG = "Trying to get the session(id:{0}) has done and the lock object was removed. lock object: {1}";
    public static int TryingToGetLcokSession_1325;
    
    /**
     * Logged at INFO while the other lock and copy messages around it are FINER or FINE, so it
     * shows at the default INFO setting of java.util.logging.
     */
    public static final Level FindCopiedSession_1326_LEVEL = Level.INFO;
    public static final String FindCopiedSession_1326_MSG = "Found the session(id:{0}) which is copied temporarily.";
    public static int FindCopiedSession_1326;
    
    /**
     * One slot, the id of the removed copy.
     */
    public static final Level CopiedSessionRemoved_1327_LEVEL = Level.FINE;
    public static final String CopiedSessionRemoved_1327_MSG = "The copied session(id:{0}) was removed because it is not used anymore.";
    public static int CopiedSessionRemoved_1327;
    
    /**
     * 1328 and 1329 both take the old id then the new id; they differ only in saying the whole
     * session will be replicated or updated.
     */
    public static final Level SessionIdChangedAndReplicated_1328_LEVEL = Level.FINE;
    public static final String SessionIdChangedAndReplicated_1328_MSG = "Because session id has changed(old: {0} new: {1}), whole of session will be replicated.";
    public static int SessionIdChangedAndReplicated_1328;
    
    public static final Level SessionIdChangedAndUpdated_1329_LEVEL = Level.FINE;
    public static final String SessionIdChangedAndUpdated_1329_MSG = "Because session id has changed(old: {0} new: {1}), whole of session will be updated.";
    public static int SessionIdChangedAndUpdated_1329;
    
    /**
     * The "<RemoteEngine(...)>" prefix is literal text; {0} goes inside it, then {1} is the
     * session id and {2} the source.
     */
    public static final Level GetSessionFailed_1383_LEVEL = Level.WARNING;
    public static final String GetSessionFailed_1383_MSG = "<RemoteEngine({0})> Getting the session({1}) from {2} failed.";
    public static int GetSessionFailed_1383;
    
    /**
     * {0} is the failed server and {1} the set, printed through its string form, so the whole set
     * shows in one line.
     */
    public static final Level AddScfFailServer_1317_LEVEL = Level.FINE;
    public static final String AddScfFailServer_1317_MSG = "<RemoteEngine> add failed server<{0}> . Set = {1} ";
    public static int AddScfFailServer_1317;
    
    /**
     * FINEST, one slot for the server.
     */
    public static final Level ServerIsFailedBefore_1318_LEVEL = Level.FINEST;
    public static final String ServerIsFailedBefore_1318_MSG = "<RemoteEngine> backup-table does not changed. but server<{0}> is failed before.";
    public static int ServerIsFailedBefore_1318;
    
    /**
     * FINEST, one slot; the text ties the clearing to a dump backup.
     */
    public static final Level ClearFailedServerSet_1319_LEVEL = Level.FINEST;
    public static final String ClearFailedServerSet_1319_MSG = "<RemoteEngine> clearing failed server set <{0}> after dump backup.";
    public static int ClearFailedServerSet_1319;
    
    
    /**
     * One slot, the bracket prefix, marking the start of a scavenge pass.
     */
    public static final Level StartSessionScavenge_1501_LEVEL = Level.FINE;
    public static final String StartSessionScavenge_1501_MSG = "<{0}> Starting session checking...";
    public static int StartSessionScavenge_1501;
    
    /**
     * Six slots in order prefix, total, valid, invalid, Active, passivated: ("m", 10, 8, 2, 6, 2)
     * reads "total=10, valid=8, invalid=2. ( Active=6, passivated=2 )". Keep arguments in this
     * order, since the pattern fixes which number lands under which label.
     */
    public static final Level LocalSessionScavenged_1502_LEVEL = Level.INFO;
    public static final String LocalSessionScavenged_1502_MSG = "<{0}> Local sessions were scavenged. total={1}, valid={2}, invalid={3}. ( Active={4}, passivated={5} )";
    public static int LocalSessionScavenged_1502;
    
    /**
     * Same six slots and order as 1502, for the backup store instead of local sessions.
     */
    public static final Level BackupSessionScavenged_1503_LEVEL = Level.INFO;
    public static final String BackupSessionScavenged_1503_MSG = "<{0}> Backup sessions were scavenged. total={1}, valid={2}, invalid={3}. ( Active={4}, passivated={5} )";
    public static int BackupSessionScavenged_1503;
    
    /**
     * 1504 to 1507 take three slots: prefix, threshold, and how many sessions were passivated.
     * Count and memory variants differ only in the word before "threshold".
     */
    public static final Level LocalSessionPassivateByCount_1504_LEVEL = Level.INFO;
    public static final String LocalSessionPassivateByCount_1504_MSG = "<{0}> Local sessions were passivated by count threshold( threshold={1}, passivated={2} ).";
    public static int LocalSessionPassivateByCount_1504;
    
    public static final Level LocalSessionPassivateByMemory_1505_LEVEL = Level.INFO;
    public static final String LocalSessionPassivateByMemory_1505_MSG = "<{0}> Local sessions were passivated by memory threshold( threshold={1}, passivated={2} ).";
    public static int LocalSessionPassivateByMemory_1505;
    
    public static final Level BackupSessionPassivateByCount_1506_LEVEL = Level.INFO;
    public static final String BackupSessionPassivateByCount_1506_MSG = "<{0}> Backup sessions were passivated by count threshold( threshold={1}, passivated={2} ).";
    public static int BackupSessionPassivateByCount_1506;

    public static final Level BackupSessionPassivateByMemory_1507_LEVEL = Level.INFO;
    public static final String BackupSessionPassivateByMemory_1507_MSG = "<{0}> Backup sessions were passivated by memory threshold( threshold={1}, passivated={2} ).";
    public static int BackupSessionPassivateByMemory_1507;
    
    /**
     * No slot, WARNING.
     */
    public static final Level RemoteEngineAlreadyDestroyed_1508_LEVEL = Level.WARNING;
    public static final String RemoteEngineAlreadyDestroyed_1508_MSG = "RemoteEngine is already destroyed";
    public static int RemoteEngineAlreadyDestroyed_1508;
    
    /**
     * The text labels the timeout in msec, so {1} is in milliseconds here, unlike the seconds used
     * by 3501 and 3502: a value of 60000 reads "timeout=60000 msec".
     */
    public static final Level LocalSessionPassivateByTimeout_1509_LEVEL = Level.INFO;
    public static final String LocalSessionPassivateByTimeout_1509_MSG = "<{0}> Local sessions were passivated by timeout( timeout={1} msec, passivated={2} ).";
    public static int LocalSessionPassivateByTimeout_1509;
    
    /**
     * Same three slots and millisecond unit as 1509, for backup sessions.
     */
    public static final Level BackupSessionPassivateByTimeout_1510_LEVEL = Level.INFO;
    public static final String BackupSessionPassivateByTimeout_1510_MSG = "<{0}> Backup sessions were passivated by timeout( timeout={1} msec, passivated={2} ).";
    public static int BackupSessionPassivateByTimeout_1510;
    
    
    
    /**
     * One slot, the peer, printed between angle brackets.
     */
    public static final Level ConnectionAllowedFrom_2101_LEVEL = Level.INFO;
    public static final String ConnectionAllowedFrom_2101_MSG = "The connection from <{0}> was allowed.";
    public static int ConnectionAllowedFrom_2101;
    
    /**
     * The literal "0x" sits before {1}, so the caller passes hex digits without a prefix: "1F"
     * prints as "0x1F", while "0x1F" would print as "0x0x1F". {2} is the target.
     */
    public static final Level ConnectionHasInvalidOpcode_2180_LEVEL = Level.WARNING;
    public static final String ConnectionHasInvalidOpcode_2180_MSG = "The connection({0}) has an invalid opcode: 0x{1}, target : {2} ";
    public static int ConnectionHasInvalidOpcode_2180;
    
    /**
     * Three slots: connection, hex opcode digits after the literal "0x", and the packet name.
     */
    public static final Level ExceptionWhileProcessingPacket_2181_LEVEL = Level.WARNING;
    public static final String ExceptionWhileProcessingPacket_2181_MSG = "A connection({0}) exception occurred while processing the packet. opcode = 0x{1}, name={2}";
    public static int ExceptionWhileProcessingPacket_2181;
    
    /**
     * Same three slots and "0x" rule as 2181, for a message handler that has already been
     * destroyed.
     */
    public static final Level MessageHandlerAlreadyDestroyed_2182_LEVEL = Level.WARNING;
    public static final String MessageHandlerAlreadyDestroyed_2182_MSG = "A connection({0}) exception occurred. The message handler has already been destroyed. opcode = 0x{1}, name={2}"; 
    public static int MessageHandlerAlreadyDestroyed_2182;
    
    /**
     * Same three slots and "0x" rule as 2181, for a target session manager that is not found.
     */
    public static final Level MessageTargetSessionManagerCanNotFind_2183_LEVEL = Level.WARNING;
    public static final String MessageTargetSessionManagerCanNotFind_2183_MSG = "The connection({0}) was unable to find the session manager. opcode = 0x{1}, name={2}";
    public static int MessageTargetSessionManagerCanNotFind_2183;
    
    /**
     * Two slots: the bracket prefix and the hex opcode digits after "0x".
     */
    public static final Level ConnectionReadTimeoutOccurred_2184_LEVEL = Level.WARNING;
    public static final String ConnectionReadTimeoutOccurred_2184_MSG = "<{0}> A read timeout occurred. opcode = 0x{1}";
    public static int ConnectionReadTimeoutOccurred_2184;
    
    /**
     * One slot after the colon, shown through the argument's string form.
     */
    public static final Level MagicNumberMismatch_2185_LEVEL = Level.WARNING;
    public static final String MagicNumberMismatch_2185_MSG = "A magic number mismatch occurred: {0}";
    public static int MagicNumberMismatch_2185;
    
    /**
     * {1} fills "our version=", so it is the local protocol version, not the peer's.
     */
    public static final Level SessionProtocolVersionMismatch_2186_LEVEL = Level.WARNING;
    public static final String SessionProtocolVersionMismatch_2186_MSG = "<{0}> The protocol version is not supported(our version={1}).";
    public static int SessionProtocolVersionMismatch_2186;
    
    /**
     * 2187 to 2189 have no slots and log fixed text at WARNING.
     */
    public static final Level MessageIsNullOrInvalidHeader_2187_LEVEL = Level.WARNING;
    public static final String MessageIsNullOrInvalidHeader_2187_MSG = "The message is null or has an invalid header length.";
    public static int MessageIsNullOrInvalidHeader_2187;
    
    public static final Level SocketStreamNoValid_2188_LEVEL = Level.WARNING;
    public static final String SocketStreamNoValid_2188_MSG = "The message or socket stream is not valid.";
    public static int SocketStreamNoValid_2188;
    
    public static final Level UnexpectedExceptionWhileReply_2189_LEVEL = Level.WARNING;
    public static final String UnexpectedExceptionWhileReply_2189_MSG = "An unexpected exception occurred while reading the reply message. The connection will be disconnected.";
    public static int UnexpectedExceptionWhileReply_2189;
    
    /**
     * One slot, placed before the word "connection".
     */
    public static final Level HandleMessageFailed_2190_LEVEL = Level.WARNING;
    public static final String HandleMessageFailed_2190_MSG = "Handling the message received from the {0} connection failed. The connection will be disconnected.";
    public static int HandleMessageFailed_2190;
    
    /**
     * INFO with one slot after "by", where the cause goes.
     */
    public static final Level ConnectionInitFailed_2191_LEVEL = Level.INFO;
    public static final String ConnectionInitFailed_2191_MSG = "Connection init failed. by {0} ";
    public static int ConnectionInitFailed_2191;
    
    /**
     * One slot after the colon; the text says the packet is ignored.
     */
    public static final Level ConnectionAlreadyClosed_2192_LEVEL = Level.WARNING;
    public static final String ConnectionAlreadyClosed_2192_MSG = "The connection has already been closed or disconnected: {0}. The packet will be ignored.";
    public static int ConnectionAlreadyClosed_2192;
    
    /**
     * Two slots: the peer, then a detail printed inside "( )".
     */
    public static final Level ConnectionClosedFrom_2193_LEVEL = Level.INFO;
    public static final String ConnectionClosedFrom_2193_MSG = "The connection from {0}( {1} ) has been closed.";
    public static int ConnectionClosedFrom_2193;
    
    /**
     * The pattern is two literals joined with +, which javac folds into one constant string. {0}
     * appears twice, so the first argument fills both the prefix and the "from" slot, and {1} is
     * the only other slot.
     */
    public static final Level CloseAndIgnoreCrossConnection_2194_LEVEL = Level.INFO;
    public static final String CloseAndIgnoreCrossConnection_2194_MSG 
                                = "<{0}> The connection from {0}( {1} )  has been closed, but the close sign will be ignored "
                                + "because a cross connection exception occurred.";
    public static int CloseAndIgnoreCrossConnection_2194;
    
    /**
     * FINE, with a "{0}:" prefix; {2} takes hex opcode digits after the literal "0x".
     */
    public static final Level SendingSessionPacketFailed_2195_LEVEL = Level.FINE;
    public static final String SendingSessionPacketFailed_2195_MSG = "{0}: Sending session packet failed. server = {1}, opcode = 0x{2}";
    public static int SendingSessionPacketFailed_2195;
    
    
    
    /**
     * One slot, the passivation file path.
     */
    public static final Level PassivateFilesPathInit_2401_LEVEL = Level.FINE;
    public static final String PassivateFilesPathInit_2401_MSG = "PassivatedSessionFiles: passivation file path = {0}";
    public static int PassivateFilesPathInit_2401;
    
    /**
     * One slot for the session id; the text says processing moves on to the next session.
     */
    public static final Level PassivatedSessionAlreadyDestroyed_2402_LEVEL = Level.FINE;
    public static final String PassivatedSessionAlreadyDestroyed_2402_MSG = "<PassivationManager> The session({0}) has already been destroyed. Continuing to the next session.";
    public static int PassivatedSessionAlreadyDestroyed_2402;
    
    /**
     * FINEST with three slots: id, validity flag and serialized length. ("s1", true, 512) reads
     * "id = s1, isValid ? true, len = 512".
     */
    public static final Level SerializeForPassivate_2403_LEVEL = Level.FINEST;
    public static final String SerializeForPassivate_2403_MSG = "<PassivationManager> Serializing the session. id = {0}, isValid ? {1}, len = {2}";
    public static int SerializeForPassivate_2403;
    
    /**
     * One slot, the id of the session passivated to file.
     */
    public static final Level MemorySessionFilePassivated_2404_LEVEL = Level.FINE;
    public static final String MemorySessionFilePassivated_2404_MSG = "<PassivationManager> Memory session is file passivate ( id= {0} ).";
    public static int MemorySessionFilePassivated_2404;
    
    /**
     * The only SEVERE level in this class, the highest of the standard java.util.logging levels
     * used here, and the pattern has no slot.
     */
    public static final Level PassivateFilesInitFailed_2480_LEVEL = Level.SEVERE;
    public static final String PassivateFilesInitFailed_2480_MSG = "Initializing the PassivatedSessionFiles failed.";
    public static int PassivateFilesInitFailed_2480;
    
    /**
     * 2481 and 2482 have no slots; they differ only in load versus store.
     */
    public static final Level PassivateFilesLoadFailed_2481_LEVEL = Level.WARNING;
    public static final String PassivateFilesLoadFailed_2481_MSG = "Loading the session from the local PassivatedSessionFiles failed.";
    public static int PassivateFilesLoadFailed_2481;
    
    public static final Level PassivateFilesStoreFailed_2482_LEVEL = Level.WARNING;
    public static final String PassivateFilesStoreFailed_2482_MSG = "Storing the session to the local PassivatedSessionFiles failed.";
    public static int PassivateFilesStoreFailed_2482;
    
    /**
     * INFO, one slot for the path; the text says the default path is used instead.
     */
    public static final Level PassivateFilesCreatePathFailed_2483_LEVEL = Level.INFO;
    public static final String PassivateFilesCreatePathFailed_2483_MSG = "PassivatedSessionFiles: Creating the path failed. path = {0}. Changing to the default path.";
    public static int PassivateFilesCreatePathFailed_2483;
    
    /**
     * INFO, one slot for the name that already exists; the pattern is split over two source lines
     * but is one constant.
     */
    public static final Level PassivateFilesCreateFailedByAlreadyExist_2484_LEVEL = Level.INFO;
    public static final String PassivateFilesCreateFailedByAlreadyExist_2484_MSG 
                                    = "PassivatedSessionFiles: Creating the path failed because the file already exists. name = {0}. Changing to the default path";
    public static int PassivateFilesCreateFailedByAlreadyExist_2484;
    
    /**
     * One slot, the bracket prefix.
     */
    public static final Level BackupPassivateFilesLoadFailed_2485_LEVEL = Level.WARNING;
    public static final String BackupPassivateFilesLoadFailed_2485_MSG = "<{0}> Loading the session from the backup PassivatedSessionFiles failed.";
    public static int BackupPassivateFilesLoadFailed_2485;
    
    /**
     * One slot, the session id.
     */
    public static final Level SerializeForPassivateFailed_2486_LEVEL = Level.WARNING;
    public static final String SerializeForPassivateFailed_2486_MSG = "<PassivationManager> Serializing the session({0}) failed.";
    public static int SerializeForPassivateFailed_2486;
    
    
    
    /**
     * FINEST, two slots: session id and byte length of the serialized backup.
     */
    public static final Level BackupSessionSerialize_2701_LEVEL = Level.FINEST;
    public static final String BackupSessionSerialize_2701_MSG = "<BackupManager> Serializing the backup session. id = {0}, bytes length = {1}";
    public static int BackupSessionSerialize_2701;

    /**
     * One slot, the session id.
     */
    public static final Level SessionSerializeFailed_2781_LEVEL = Level.WARNING;
    public static final String SessionSerializeFailed_2781_MSG = "The distributed manager failed to serialize the session({0}).";
    public static int SessionSerializeFailed_2781;
    
    /**
     * Two slots: attribute name, then value through its string form.
     */
    public static final Level AttributeNotSerializable_2782_LEVEL = Level.WARNING;
    public static final String AttributeNotSerializable_2782_MSG = "The attribute is not serializable : name({0}) value({1}).";
    public static int AttributeNotSerializable_2782;
    
    /**
     * Two slots: attribute name, then the object.
     */
    public static final Level AttributeSerializeFailed_2783_LEVEL = Level.WARNING;
    public static final String AttributeSerializeFailed_2783_MSG = "Serializing the attribute failed: name = {0}. object: {1}.";
    public static int AttributeSerializeFailed_2783;

    /**
     * One slot after "by", the cause.
     */
    public static final Level AttributeReadFailed_2784_LEVEL = Level.WARNING;
    public static final String AttributeReadFailed_2784_MSG = "reading passivated attribute is failed. by {0} ";
    public static int AttributeReadFailed_2784;

    /**
     * One slot, the session id, with "<BackupManager>" as literal text.
     */
    public static final Level BackupSessionSerializeFailed_2785_LEVEL = Level.WARNING;
    public static final String BackupSessionSerializeFailed_2785_MSG = "<BackupManager> Serializing the session({0}) failed.";
    public static int BackupSessionSerializeFailed_2785;


    
    /**
     * FINEST, one slot, the id of the session not sent.
     */
    public static final Level BackupIsNotAvailable_3101_LEVEL = Level.FINEST;
    public static final String BackupIsNotAvailable_3101_MSG = "Did not send the backup session (id={0}). The backup is not available.";
    public static int BackupIsNotAvailable_3101;
    
    /**
     * 3181 and 3182 take one slot, the number of backup jobs left; 3181 is FINE for an interrupt
     * and 3182 INFO for an exception.
     */
    public static final Level BackupThreadInterrupt_3181_LEVEL = Level.FINE;
    public static final String BackupThreadInterrupt_3181_MSG = "<DistributedBackupThread> The backup thread terminated by an interrupt. Remaining backup jobs: {0}.";
    public static int BackupThreadInterrupt_3181;
    
    public static final Level BackupThreadException_3182_LEVEL = Level.INFO;
    public static final String BackupThreadException_3182_MSG = "<DistributedBackupThread> The backup canceled by Exception. The remaining backup jobs: {0}.";
    public static int BackupThreadException_3182;

    /**
     * No slot.
     */
    public static final Level DumpBackupThreadException_3183_LEVEL = Level.INFO;
    public static final String DumpBackupThreadException_3183_MSG = "<DumpBackupThread> The dump backup thread terminated by Exception.";
    public static int DumpBackupThreadException_3183;

    /**
     * One slot for the jobs, shown through their string form.
     */
    public static final Level BackupThreadStopByAvailable_3102_LEVEL = Level.INFO;
    public static final String BackupThreadStopByAvailable_3102_MSG = "<DistributedBackupThread> The backup ignored, because backup session manager is not available. jobs: {0}.";
    public static int BackupThreadStopByAvailable_3102;
    
    /**
     * Two slots: the sender inside angle brackets and the count received.
     */
    public static final Level ReceiveBackupSession_3103_LEVEL = Level.INFO;
    public static final String ReceiveBackupSession_3103_MSG = "Successfully received backup sessions from <{0}> . count = {1}";
    public static int ReceiveBackupSession_3103;
    
    /**
     * Five slots: prefix, backup server, count, then done and total for the "proceed( x / y )"
     * part. ("m", "srv2", 50, 100, 300) ends "count = 50, proceed( 100 / 300 )".
     */
    public static final Level BackupProcessingInfo_3104_LEVEL = Level.FINE;
    public static final String BackupProcessingInfo_3104_MSG = "<{0}> Successfully sent backup session(s) to the backup server( {1} ). count = {2}, proceed( {3} / {4} )";
    public static int BackupProcessingInfo_3104;
    
    /**
     * Three slots: the same as 3104 without the progress pair.
     */
    public static final Level BackupProcessDone_3105_LEVEL = Level.INFO;
    public static final String BackupProcessDone_3105_MSG = "<{0}> Successfully sent backup session(s) to the backup server( {1} ). count = {2}";
    public static int BackupProcessDone_3105;
    
    /**
     * One slot for the backup server; the zero count is part of the fixed text, not an argument.
     */
    public static final Level BackupZeroCount_3106_LEVEL = Level.INFO;
    public static final String BackupZeroCount_3106_MSG 
            = "Sending backup session to the backup server<{0}> is done. but backup count is zero.";
    public static int BackupZeroCount_3106;
    
    /**
     * Two slots, backup server and count.
     */
    public static final Level DumpBackupDone_3107_LEVEL = Level.INFO;
    public static final String DumpBackupDone_3107_MSG = "Successfully dumped sessions(s) to the backup server<{0}> . count = {1}";
    public static int DumpBackupDone_3107;
    
    /**
     * One slot; like 3106 the zero is fixed in the text.
     */
    public static final Level DumpBackupZeroCount_3108_LEVEL = Level.INFO;
    public static final String DumpBackupZeroCount_3108_MSG
                = "dumped backup session to the backup server<{0}> is done. but backup count is zero.";
    public static int DumpBackupZeroCount_3108;
    
    /**
     * One slot, the prefix; the zero count is fixed in the text.
     */
    public static final Level DumpBackupSkipNoSession_3109_LEVEL = Level.INFO;
    public static final String DumpBackupSkipNoSession_3109_MSG 
                                = "<{0}> The dump backup was cancelled because the local session count is 0.";
    public static int DumpBackupSkipNoSession_3109;

    /**
     * Three slots: prefix, backup server and session id.
     */
    public static final Level UpdateSessionDone_3110_LEVEL = Level.FINE;
    public static final String UpdateSessionDone_3110_MSG 
                        = "<{0}> Successfully updated the sessions on the backup server({1}). id = {2}";
    public static int UpdateSessionDone_3110;

    /**
     * FINEST, one slot for the id.
     */
    public static final Level BackupSessionReceived_3111_LEVEL = Level.FINEST;
    public static final String BackupSessionReceived_3111_MSG 
                        = "The backup session was received. id = {0}";
    public static int BackupSessionReceived_3111;

    /**
     * 3184 and 3185 take prefix then server.
     */
    public static final Level RequestDumpBackupFailed_3184_LEVEL = Level.WARNING;
    public static final String RequestDumpBackupFailed_3184_MSG = "<{0}> Request Dump backup failed. server = {1}";
    public static int RequestDumpBackupFailed_3184;

    public static final Level RequestBackupFailed_3185_LEVEL = Level.WARNING;
    public static final String RequestBackupFailed_3185_MSG = "<{0}> Request backup session failed. server = {1}";
    public static int RequestBackupFailed_3185;

    /**
     * Two slots: the target, then the count inside "( count = ... )".
     */
    public static final Level SendingBackupFailed_3186_LEVEL = Level.WARNING;
    public static final String SendingBackupFailed_3186_MSG = "Sending the backup session to {0} failed.( count = {1} ) ";
    public static int SendingBackupFailed_3186;

    /**
     * Starts with the fixed tag "[distributed-session]" rather than a bracket slot; its one slot
     * is the session ID.
     */
    public static final Level UpdateSkipByCountZero_3112_LEVEL = Level.INFO;
    public static final String UpdateSkipByCountZero_3112_MSG 
                        = "[distributed-session] Session update ignored for service : backup queue is full. ID={0}";
    public static int UpdateSkipByCountZero_3112;
    
    /**
     * FINEST, two slots: backup server and count.
     */
    public static final Level StartBackupSession_3113_LEVEL = Level.FINEST;
    public static final String StartBackupSession_3113_MSG = "Beginning to send backup sessions to the backup server<{0}> . count = {1}";
    public static int StartBackupSession_3113;
    
    /**
     * Four slots in order max, now size, total count, session count; ("1048576", "1050000", 120,
     * 40) fills them left to right.
     */
    public static final Level BackupBufferFull_3114_LEVEL = Level.FINEST;
    public static final String BackupBufferFull_3114_MSG = "The backup session buffer for serialization is full (max = {0}, now size = {1}, total count = {2}, session count = {3}), backup will continue to the next step.";
    public static int BackupBufferFull_3114;

    /**
     * Three slots: session id, the limit, then this session's size; the text says replication is
     * skipped for it.
     */
    public static final Level SessionSizeIsTooBig_3187_LEVEL = Level.WARNING;
    public static final String SessionSizeIsTooBig_3187_MSG = "This session({0}) is too big for replication. ( limit = {1}, this session = {2} ) Skip Replication.";
    public static int SessionSizeIsTooBig_3187;
    
    
    /**
     * Three slots: the RemoteEngine name inside the literal prefix, the session manager, and where
     * it was checked.
     */
    public static final Level SessionManagerIsNotAlive_3115_LEVEL = Level.FINE;
    public static final String SessionManagerIsNotAlive_3115_MSG = "<RemoteEngine({0})> The session manager({1}) does not alive in {2}.";
    public static int SessionManagerIsNotAlive_3115;
    
    /**
     * Two slots: RemoteEngine name and the peer that sent the error packet.
     */
    public static final Level ReceiveErrorPacket_3188_LEVEL = Level.WARNING;
    public static final String ReceiveErrorPacket_3188_MSG = "<RemoteEngine({0})> An error occurred. The session manager received an error packet from {1}.";
    public static int ReceiveErrorPacket_3188;
    
    /**
     * Two slots: manager name and the server asked for a dump backup.
     */
    public static final Level RequestDumpBackup_3115_LEVEL = Level.FINE;
    public static final String RequestDumpBackup_3115_MSG = "The distributed manager({0}) request dump-backup to {1} .";
    public static int RequestDumpBackup_3115;
    
    
    /**
     * Two slots: session id and the concurrent access count.
     */
    public static final Level BackupFailedByConcurrentAccess_3189_LEVEL = Level.FINE;
    public static final String BackupFailedByConcurrentAccess_3189_MSG 
                            = "The distributed manager failed to backup and serialize the session because of an additional concurrent access (id={0} ,conAccessCnt={1}).";
    public static int BackupFailedByConcurrentAccess_3189;
    
    
    /**
     * FINEST, one slot for the server.
     */
    public static final Level StartUpdateSession_3116_LEVEL = Level.FINEST;
    public static final String StartUpdateSession_3116_MSG = "Beginning to update session to the server<{0}> .";
    public static int StartUpdateSession_3116;
    
    /**
     * INFO, one slot for the primary server.
     */
    public static final Level SerializeFailedForUpdate_3190_LEVEL = Level.INFO;
    public static final String SerializeFailedForUpdate_3190_MSG = "Update the session to primary server ( {0} ) failed.";
    public static int SerializeFailedForUpdate_3190;

    /**
     * One slot, the server.
     */
    public static final Level UpdateSessionFailed_3191_LEVEL = Level.WARNING;
    public static final String UpdateSessionFailed_3191_MSG = "Update the session to server<{0}> failed.";
    public static int UpdateSessionFailed_3191;
    
    /**
     * Two slots: the server, then the id inside "( )".
     */
    public static final Level UpdateSessionDone_3117_LEVEL = Level.FINE;
    public static final String UpdateSessionDone_3117_MSG = "Successfully update session to server<{0}> . id = ( {1} ).";
    public static int UpdateSessionDone_3117;
    
    /**
     * One slot, the upgraded session's id.
     */
    public static final Level BackupSessionUpgrade_3118_LEVEL = Level.FINE;
    public static final String BackupSessionUpgrade_3118_MSG = "Backup session upgrade for fail-over. id= {0}.";
    public static int BackupSessionUpgrade_3118;
    
    /**
     * One slot, the sender.
     */
    public static final Level ReceiveUpdateSessionFailed_3192_LEVEL = Level.WARNING;
    public static final String ReceiveUpdateSessionFailed_3192_MSG = "Failed to receive session from {0}.";
    public static int ReceiveUpdateSessionFailed_3192;
    
    /**
     * FINEST, two slots: sender and id.
     */
    public static final Level UpdateSessionReceive_3119_LEVEL = Level.FINEST;
    public static final String UpdateSessionReceive_3119_MSG = "Successfully receive the update session from {0}  id = {1}";
    public static int UpdateSessionReceive_3119;
    
    /**
     * FINEST, one slot for the backup server.
     */
    public static final Level ReceiveSessionBackupFailed_3193_LEVEL = Level.FINEST;
    public static final String ReceiveSessionBackupFailed_3193_MSG = "Fail to sending session to backup server<{0}> .";
    public static int ReceiveSessionBackupFailed_3193;
    
    /**
     * FINEST, two slots: sender and id of the received session.
     */
    public static final Level ReceiveUpdateSessionInvalid_3120_LEVEL = Level.FINEST;
    public static final String ReceiveUpdateSessionInvalid_3120_MSG = "Receive the update session successful by {0}, but it is not valid. id = {1}.";
    public static int ReceiveUpdateSessionInvalid_3120;
    
    
    /**
     * Two slots: prefix and the passivated session's id.
     */
    public static final Level IgnoreFailBackPassivated_3301_LEVEL = Level.FINEST;
    public static final String IgnoreFailBackPassivated_3301_MSG = "<{0}> The passivated session( {1} ) does not process fail-back.";
    public static int IgnoreFailBackPassivated_3301;
    
    
    
    /**
     * 3371 and 3374 share the same shape, name then session id, but carry different prefixes,
     * BackupManager versus BackupStation.
     */
    public static final Level RemoveBackupSessionFailed_3371_LEVEL = Level.WARNING;
    public static final String RemoveBackupSessionFailed_3371_MSG = "<BackupManager({0})> Removing the session({1}) from storage failed.";
    public static int RemoveBackupSessionFailed_3371;
    
    public static final Level BackupSessionAlreadyDestroyed_3372_LEVEL = Level.FINE;
    public static final String BackupSessionAlreadyDestroyed_3372_MSG = "<BackupManager> The session({0}) has already been destroyed. Continuing to the next session.";
    public static int BackupSessionAlreadyDestroyed_3372;
    
    /**
     * Two slots: BackupStation name and target.
     */
    public static final Level BackupSessionFailedByReadFail_3373_LEVEL = Level.WARNING;
    public static final String BackupSessionFailedByReadFail_3373_MSG = "<BackupStation({0})> Backing up the session to {1} failed because because reading the session failed.";
    public static int BackupSessionFailedByReadFail_3373;
    
    public static final Level RemoveBackupSessionFailed_3374_LEVEL = Level.WARNING;
    public static final String RemoveBackupSessionFailed_3374_MSG = "<BackupStation({0})> Removing the session({1}) from storage failed.";
    public static int RemoveBackupSessionFailed_3374;
    
    /**
     * 3303 and 3302 are FINE; 3303 takes station name then session id, 3302 only the id.
     */
    public static final Level BackupSessionDestroyed_3303_LEVEL = Level.FINE;
    public static final String BackupSessionDestroyed_3303_MSG = "<BackupStation({0})> The session({1}) has been destroyed.";
    public static int BackupSessionDestroyed_3303;
    
    public static final Level BackupSessionPassivated_3302_LEVEL = Level.FINE;
    public static final String BackupSessionPassivated_3302_MSG = "<BackupStation> backup session passivate ( id= {0} ).";
    public static int BackupSessionPassivated_3302;
    
    
    public static final Level FailOverDelayInfo_3501_LEVEL = Level.INFO;
    /**
     * {1} is printed with "s", so it must be in seconds: 30 gives "30s". 3502 follows the same
     * rule.
     */
    public static final String FailOverDelayInfo_3501_MSG = "<{0}> The failover-delay timeout is {1}s.  "
                                                          + "If the time limit is exceeded, the backup table will be updated.";
    public static int FailOverDelayInfo_3501;
    
    public static final Level RestartDelayInfo_3502_LEVEL = Level.INFO;
    public static final String RestartDelayInfo_3502_MSG = "<{0}> The restart-delay timeout is {1}s.  "
                                                          + "If the time limit is exceeded, the backup table will be updated.";
    public static int RestartDelayInfo_3502;
    
    /**
     * One slot, the prefix; the text ties expiry to the backup table update named in 3501 and
     * 3502.
     */
    public static final Level DelayTimeoutExpired_3503_LEVEL = Level.INFO;
    public static final String DelayTimeoutExpired_3503_MSG = "<{0}> The timeout has expired. The backup table is updating.";
    public static int DelayTimeoutExpired_3503;
    
    /**
     * Three slots: prefix, primary server, and the party that does not want fail-back.
     */
    public static final Level FailBackSkipped_3504_LEVEL = Level.FINE;
    public static final String FailBackSkipped_3504_MSG = "<{0}> Skip the fail-back to primary server( {1} ) , {2} do not want to fail back.";
    public static int FailBackSkipped_3504;
    
    /**
     * Two slots: manager name and the server asked for fail-back.
     */
    public static final Level RequestFailBack_3505_LEVEL = Level.FINE;
    public static final String RequestFailBack_3505_MSG = "The distributed manager({0}) request fail-back to {1} .";
    public static int RequestFailBack_3505;
    
    /**
     * Two slots, prefix then server.
     */
    public static final Level RequestFailBackFailed_3571_LEVEL = Level.WARNING;
    public static final String RequestFailBackFailed_3571_MSG = "<{0}> Request session fail-back failed. server = {1}";
    public static int RequestFailBackFailed_3571;
    
    /**
     * Three slots: prefix, primary server, count.
     */
    public static final Level StartFailBack_3506_LEVEL = Level.FINE;
    public static final String StartFailBack_3506_MSG = "<{0}> Starting session fail-back to primary server( {1} ). ( count = {2} ) ";
    public static int StartFailBack_3506;
    
    /**
     * Same three slots as 3506, at WARNING.
     */
    public static final Level FailBackSendingFailed_3572_LEVEL = Level.WARNING;
    public static final String FailBackSendingFailed_3572_MSG = "<{0}> Session Fail-back to primary server( {1} ) is failed.( count = {2} ) ";
    public static int FailBackSendingFailed_3572;
    
    /**
     * Five slots in the same order as 3104: prefix, server, count, done and total; ("m", "srv1",
     * 20, 40, 80) ends "proceed( 40 / 80 )".
     */
    public static final Level FailBackProcessingInfo_3507_LEVEL = Level.INFO;
    public static final String FailBackProcessingInfo_3507_MSG = "<{0}> Session fail-back to the primary server( {1} ) is successful. count = {2}, proceed( {3} / {4} )";
    public static int FailBackProcessingInfo_3507;
    
    /**
     * Three slots: prefix, server, count.
     */
    public static final Level FailBackDone_3508_LEVEL = Level.INFO;
    public static final String FailBackDone_3508_MSG = "<{0}> Session fail-back to the primary server( {1} ) is complete. count = {2}";
    public static int FailBackDone_3508;
    
    /**
     * One slot, the prefix.
     */
    public static final Level FailBackThreadTerminate_3573_LEVEL = Level.INFO;
    public static final String FailBackThreadTerminate_3573_MSG = "<{0}> Thread Terminated by Exception.";
    public static int FailBackThreadTerminate_3573;
    
    
    /**
     * Two slots: sender inside angle brackets and count.
     */
    public static final Level FailBackReceiveDone_3509_LEVEL = Level.INFO;
    public static final String FailBackReceiveDone_3509_MSG = "Successfully received fail-back session(s) from <{0}> . count = {1}";
    public static int FailBackReceiveDone_3509;
    
    /**
     * FINEST, one slot for the id.
     */
    public static final Level FailBackSessionReceive_3510_LEVEL = Level.FINEST;
    public static final String FailBackSessionReceive_3510_MSG = "The fail-back session was received. id = {0}.";
    public static int FailBackSessionReceive_3510;
    
    /**
     * Two slots, prefix then primary server.
     */
    public static final Level SkipFailBackByNotAvailable_3511_LEVEL = Level.FINE;
    public static final String SkipFailBackByNotAvailable_3511_MSG = "<{0}> Skip the session fail-back to primary server( {1} ), backup session is not exist. ";
    public static int SkipFailBackByNotAvailable_3511;

    /**
     * FINEST, one slot for the backup server.
     */
    public static final Level FailBackFailedButContinue_3512_LEVEL = Level.FINEST;
    public static final String FailBackFailedButContinue_3512_MSG = "Fail to sending session to backup server<{0}> . but receive fail back continue..";
    public static int FailBackFailedButContinue_3512;

    /**
     * Two slots; as in 3106 the zero is fixed in the text.
     */
    public static final Level FailBackZeroCount_3513_LEVEL = Level.INFO;
    public static final String FailBackZeroCount_3513_MSG
                = "<{0}> Session fail-back to the primary server( {1} ) is done. but count is zero.";
    public static int FailBackZeroCount_3513;

    /**
     * Two slots, prefix then primary server.
     */
    public static final Level FailBackStart_3514_LEVEL = Level.FINE;
    public static final String FailBackStart_3514_MSG
            = "<{0}> Session fail-back to the primary server( {1} ) Start.";
    public static int FailBackStart_3514;


    
    /**
     * 3580 and 3581 take one slot, the message code, printed after a literal "0x", so the argument
     * is hex digits alone.
     */
    public static final Level ScfMessageInvalidCode_3580_LEVEL = Level.WARNING;
    public static final String ScfMessageInvalidCode_3580_MSG = "Gms message has an invalid message code: 0x{0}";
    public static int ScfMessageInvalidCode_3580;
    
    public static final Level ScfMessageHandleFailed_3581_LEVEL = Level.WARNING;
    public static final String ScfMessageHandleFailed_3581_MSG = "exception occurred while processing the message. message code = 0x{0}";
    public static int ScfMessageHandleFailed_3581;
    
    
    /**
     * The cluster event messages take the prefix and the member token. Join and rejoin (38101,
     * 38102) are INFO, left and failed (38103, 38105) are FINE.
     */
    public static final Level _38101_LEVEL = Level.INFO;
    public static final String _38101_MSG 
            = "<{0}> A join event occurred. The member token is {1}.";
    public static int _38101;
    public static final Level _38102_LEVEL = Level.INFO;
    public static final String _38102_MSG 
            = "<{0}> A join event occurred( rejoin ). The member token is {1}.";
    public static int _38102;
    public static final Level _38103_LEVEL = Level.FINE;
    public static final String _38103_MSG 
            = "<{0}> A left event occurred. The member token is {1}.";
    public static int _38103;
    public static final Level _38105_LEVEL = Level.FINE;
    public static final String _38105_MSG 
            = "<{0}> A failed event occurred. The member token is {1}.";
    public static int _38105;


    /**
     * 3981 and 3982 have no slots and log fixed WARNING text about an invalid routing ID.
     */
    public static final Level LocalIdInvalidByNodeName_3981_LEVEL = Level.WARNING;
    public static final String LocalIdInvalidByNodeName_3981_MSG = "The session routing ID is not valid: no primary node name";
    public static int LocalIdInvalidByNodeName_3981;

    public static final Level LocalIdInvalidBySessionManagerName_3982_LEVEL = Level.WARNING;
    public static final String LocalIdInvalidBySessionManagerName_3982_MSG = "The session routing ID is not valid: session manager name is null";
    public static int LocalIdInvalidBySessionManagerName_3982;





    /**
     * No slot.
     */
    public static final Level DoNotSupportLoginManager_4171_LEVEL = Level.WARNING;
    public static final String DoNotSupportLoginManager_4171_MSG = "This session manager doest not support Prevent Duplicate Login Service";
    public static int DoNotSupportLoginManager_4171;
    
    /**
     * No slot; the text points at configuration.
     */
    public static final Level FinSessionManagerFailed_4172_LEVEL = Level.WARNING;
    public static final String FinSessionManagerFailed_4172_MSG = "<LoginManager> unable to find the session manager. check configuration";
    public static int FinSessionManagerFailed_4172;
    
    /**
     * Two slots: the login key, then the server named as down.
     */
    public static final Level RequestLoginTryFailed_4173_LEVEL = Level.WARNING;
    public static final String RequestLoginTryFailed_4173_MSG = "Failed to request login({0}) - server down ({1})";
    public static int RequestLoginTryFailed_4173;
    
    /**
     * One slot; the text has a trailing space after "server".
     */
    public static final Level RequestLoginFailed_4174_LEVEL = Level.WARNING;
    public static final String RequestLoginFailed_4174_MSG = "Failed to request login({0}) from server ";
    public static int RequestLoginFailed_4174;
    
    /**
     * Two slots, like 4173, for get-login-name.
     */
    public static final Level RequestLoginNameTryFailed_4175_LEVEL = Level.WARNING;
    public static final String RequestLoginNameTryFailed_4175_MSG = "Failed to request get-login-name({0}) - server down ({1})";
    public static int RequestLoginNameTryFailed_4175;
    
    /**
     * Two slots, like 4173, for logout.
     */
    public static final Level RequestLogoutTryFailed_4176_LEVEL = Level.WARNING;
    public static final String RequestLogoutTryFailed_4176_MSG = "Failed to request logout({0}) - server down ({1})";
    public static int RequestLogoutTryFailed_4176;
    
    /**
     * One slot, like 4174, for logout.
     */
    public static final Level RequestLogoutFailed_4177_LEVEL = Level.WARNING;
    public static final String RequestLogoutFailed_4177_MSG = "Failed to request logout({0}) from server ";
    public static int RequestLogoutFailed_4177;

    /**
     * INFO, one slot for the server name inside "( )".
     */
    public static final Level UpgradeStarted_4301_LEVEL = Level.INFO;
    public static final String UpgradeStarted_4301_MSG = "Upgrade session for failover started. server name = ( {0} )";
    public static int UpgradeStarted_4301;

    /**
     * FINE, one slot for the upgraded session.
     */
    public static final Level SessionUpgraded_4302_LEVEL = Level.FINE;
    public static final String SessionUpgraded_4302_MSG = "Session upgrade ( {0} )";
    public static int SessionUpgraded_4302;

    /**
     * Two slots: prefix and backup server; the pattern is split over two source lines but is one
     * constant.
     */
    public static final Level UpgradeSessionDumpBackupToServer_4303_LEVEL = Level.FINE;
    public static final String UpgradeSessionDumpBackupToServer_4303_MSG =
            "<{0}> Successfully sending upgraded session to backup server ( {1} ).";
    public static int UpgradeSessionDumpBackupToServer_4303;

    /**
     * INFO, two slots: prefix and backup server.
     */
    public static final Level UpgradeSessionBackupToServerFailed_4371_LEVEL = Level.INFO;
    public static final String UpgradeSessionBackupToServerFailed_4371_MSG = "<{0}> Fail to sending session to backup server( {1} ).";
    public static int UpgradeSessionBackupToServerFailed_4371;
    
    
    static{
        // init gives each bare NAME_NNNN int its id. Keep this block after all static fields, so
        // that every one of them is set when init runs.
        ErrorMsgManager.init(JeusMessage_Session_Distributed.class);
    }
}
