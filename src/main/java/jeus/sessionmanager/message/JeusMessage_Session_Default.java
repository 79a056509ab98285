/*
 * Holds the session manager's catalog of log messages. Each message is spelled as three static
 * fields that share a base name: an int, a java.util.logging Level and a text template. Templates
 * carry indexed placeholders such as {0} and {1} that are filled by position, and in many entries
 * the first one names the emitting manager. The int fields are neither final nor initialized here,
 * so they read 0 until something assigns them. The static block at the end passes the class itself
 * to ErrorMsgManager.init once, when the class is initialized.
 */
package jeus.sessionmanager.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * Each message is declared as three fields that share a base name: an int, a _LEVEL and a _MSG
 * text.
 */
public class JeusMessage_Session_Default
{
	/**
	 * This int is not a compile-time constant, so reading it from another class initializes this
	 * class and runs the static block first. The same holds for every int and Level field below.
	 */
	public static int ERRORLicenseDoesNotSupport_9000;
	/**
	 * Has no int or _LEVEL partner, so it is not itself a message, even though it sits among the
	 * message triples.
	 */
	public static final String moduleName = "SESSION";
	/**
	 * SEVERE is the highest standard level, so this entry is printed by any logger whose threshold
	 * is not OFF.
	 */
	public static final Level ERRORLicenseDoesNotSupport_9000_LEVEL = Level.SEVERE;
	/**
	 * A String field with a literal initializer is a compile-time constant. Other classes inline
	 * it, so reading only a _MSG field does not trigger this class's static initializer.
	 */
	public static final String ERRORLicenseDoesNotSupport_9000_MSG = "***** LICENSE NOTICE ***** THIS LICENSE DOES NOT SUPPORT SESSION REPLICATION.";
	
	public static int LoginManagerDoNotSupport_9001;
	public static final Level LoginManagerDoNotSupport_9001_LEVEL = Level.WARNING;
	public static final String LoginManagerDoNotSupport_9001_MSG = "This session manager doest not support Prevent Duplicate Login Service";
	
	public static int SessionManagerCreationFail_9100;
	public static final Level SessionManagerCreationFail_9100_LEVEL = Level.SEVERE;
	public static final String SessionManagerCreationFail_9100_MSG = "Invalid session manager type.";
	
	public static int ERRORSessionWasInvalidated_9201;
	/**
	 * The level, not the ERROR prefix in the name, decides output. A logger at the default INFO
	 * threshold drops this FINE entry, and the same applies to the next one.
	 */
	public static final Level ERRORSessionWasInvalidated_9201_LEVEL = Level.FINE;
	public static final String ERRORSessionWasInvalidated_9201_MSG = "The session was invalidated.";
	
	public static int ERRORSessionAlreadyInvalidated_9203;
	public static final Level ERRORSessionAlreadyInvalidated_9203_LEVEL = Level.FINE;
	public static final String ERRORSessionAlreadyInvalidated_9203_MSG = "The session has already been invalidated.";
	
	public static int SessionFindStart_0110;
	public static final Level SessionFindStart_0110_LEVEL = Level.FINEST;
	/**
	 * FINEST is the lowest standard level, so this prints only under the most verbose setting. The
	 * arguments ("app", "abc") render as "< app > : Finding the session(abc)...".
	 */
	public static final String SessionFindStart_0110_MSG = "< {0} > : Finding the session({1})...";
	
	public static int SessionFindNotValid_0111;
	public static final Level SessionFindNotValid_0111_LEVEL = Level.FINE;
	/**
	 * Takes the same two arguments as the find-start message and is logged one level higher, at
	 * FINE.
	 */
	public static final String SessionFindNotValid_0111_MSG = "< {0} >: Finding the session({1})... it was found, but it is not valid.";
	
	public static int ERRORSessionAttributeNameNull_8001;
	public static final Level ERRORSessionAttributeNameNull_8001_LEVEL = Level.WARNING;
	public static final String ERRORSessionAttributeNameNull_8001_MSG = "The session attribute name is null.";
	
