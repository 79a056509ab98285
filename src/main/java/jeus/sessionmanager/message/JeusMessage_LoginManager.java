/*
 * Holds the log levels and message texts for the login manager's events: service start and
 * unexport, login and logout, duplicate-login handling, session updates, backup sends and
 * take-over between servers. Each event number N has a _N_LEVEL and a _N_MSG constant that belong
 * together, plus a public static int _N. When the class is first initialized it passes itself to
 * ErrorMsgManager.init.
 */
package jeus.sessionmanager.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * JeusMessage class for moduleName : LoginManager<br/>
 * JeusMessage_LoginManager Message from numbers 3500<br/>
 * 3500 to 3503, 45001 to 45003, 45101 to 45104, 45204 to 45208, 45211 to 45218<br/>
 */
public class JeusMessage_LoginManager { 
  public static final String moduleName = "LoginManager"; 
  /**
   * The {n} markers in the texts below are positional placeholders counted from zero, so a text
   * with {0} to {3} takes four arguments in that order.
   */
  public static final Level _3500_LEVEL = Level.FINE;public static final String _3500_MSG = "The jeus login manager service starting.";
  public static final Level _3501_LEVEL = Level.INFO;public static final String _3501_MSG = "The jeus login manager service started.";
  public static final Level _3502_LEVEL = Level.INFO;public static final String _3502_MSG = "The jeus login manager service failed to start.";
  /**
   * Of the service events 3500 to 3503, only the unexport failure is SEVERE; the starting notice
   * is FINE and so is hidden at the usual INFO threshold.
   */
  public static final Level _3503_LEVEL = Level.SEVERE;public static final String _3503_MSG = "Unexporting the jeus login manager service failed. {0}";
  /**
   * Routine login and logout events (45001 to 45003) are FINE, while the duplicate-login decisions
   * 45101 to 45104 are INFO and so show at a coarser level.
   */
  public static final Level _45001_LEVEL = Level.FINE;public static final String _45001_MSG = "{0}: Request login success user id = {1} , session id = {2}";
  /**
   * Arguments for 45101 are context, user id, old session id, then new session id.
   */
  public static final Level _45101_LEVEL = Level.INFO;public static final String _45101_MSG = "{0}: Duplicated login detected. user id = {1} , old session id = {2}, new session id = {3}";
  public static final Level _45002_LEVEL = Level.FINE;public static final String _45002_MSG = "{0}: Request logout success user id = {1} , session id = {2}";
  public static final Level _45003_LEVEL = Level.FINE;public static final String _45003_MSG = "{0}: Request logout success login user id = {1} , session id = {2}: It may be occurred by duplicated login";
  public static final Level _45102_LEVEL = Level.INFO;public static final String _45102_MSG = "{0} LoginManager Ignore after login.  new login session id = {1} will removed";
  public static final Level _45103_LEVEL = Level.INFO;public static final String _45103_MSG = "{0}: LoginManager will invalidate the before session. id ={1}";
  public static final Level _45104_LEVEL = Level.INFO;public static final String _45104_MSG = "{0}: LoginManager Allow Duplicated Login.";
  public static final Level _45204_LEVEL = Level.FINE;public static final String _45204_MSG = "{0}: Start to update session information. id={1}";
  /**
   * A skipped backup because the backup server is unavailable is FINEST, the quietest level here;
   * 45206 and 45207 also carry a count in {1}.
   */
  public static final Level _45205_LEVEL = Level.FINEST;public static final String _45205_MSG = "<login-manager>: Did not send the backup. The backup server({0}) is not available.";
  public static final Level _45206_LEVEL = Level.FINE;public static final String _45206_MSG = "<login-manager> Beginning to send backup login information to the backup server({0}). count = {1}";
  public static final Level _45207_LEVEL = Level.FINE;public static final String _45207_MSG = "<login-manager> Successfully sent a backup login information to the backup server({0}). count = {1}";
  public static final Level _45208_LEVEL = Level.FINE;public static final String _45208_MSG = "<login-manager> Successfully sent a backup login information to the backup server({0}).";
  /**
   * Send and serialization failures are WARNING; 45213 gives the number of backup jobs left when
   * the backup thread ends by interrupt.
   */
  public static final Level _45211_LEVEL = Level.WARNING;public static final String _45211_MSG = "<login-manager> Sending the backup login information to {0} failed.";
  public static final Level _45212_LEVEL = Level.WARNING;public static final String _45212_MSG = "Serializing the login information failed.";
  public static final Level _45213_LEVEL = Level.FINE;public static final String _45213_MSG = "<login-manager>: The backup thread was terminate by an interrupt. Remaining backup jobs: {0}.";
  /**
   * Events 45214 to 45218 report the outcome of a take-over, each naming a server in {0}.
   */
  public static final Level _45214_LEVEL = Level.INFO;public static final String _45214_MSG = "<remote-engine>take over by monitor done, primary server({0}) is current login manager. ";
  public static final Level _45215_LEVEL = Level.INFO;public static final String _45215_MSG = "<remote-engine>take over by monitor skipped, primary server({0}) is not available.";
  public static final Level _45216_LEVEL = Level.INFO;public static final String _45216_MSG = "<remote-engine>take over done, server({0}) is current login manager. ";
  public static final Level _45217_LEVEL = Level.INFO;public static final String _45217_MSG = "<remote-engine>take over failed, server({0}) is not available.";
  public static final Level _45218_LEVEL = Level.INFO;public static final String _45218_MSG = "<remote-engine>current login manager is ({0}). ";
/**
 * These ints have no initializer, so under Java rules each is zero until something assigns it.
 */
public static int _3500 ;
public static int _3501 ;
public static int _3502 ;
public static int _3503 ;
public static int _45001 ;
public static int _45101 ;
public static int _45002 ;
public static int _45003 ;
public static int _45102 ;
public static int _45103 ;
public static int _45104 ;
public static int _45204 ;
public static int _45205 ;
public static int _45206 ;
public static int _45207 ;
public static int _45208 ;
public static int _45211 ;
public static int _45212 ;
public static int _45213 ;
public static int _45214 ;
public static int _45215 ;
public static int _45216 ;
public static int _45217 ;
public static int _45218 ;
static {
    // Runs once at class initialization, after every field above has been declared, and passes the
    // class object itself.
    ErrorMsgManager.init(JeusMessage_LoginManager.class);
}}