	public static int SessionSerializeFailed_8000;
	public static final Level SessionSerializeFailed_8000_LEVEL = Level.WARNING;
	public static final String SessionSerializeFailed_8000_MSG = "Serialize Session failed.";
	
	public static int SessionAttributeNotSerializable_8001;
	public static final Level SessionAttributeNotSerializable_8001_LEVEL = Level.WARNING;
	/**
	 * Takes two arguments by position: the attribute name at {0} and its value at {1}.
	 */
	public static final String SessionAttributeNotSerializable_8001_MSG = "The attribute is not serializable : name({0}) value({1}).";
	
	public static int SessionAttributeSerializeException_8002;
	public static final Level SessionAttributeSerializeException_8002_LEVEL = Level.WARNING;
	public static final String SessionAttributeSerializeException_8002_MSG = "Serializing the attribute failed: name = {0} object = {1}.";
	
	public static int AttributeNotImplementSerializableInterface_8003;
	public static final Level AttributeNotImplementSerializableInterface_8003_LEVEL = Level.WARNING;
	public static final String AttributeNotImplementSerializableInterface_8003_MSG = "The object({0}) does not implement the serializable interface.";
	
	public static int SessionAttributeWritingFailed_8004;
	public static final Level SessionAttributeWritingFailed_8004_LEVEL = Level.WARNING;
	/**
	 * {0} is the object being written and {1} the path to the bad object, so callers must pass
	 * them in that order.
	 */
	public static final String SessionAttributeWritingFailed_8004_MSG = "Writing the object({0}) failed. The path to bad object: {1}.";
	
	public static int SessionDeserializeFailed_8010;
	public static final Level SessionDeserializeFailed_8010_LEVEL = Level.WARNING;
	public static final String SessionDeserializeFailed_8010_MSG = "DeSerializing the session failed.";
	
	public static int DeserializeSessionAttributeException_8011;
	public static final Level DeserializeSessionAttributeException_8011_LEVEL = Level.WARNING;
	public static final String DeserializeSessionAttributeException_8011_MSG = "Deserialize session attribute failed: name = {0}.";
	
	public static int DeserializeSessionObjectException_8012;
	public static final Level DeserializeSessionObjectException_8012_LEVEL = Level.WARNING;
	public static final String DeserializeSessionObjectException_8012_MSG = "Deserialize session attribute failed: name = {0}, object = {1}.";
	
	public static int DeserializeSessionAttributeFailed_8013;
	public static final Level DeserializeSessionAttributeFailed_8013_LEVEL = Level.WARNING;
	public static final String DeserializeSessionAttributeFailed_8013_MSG = "Deserialize the attribute object failed.";
	
	public static int SessionActivationFailedByException_8014;
	public static final Level SessionActivationFailedByException_8014_LEVEL = Level.WARNING;
	public static final String SessionActivationFailedByException_8014_MSG = "Activating the session failed because of a deSerializeSession error.";
	
	public static int ExceptionDuringSessionDestroying_8100;
	public static final Level ExceptionDuringSessionDestroying_8100_LEVEL = Level.WARNING;
	/**
	 * {0} is placed at the very start, followed only by a space, so whatever the caller passes
	 * reads as a prefix to the sentence.
	 */
	public static final String ExceptionDuringSessionDestroying_8100_MSG = "{0} An unexpected problem occurred while destroying the session.";
	
	public static int SessionInvalidateMethodCall_7000;
	public static final Level SessionInvalidateMethodCall_7000_LEVEL = Level.FINEST;
	public static final String SessionInvalidateMethodCall_7000_MSG = "The HTTP session was invalidated because invalidate() was called. ID: {0} ";
	
	public static int SessionReroutingCookie_7100;
	public static final Level SessionReroutingCookie_7100_LEVEL = Level.FINE;
	/**
	 * Takes four arguments, rendered as two before/after pairs. ("a", "b", "x", "y") gives
	 * "Rerouting the cookie: a -> b ( x -> y )".
	 */
	public static final String SessionReroutingCookie_7100_MSG = "Rerouting the cookie: {0} -> {1} ( {2} -> {3} )";
	
	public static int SessionInvalidateCaller_7101;
	public static final Level SessionInvalidateCaller_7101_LEVEL = Level.FINE;
	public static final String SessionInvalidateCaller_7101_MSG = "Finding the caller of";
	
	public static int SessionManagerStarted_7200;
	public static final Level SessionManagerStarted_7200_LEVEL = Level.FINE;
	/**
	 * The start, stop and their failure entries all take the manager text at {0}. Success is
	 * logged at FINE and failure at WARNING, so at the default INFO threshold only the failures
	 * appear.
	 */
	public static final String SessionManagerStarted_7200_MSG = "{0}: Started.";
	
	public static int SessionManagerStopped_7201;
	public static final Level SessionManagerStopped_7201_LEVEL = Level.FINE;
	public static final String SessionManagerStopped_7201_MSG = "{0}: Stopped.";
	
	public static int SessionManagerStartFailed_7210;
	public static final Level SessionManagerStartFailed_7210_LEVEL = Level.WARNING;
	public static final String SessionManagerStartFailed_7210_MSG = "{0}: Starting failed.";
	
	public static int SessionManagerStopFailed_7211;
	public static final Level SessionManagerStopFailed_7211_LEVEL = Level.WARNING;
	public static final String SessionManagerStopFailed_7211_MSG = "{0}: Stopping failed.";
	
	public static int StartSessionScavenge_2000;
	public static final Level StartSessionScavenge_2000_LEVEL = Level.FINE;
	public static final String StartSessionScavenge_2000_MSG = "{0}: Starting session checking...";
	
	public static int SessionScavengeResult_2001;
	public static final Level SessionScavengeResult_2001_LEVEL = Level.INFO;
	/**
	 * INFO passes the default threshold, so each scavenge result is visible without extra
	 * configuration. ("m", 10, 7, 3) renders "m: Local sessions were scavenged. total=10, valid=7,
	 * invalid=3".
	 */
	public static final String SessionScavengeResult_2001_MSG = "{0}: Local sessions were scavenged. total={1}, valid={2}, invalid={3}";
	
	public static int LocalSessionIsEmpty_2002;
	public static final Level LocalSessionIsEmpty_2002_LEVEL = Level.FINE;
	public static final String LocalSessionIsEmpty_2002_MSG = "{0}: Local session is Empty...";
	
	public static int SessionCreationListenerCall_2500;
	public static final Level SessionCreationListenerCall_2500_LEVEL = Level.FINE;
	/**
	 * The listener-call entries from here through the deserialization one share one shape: manager
	 * at {0}, session id at {1}. The id-change entry is the exception and adds a third argument.
	 */
	public static final String SessionCreationListenerCall_2500_MSG = "{0}: Notifying about a session creation(id={1}).";
	
	public static int SessionDestructionListenerCall_2501;
	public static final Level SessionDestructionListenerCall_2501_LEVEL = Level.FINE;
	public static final String SessionDestructionListenerCall_2501_MSG = "{0}: Notifying about a session destruction(id={1}).";
	
	public static int SessionPassivationListenerCall_2502;
	public static final Level SessionPassivationListenerCall_2502_LEVEL = Level.FINE;
	public static final String SessionPassivationListenerCall_2502_MSG = "{0}: Notifying about a session passivation(id={1}).";
	
	public static int SessionActivationListenerCall_2503;
	public static final Level SessionActivationListenerCall_2503_LEVEL = Level.FINE;
	public static final String SessionActivationListenerCall_2503_MSG = "{0}: Notifying about a session activation(id={1}).";
	
	public static int SessionIdChangeListenerCall_2504;
	public static final Level SessionIdChangeListenerCall_2504_LEVEL = Level.FINE;
	/**
	 * Takes three arguments: manager, the id before the change, and the id after it.
	 */
	public static final String SessionIdChangeListenerCall_2504_MSG = "{0}: Notifying about session id change ( before = {1}, after = {2} ).";
	
	public static int SessionSerializeListenerCall_2505;
	public static final Level SessionSerializeListenerCall_2505_LEVEL = Level.FINE;
	public static final String SessionSerializeListenerCall_2505_MSG = "{0}: Notifying about a session Serialization(id={1}).";
	
	public static int SessionDeSerializeListenerCall_2506;
	public static final Level SessionDeSerializeListenerCall_2506_LEVEL = Level.FINE;
	public static final String SessionDeSerializeListenerCall_2506_MSG = "{0}: Notifying about a session DeSerialization(id={1}).";
	
	public static int ExceptionDuringSessionListener_2510;
	public static final Level ExceptionDuringSessionListener_2510_LEVEL = Level.WARNING;
	/**
	 * Logged at WARNING, so a failing listener is reported at the default threshold even though
	 * the notification itself was logged at FINE.
	 */
	public static final String ExceptionDuringSessionListener_2510_MSG = "{0}: Exception occur during notify HttpSessionListener( id ={1} ).";
	
	public static int ExceptionDuringSessionActivationListener_2511;
	public static final Level ExceptionDuringSessionActivationListener_2511_LEVEL = Level.WARNING;
	public static final String ExceptionDuringSessionActivationListener_2511_MSG = "{0}: Exception occur during notify HttpSessionActivationListener( id ={1} ).";
	
	public static int ExceptionDuringSessionAttributeListener_2512;
	public static final Level ExceptionDuringSessionAttributeListener_2512_LEVEL = Level.WARNING;
	/**
	 * Unlike the HttpSessionListener and activation-listener entries, this one and the
	 * binding-listener entry start with the session id at {0} and have no manager prefix. Every
	 * argument therefore sits one position earlier.
	 */
	public static final String ExceptionDuringSessionAttributeListener_2512_MSG = "Exception occur during notify HttpSessionAttributeListener( id ={0} , Attribute Name = {1} ).";
	
	public static int ExceptionDuringSessionBindingListener_2513;
	public static final Level ExceptionDuringSessionBindingListener_2513_LEVEL = Level.WARNING;
	public static final String ExceptionDuringSessionBindingListener_2513_MSG = "Exception occur during notify HttpSessionBindingListener( id ={0} , Attribute Name = {1} ).";
	
	public static int ExceptionDuringSessionIdListener_2514;
	public static final Level ExceptionDuringSessionIdListener_2514_LEVEL = Level.WARNING;
	/**
	 * Takes only the session id at {0}.
	 */
	public static final String ExceptionDuringSessionIdListener_2514_MSG = "Exception occur during notify HttpSessionIdListener( id ={0} ).";
	
	public static int ExceptionDuringSessionSerializeListener_2515;
	public static final Level ExceptionDuringSessionSerializeListener_2515_LEVEL = Level.WARNING;
	public static final String ExceptionDuringSessionSerializeListener_2515_MSG = "{0}: Exception occur during notify SessionSerializeListener( id ={1} ).";
	
	public static int SessionRemovalBySessionServer_2520;
	public static final Level SessionRemovalBySessionServer_2520_LEVEL = Level.INFO;
	/**
	 * Logged at INFO, so removals pushed by the session server show at the default threshold.
	 */
	public static final String SessionRemovalBySessionServer_2520_MSG = "{0}: notify a session removal by session server (id={1})";
	
	public static int SessionRemovalByCommand_2521;
	public static final Level SessionRemovalByCommand_2521_LEVEL = Level.INFO;
	/**
	 * Takes five arguments, with the timeout in minutes. ("m", 30, 12, 9, 3) renders "m: Local
	 * sessions were removed by command( timeout = 30 min ). total=12, passed=9, removed=3".
	 */
	public static final String SessionRemovalByCommand_2521_MSG = "{0}: Local sessions were removed by command( timeout = {1} min ). total={2}, passed={3}, removed={4}";

	static
	{
		// Static initializers run in textual order, so every _LEVEL field is already assigned when
		// the class is handed to ErrorMsgManager.init. This call runs once per loading of the
		// class.
		ErrorMsgManager.init(JeusMessage_Session_Default.class);
	}
}
