/*
 * An abstract HTTP session that keeps user attributes in a lazily allocated hashtable, tracks
 * creation and access times, and fires the servlet listener callbacks around every attribute
 * change, id change and persistence step. Request handling brackets each use with access() and
 * endAccess(). validate() reads the resulting access count and last accessed time to decide
 * whether the session may expire. invalidate() hands the session to the WebSessionManager from its
 * config. For reloads, prepareReloadPersist() stores serialized copies of the attributes and
 * performReloadPersist() later restores them. Subclasses supply the full and per-attribute
 * serialization, and can use the shared helpers that write and read the id-and-times header.
 */
package jeus.sessionmanager.servlet.session;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionIdListener;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.session.config.ServletContextConfigImpl;
import jeus.sessionmanager.servlet.spi.WebSessionManager;
import jeus.sessionmanager.servlet.spi.session.JeusSessionManagerListener;
import jeus.sessionmanager.servlet.spi.session.SessionSerializationListener;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.util.ByteArray;
import jeus.util.SafeCastingUtil;
import jeus.util.collections.LazyAllocHashtable;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusProperties;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * Implements HttpSession through WebSession, so the object itself is what servlet code receives.
 * Subclasses decide how the whole session and its attributes become ByteArray chunks, and they can
 * replace attribute storage through the protected do* hooks.
 */
public abstract class JeusWebSession implements WebSession {

  protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

  /**
   * Shared by every session: getSession always returns null and getIds always yields an empty
   * enumeration.
   */
  private static final HttpSessionContext HTTP_SESSION_CONTEXT = new HttpSessionContext() {

    // Both the list and its enumeration hold no elements and are built once for the shared
    // context, so every caller of getIds gets an enumeration whose hasMoreElements is false.
    final List<String> emptyList = Collections.emptyList();
    final Enumeration<String> emptyEnumeration = Collections.enumeration(emptyList);

    @Override
    public HttpSession getSession(String s) {
      return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Enumeration<String> getIds() {
      return emptyEnumeration;
    }
  };

  /**
   * Holds serialized attribute data only between prepareReloadPersist and performReloadPersist.
   * It is never written with the session.
   */
  protected final transient SerializedAttributes serAttributes;

  // regular user attributes
  protected final Map<String, Object> attributes;
  // guards accessCount and dataVersion
  protected final Object accessLock;
  /**
   * May be null. getExternalId, getServletContext and invalidateInternal check for null and treat
   * it as "no config". The listener and logging paths read it directly.
   */
  protected ServletContextConfig servletContextConfig;
  /**
   * Raw id as stored and serialized. getId exposes it only after the sticky router in the config
   * has augmented it.
   */
  protected String internalId;

  /**
   * All three timestamps are epoch milliseconds from System.currentTimeMillis. maxInactiveInterval
   * is in seconds.
   */
  private long creationTime;
  private long lastAccessedTime;
  /**
   * Set when an access starts and copied into lastAccessedTime by endAccess. As a result,
   * lastAccessedTime holds the start time of the last finished access, not the time it ended.
   */
  private long thisAccessedTime;
  private int maxInactiveInterval;
  private volatile boolean isNew;
  private volatile boolean needUpdate;
  /**
   * Set to true only by destroy. Once true, most public accessors throw IllegalStateException.
   */
  private volatile boolean expired;
  private volatile boolean expiring;  // true while the manager destroys this session
  /**
   * Number of accesses that have begun with access() but not yet ended with endAccess(). validate
   * keeps the session alive while it is above zero.
   */
  private int accessCount;
  /**
   * Bumped on every access and wrapped back to 0 on reaching Integer.MAX_VALUE. Both fields are
   * read and written only under accessLock.
   */
  private int dataVersion;
  private MonitorableSession monitorableSession;

  /**
   * Set by changeSessionId to the internal id in use before the change. A non-null value is what
   * hasSessionIdChanged reports.
   */
  private String oldInternalId;

  /**
   * Creates the lock, the attribute table and the reload buffer. Only the config comes from the
   * caller.
   */
  protected JeusWebSession(ServletContextConfig servletContextConfig) {
    this.servletContextConfig = servletContextConfig;
    accessLock = new Object();
    serAttributes = new SerializedAttributes();
    attributes = new LazyAllocHashtable<>();
  }

  @Override
  public HttpSession getHttpWrapper() {
    // The session is its own HttpSession view, so no wrapper object is created.
    return this;
  }

  public void setSessionId(String sessionId) {
    this.internalId = sessionId;
  }

  @Override
  public HttpSession getMonitorableSession() {
    // Created on the first call and refreshed through update on later calls, so callers keep
    // getting the same object.
    if (monitorableSession == null) {
      monitorableSession = new MonitorableSession(this);
    } else {
      monitorableSession.update(this);
    }
    return monitorableSession;
  }

  /**
   * Sets all four values without validation or expiry checks. Callers pass times in epoch
   * milliseconds and the interval in seconds.
   */
  public void initializeTimes(long creationTime, long lastAccessedTime, long thisAccessedTime, int secondsInterval) {
    this.creationTime = creationTime;
    this.lastAccessedTime = lastAccessedTime;
    this.thisAccessedTime = thisAccessedTime;
    this.maxInactiveInterval = secondsInterval;
  }

  public void setNewStatus(boolean isNew) {
    // Writes the volatile field only when the value actually changes.
    if (this.isNew != isNew) {
      this.isNew = isNew;
    }
  }

  public ServletContextConfig getServletContextConfig() {
    return servletContextConfig;
  }

  public void setServletContextConfig(ServletContextConfig contextSessionConfig) {
    this.servletContextConfig = contextSessionConfig;
  }

  /**
   * Storage hooks. setAttribute uses the value returned by doSetAttribute as the previous value,
   * and that choice decides between the replaced and added callbacks and between the unbound and
   * bound callbacks.
   */
  protected Object doGetAttribute(String name) {
    return attributes.get(name);
  }

  protected Object doSetAttribute(String name, Object value) {
    return attributes.put(name, value);
  }

  protected Object doRemoveAttribute(String name) {
    return attributes.remove(name);
  }

  /**
   * Stores the serialized attributes and removes the attributes that could not be serialized.
   */
  @Override
  public void prepareReloadPersist() {
    // Holds the attribute map's monitor across both serializing and removing, so any other code
    // that locks the map cannot change it in between.
    synchronized (attributes) {

      // Attributes that failed to serialize are dropped through removeAttribute. That fires their
      // unbound and attributeRemoved callbacks, and it throws IllegalStateException if the session
      // is already expired.
      List<String> notSerializedNames = serAttributes.serializeNStoreAttributes(attributes);
      for (String attributeName : notSerializedNames) {
        removeAttribute(attributeName);
      }
    }
  }

  /**
   * Restores the attributes from the stored serialized attributes, if there are any.
   */
  @Override
  public void performReloadPersist() {
    synchronized (attributes) {
      // Nothing is restored when prepareReloadPersist stored nothing.
      if (!serAttributes.isEmpty()) {
        serAttributes.deSerialize2Attributes(attributes);
      }
    }
  }


  @Override
  public final String getId() {
    // Final, so subclasses cannot bypass the sticky-router form of the id.
    return getExternalId();
  }

  @Override
  public int getMaxInactiveInterval() {
    return maxInactiveInterval;
  }

  public void setMaxInactiveInterval(int secondsInterval) {
    // Rejected once expired. A value of 0 is also reported to the manager listener. validate skips
    // its time check for any interval of 0 or below.
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    this.maxInactiveInterval = secondsInterval;

    if (secondsInterval == 0) {
      notifySetMaxInactiveIntervalZero();
    }
  }

  /**
   * Null value is treated as removal. Otherwise the value is stored first, then the binding
   * callbacks run (old value unbound, new value bound), and then the attribute listeners run
   * (replaced or added).
   */
  public final void setAttribute(String name, Object value) {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    if (name == null) {
      throw new IllegalArgumentException("The session attribute name is null.");
    }

    if (value == null) {
      removeAttribute(name);
      return;
    }

    // Setting the same instance again, for example x and then x under the name "a", returns x
    // here. That skips both binding callbacks, but attributeReplaced still fires because the
    // previous value is non-null.
    Object previousValue = doSetAttribute(name, value);

    notifyBindingListeners(name, previousValue, value);
    notifyAttributeListeners(name, previousValue, value);
  }

  public final Object getAttribute(String name) {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    // A null name throws here and in setAttribute, while removeAttribute quietly ignores it.
    if (name == null) {
      throw new IllegalArgumentException("The session attribute name is null.");
    }
    return doGetAttribute(name);
  }

  public final void removeAttribute(String name) {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    if (name == null) {
      return;
    }
    // Removing an absent name returns null, so neither the binding nor the attribute listeners
    // fire.
    Object value = doRemoveAttribute(name);

    notifyBindingListeners(name, value);
    notifyAttributeListeners(name, value);
  }


  /**
   * No-op for a null id.
   */
  public void changeSessionId(String newSessionId) {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    if (newSessionId == null) {
      return;
    }

    // The old external id must be captured before setSessionId, because getId is derived from
    // internalId.
    final String oldId = getId();

    // The raw internal id is what is kept here, while the id listeners receive the old external
    // form.
    setOldInternalId(getInternalId());
    setSessionId(newSessionId);

    // Marks the session so that it is written again under its new id.
    setNeedUpdate(true);

    notifySessionIdListeners(oldId);
  }

  public String getOldInternalId() {
    return this.oldInternalId;
  }

  public void setOldInternalId(String oldInternalId) {
    this.oldInternalId = oldInternalId;
  }

  /**
   * True once changeSessionId or setOldInternalId has stored a non-null id.
   */
  public boolean hasSessionIdChanged() {
    return oldInternalId != null;
  }

  @Override
  public final void invalidate() {
    // A second invalidate after destruction throws, as HttpSession requires.
    if (isExpired()) {
      throw new IllegalStateException("The session has already been invalidated.");
    }

    // ignore calls made while the session is being destroyed
    if (expiring) {
      return;
    }

    findInvalidationCallerApp();

    invalidateInternal();
  }

  /**
   * With no config or no manager, the call does nothing and the session stays unexpired. The
   * expiring flag is raised only for the duration of manager.destroy.
   */
  public void invalidateInternal() {
    ServletContextConfig config = getServletContextConfig();
    if (config == null) {
      return;
    }
    WebSessionManager manager = config.getWebSessionManager();
    if (manager == null) {
      return;
    }

    expiring = true;
    manager.destroy(this);
    expiring = false;
  }

  /**
   * Returns the ServletContext for this session.
   *
   * @return servletContext
   */
  public ServletContext getServletContext() {
    // Returns null rather than failing when no config is attached.
    if (servletContextConfig == null) {
      return null;
    }

    return servletContextConfig.getServletContext();
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    // Relies on the map being the LazyAllocHashtable made in the constructor; another Map type
    // would fail this cast.
    return ((LazyAllocHashtable<String, Object>) attributes).keys();
  }

  @Override
  public boolean isNew() {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    return isNew;
  }

  /**
   * Builds an Exception only to log its stack trace, which shows who called invalidate. Nothing is
   * built unless that log level is enabled.
   */
  private void findInvalidationCallerApp() {
    if (logger.isLoggable(JeusMessage_Session_Default.SessionInvalidateMethodCall_7000_LEVEL)) {
      logger.log(
          JeusMessage_Session_Default.SessionInvalidateMethodCall_7000_LEVEL,
          JeusMessage_Session_Default.SessionInvalidateMethodCall_7000,
          new String[]{getId()},
          new Exception("Finding the caller ofinvalidate()"));
    }
  }

  @Override
  public boolean validate() {
    // Uses the session's own interval. validate(int) lets a caller pass a different one.
    return validate(maxInactiveInterval);
  }

  @Override
  public boolean validate(int intervalSec) {
    // The expired check comes first, because getLastAccessedTime below would throw on an expired
    // session.
    if (isExpired()) {
      return false;
    }

    /* Session is being accessed currently. Do not expire it.. */
    if (getConcurrentAccessCount() > 0) {
      return true;
    }

    // An interval of 0 or below disables the time check, so such a session stays valid until it is
    // destroyed.
    if (intervalSec > 0) {
      // Whole seconds, truncated.
      long intervalInSec = (System.currentTimeMillis() - getLastAccessedTime()) / 1000L;
      int thisInterval = SafeCastingUtil.casting2Int(intervalInSec);
      if (thisInterval >= intervalSec) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the concurrent access count of this session.
   */
  public int getConcurrentAccessCount() {
    // Read under accessLock to get a value consistent with access and endAccess on other threads.
    synchronized (accessLock) {
      return accessCount;
    }
  }

  /**
   * Returns the concurrent dataVersion of the session.
   */
  public int getConcurrentDataVersion() {
    synchronized (accessLock) {
      return dataVersion;
    }
  }

  /**
   * Starts an access: records the access time and increases accessCount and dataVersion.
   */
  public void access() {
    /*
     *	BEGIN ACCESSING SESSION
     */

    thisAccessedTime = System.currentTimeMillis();

    // Both counters change under one lock, so readers never see one updated without the other.
    synchronized (accessLock) {
      accessCount++;
      dataVersion++;
      // Example: MAX_VALUE - 1 becomes MAX_VALUE and is reset to 0 at once, so observed values
      // stay in 0..MAX_VALUE-1.
      if (dataVersion == Integer.MAX_VALUE) {
        dataVersion = 0;
      }
    }
  }

  /**
   * Ends an access: updates the last accessed time and decreases accessCount.
   */
  public void endAccess() {
    /*
     *	END ACCESSING SESSION
     */

    setNewStatus(false);
    // Must pair with an earlier access(). An extra endAccess leaves accessCount below its real
    // value, and a missing one keeps validate reporting the session as alive.
    lastAccessedTime = thisAccessedTime;
    synchronized (accessLock) {
      accessCount--;
    }
  }

  public boolean isExpired() {
    return expired;
  }

  /**
   * Set to true by changeSessionId. Otherwise it changes only through setNeedUpdate.
   */
  public boolean isNeedUpdate() {
    return needUpdate;
  }

  public void setNeedUpdate(boolean bool) {
    // Writes the volatile field only on an actual change.
    if (needUpdate != bool) {
      needUpdate = bool;
    }
  }

  /**
   * Both getters throw once destroy has marked the session expired.
   */
  public final long getCreationTime() {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    return creationTime;
  }

  public final long getLastAccessedTime() {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    return lastAccessedTime;
  }

  /**
   * Unlike the getter, this setter does not check expiry.
   */
  public void setLastAccessedTime(long lastAccessedTime) {
    this.lastAccessedTime = lastAccessedTime;
  }

  @Override
  public void destroy() {

    // A repeated destroy is silent unless JeusProperties.CTS_ENABLED is set, in which case it
    // throws.
    if (isExpired()) {
      if (JeusProperties.CTS_ENABLED) {
        throw new IllegalStateException("The session was invalidated.");
      }
      return;
    }

    /* Unbind values */
    Enumeration<String> attributeNames = getAttributeNames();
    String name;
    while (attributeNames.hasMoreElements()) {
      name = attributeNames.nextElement();
      removeAttribute(name);
    }

    /* Clear attributes */
    synchronized (attributes) {
      attributes.clear();
    }

    if (expired) {
      return;
    }

    expired = true;
  }

  /**
   * When passivating, activation listeners are tried first, and serialization listeners run only
   * if no activation listener returned normally. For other writes, activation listeners are tried
   * first only if the manager listener asks for it; otherwise only serialization listeners run.
   */
  protected void notifySessionWillPassivatedEvent(boolean passivate) {
    if (passivate) {
      if (!notifySessionWillPassivatedEvent()) {
        notifySessionWillSerializeEvent();
      }
    } else {
      if (useActivationListenerIfSerialize()) {
        if (!notifySessionWillPassivatedEvent()) {
          notifySessionWillSerializeEvent();
        }
      } else {
        notifySessionWillSerializeEvent();
      }
    }
  }

  /**
   * Mirror of the write side: didActivate with a fallback to didDeserialize, chosen by the same
   * flag and the same manager-listener setting.
   */
  protected void notifySessionDidActivateEvent(boolean activate) {
    if (activate) {
      if (!notifySessionDidActivateEvent()) {
        notifySessionDidDeSerializedEvent();
      }
    } else {
      if (useActivationListenerIfSerialize()) {
        if (!notifySessionDidActivateEvent()) {
          notifySessionDidDeSerializedEvent();
        }
      } else {
        notifySessionDidDeSerializedEvent();
      }
    }
  }

  /**
   * Calls sessionWillPassivate() on the activation listener attributes.
   * Returns true if any listener was called successfully.
   */
  protected boolean notifySessionWillPassivatedEvent() {
    // The log arguments read the manager name from the config, which happens only when this level
    // is enabled.
    if (logger.isLoggable(JeusMessage_Session_Default.SessionPassivationListenerCall_2502_LEVEL)) {
      logger.log(
          JeusMessage_Session_Default.SessionPassivationListenerCall_2502_LEVEL,
          JeusMessage_Session_Default.SessionPassivationListenerCall_2502,
          new String[]{servletContextConfig.getWebSessionManager().getName(), getId()});
    }
    HttpSessionEvent event = null;
    boolean called = false;

    // Values are fetched through getAttributeInternal, so a subclass's doGetAttribute decides what
    // is inspected. One event object is created lazily and shared by every listener.
    for (String attributeKey : attributes.keySet()) {
      Object attribute = getAttributeInternal(attributeKey);
      if (attribute instanceof HttpSessionActivationListener) {
        if (event == null) {
          event = new HttpSessionEvent(this);
        }

        try {
          ((HttpSessionActivationListener) attribute).sessionWillPassivate(event);
          // Set only after a normal return. A listener that throws is logged and skipped, and if
          // every listener throws the caller falls back to the serialization listeners.
          called = true;
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionActivationListener_2511_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionActivationListener_2511_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionActivationListener_2511,
                new String[]{servletContextConfig.getWebSessionManager().getName(), getId()},
                t);
          }
        }
      }
    }
    return called;
  }

  /**
   * Calls sessionDidActivate() on the activation listener attributes.
   * Returns true if any listener was called successfully.
   */
  private boolean notifySessionDidActivateEvent() {
    if (logger.isLoggable(JeusMessage_Session_Default.SessionActivationListenerCall_2503_LEVEL)) {
      logger.log(
          JeusMessage_Session_Default.SessionActivationListenerCall_2503_LEVEL,
          JeusMessage_Session_Default.SessionActivationListenerCall_2503,
          new String[]{servletContextConfig.getWebSessionManager().getName(), getId()});
    }
    HttpSessionEvent event = null;
    boolean called = false;

    for (String attributeKey : attributes.keySet()) {
      Object attribute = getAttributeInternal(attributeKey);
      if (attribute instanceof HttpSessionActivationListener) {
        if (event == null) {
          event = new HttpSessionEvent(this);
        }

        try {
          ((HttpSessionActivationListener) attribute).sessionDidActivate(event);
          called = true;
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionActivationListener_2511_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionActivationListener_2511_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionActivationListener_2511,
                new String[]{servletContextConfig.getWebSessionManager().getName(), getId()},
                t);
          }
        }
      }
    }
    return called;
  }

  /**
   * Calls sessionWillSerialize() on the serialization listener attributes.
   */
  private void notifySessionWillSerializeEvent() {
    if (logger.isLoggable(JeusMessage_Session_Default.SessionSerializeListenerCall_2505_LEVEL)) {
      logger.log(
          JeusMessage_Session_Default.SessionSerializeListenerCall_2505_LEVEL,
          JeusMessage_Session_Default.SessionSerializeListenerCall_2505,
          new String[]{servletContextConfig.getWebSessionManager().getName(), getId()});
    }
    HttpSessionEvent event = null;
    // Same walk as the activation case, but with no result: failures are logged and the loop
    // continues.
    for (String attributeKey : attributes.keySet()) {
      Object attribute = getAttributeInternal(attributeKey);
      if (attribute instanceof SessionSerializationListener) {
        if (event == null) {
          event = new HttpSessionEvent(this);
        }
        try {
          ((SessionSerializationListener) attribute).sessionWillSerialize(event);
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionSerializeListener_2515_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionSerializeListener_2515_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionSerializeListener_2515,
                new String[]{servletContextConfig.getWebSessionManager().getName(), getId()},
                t);
          }
        }
      }
    }
  }

  /**
   * Calls sessionDidDeserialize() on the serialization listener attributes.
   */
  private void notifySessionDidDeSerializedEvent() {
    if (logger.isLoggable(JeusMessage_Session_Default.SessionDeSerializeListenerCall_2506_LEVEL)) {
      logger.log(
          JeusMessage_Session_Default.SessionDeSerializeListenerCall_2506_LEVEL,
          JeusMessage_Session_Default.SessionDeSerializeListenerCall_2506,
          new String[]{servletContextConfig.getWebSessionManager().getName(), getId()});
    }
    HttpSessionEvent event = null;
    for (String attributeKey : attributes.keySet()) {
      Object attribute = getAttributeInternal(attributeKey);
      if (attribute instanceof SessionSerializationListener) {
        if (event == null) {
          event = new HttpSessionEvent(this);
        }
        try {
          ((SessionSerializationListener) attribute).sessionDidDeserialize(event);
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionSerializeListener_2515_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionSerializeListener_2515_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionSerializeListener_2515,
                new String[]{servletContextConfig.getWebSessionManager().getName(), getId()},
                t);
          }
        }
      }
    }
  }

  /**
   * Only values implementing HttpSessionBindingListener are told. Their exceptions are logged,
   * never thrown to the remover.
   */
  private void notifyBindingListeners(String name, Object removedValue) {
    if (removedValue instanceof HttpSessionBindingListener) {
      try {
        ((HttpSessionBindingListener) removedValue).valueUnbound(new HttpSessionBindingEvent(this, name, removedValue));
      } catch (Throwable t) {
        if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513_LEVEL)) {
          logger.log(
              JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513_LEVEL,
              JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513,
              new String[]{getId(), name},
              t);
        }
      }
    }
  }

  private void notifyBindingListeners(String name, Object previousValue, Object newValue) {
    // Neither callback runs when the same instance is stored again. Otherwise the old value is
    // unbound before the new one is bound, and each failure is logged on its own.
    if (previousValue instanceof HttpSessionBindingListener && previousValue != newValue) {
      try {
        ((HttpSessionBindingListener) previousValue)
            .valueUnbound(new HttpSessionBindingEvent(this, name, previousValue));
      } catch (Throwable t) {
        if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513_LEVEL)) {
          logger.log(
              JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513_LEVEL,
              JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513,
              new String[]{getId(), name},
              t);
        }
      }
    }
    if (newValue instanceof HttpSessionBindingListener && previousValue != newValue) {
      try {
        ((HttpSessionBindingListener) newValue)
            .valueBound(new HttpSessionBindingEvent(this, name, newValue));
      } catch (Throwable t) {
        if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513_LEVEL)) {
          logger.log(
              JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513_LEVEL,
              JeusMessage_Session_Default.ExceptionDuringSessionBindingListener_2513,
              new String[]{getId(), name},
              t);
        }
      }
    }
  }

  private void notifyAttributeListeners(String name, Object previousValue, Object newValue) {
    // A replaced event carries the previous value and an added event carries the new value,
    // following HttpSessionBindingEvent conventions.
    boolean replaced = previousValue != null;
    if (replaced) {
      HttpSessionBindingEvent httpSessionbindingEvent = new HttpSessionBindingEvent(this, name, previousValue);

      for (HttpSessionAttributeListener listener : servletContextConfig.getHttpSessionAttributeListeners()) {
        try {
          listener.attributeReplaced(httpSessionbindingEvent);
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512,
                new String[]{getId(), name},
                t);
          }
        }
      }
    } else {
      HttpSessionBindingEvent httpSessionbindingEvent = new HttpSessionBindingEvent(this, name, newValue);

      for (HttpSessionAttributeListener listener : servletContextConfig.getHttpSessionAttributeListeners()) {
        try {
          listener.attributeAdded(httpSessionbindingEvent);
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512,
                new String[]{getId(), name},
                t);
          }
        }
      }
    }
  }

  private void notifySessionIdListeners(String previousSessionId) {
    // A null previous id skips both the logging and the listeners.
    if (previousSessionId != null) {
      if (logger.isLoggable(JeusMessage_Session_Default.SessionIdChangeListenerCall_2504_LEVEL)) {
        logger.log(
            JeusMessage_Session_Default.SessionIdChangeListenerCall_2504_LEVEL,
            JeusMessage_Session_Default.SessionIdChangeListenerCall_2504,
            new String[]{servletContextConfig.getWebSessionManager().getName(), previousSessionId, getId()});
      }
      HttpSessionEvent httpSessionEvent = new HttpSessionEvent(this);
      for (HttpSessionIdListener listener : servletContextConfig.getHttpSessionIdListenerListeners()) {
        try {
          // Listeners get the new id through the session in the event and the old external id as
          // the second argument.
          listener.sessionIdChanged(httpSessionEvent, previousSessionId);
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionIdListener_2514_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionIdListener_2514_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionIdListener_2514,
                new String[]{previousSessionId},
                t);
          }
        }
      }
    }
  }

  private void notifyAttributeListeners(String name, Object removedValue) {
    // No attribute listener runs when nothing was removed.
    if (removedValue != null) {
      HttpSessionBindingEvent httpSessionbindingEvent = new HttpSessionBindingEvent(this, name, removedValue);

      for (HttpSessionAttributeListener listener : servletContextConfig.getHttpSessionAttributeListeners()) {
        try {
          listener.attributeRemoved(httpSessionbindingEvent);
        } catch (Throwable t) {
          if (logger.isLoggable(JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512_LEVEL)) {
            logger.log(
                JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512_LEVEL,
                JeusMessage_Session_Default.ExceptionDuringSessionAttributeListener_2512,
                new String[]{getId(), name},
                t);
          }
        }
      }
    }
  }

  private void notifySetMaxInactiveIntervalZero() {
    // Requires the config to be a ServletContextConfigImpl, or the cast throws ClassCastException.
    // Having no manager listener is allowed.
    JeusSessionManagerListener listener = ((ServletContextConfigImpl) servletContextConfig).getJeusSessionManagerListener();
    if (listener != null) {
      listener.onSetMaxInactiveIntervalSetZero(this);
    }
  }

  private boolean useActivationListenerIfSerialize() {
    JeusSessionManagerListener listener = ((ServletContextConfigImpl) servletContextConfig).getJeusSessionManagerListener();

    // False when there is no manager listener, which means serialization listeners are used for
    // non-passivating writes.
    return listener != null && listener.useActivationListenerIfSerialize();
  }

  public String getInternalId() {
    return internalId;
  }

  /**
   * Without a config the raw id is returned unchanged. Otherwise the sticky router turns the
   * internal id into the external one.
   */
  public String getExternalId() {
    if (servletContextConfig == null) {
      return internalId;
    }
    return servletContextConfig.getStickyRouter().augment(internalId);
  }

  /**
   * Both login-control methods always throw here. Only a subclass that overrides them can support
   * the feature.
   */
  public boolean requestLogout(String userId, String sessionId) {
    throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
  }

  public boolean requestLogin(String attributeName, String userId) {
    throw new RuntimeException("This session manager doest not support Prevent Duplicate Login Service");
  }

  /**
   * Returns the shared stub, so the deprecated context API finds no sessions and no ids.
   */
  public HttpSessionContext getSessionContext() {
    return HTTP_SESSION_CONTEXT;
  }

  /**
   * Deprecated aliases that delegate, so they get the same expiry checks and listener callbacks.
   */
  public Object getValue(String name) {
    return getAttribute(name);
  }

  public void putValue(String name, Object value) {
    setAttribute(name, value);
  }

  public void removeValue(String name) {
    removeAttribute(name);
  }

  /**
   * Copies the names into an array. An empty session gives a zero-length array.
   */
  public String[] getValueNames() {
    if (isExpired()) {
      throw new IllegalStateException("The session was invalidated.");
    }
    Enumeration<String> e = getAttributeNames();
    Vector<String> names = new Vector<>();

    while (e.hasMoreElements()) {
      names.addElement(e.nextElement());
    }
    String[] valueNames = new String[names.size()];
    names.copyInto(valueNames);
    return valueNames;
  }

  /**
   * Header layout: int id length, id bytes, then lastAccessedTime, thisAccessedTime and
   * creationTime as longs, then maxInactiveInterval as an int. A 10-character ASCII id gives 4 +
   * 10 + 8 + 8 + 8 + 4 = 42 bytes, which is both the size of the chunk added and the return value.
   */
  protected int writeSessionHeader(List<ByteArray> byteArrayList) throws Exception {
    // the stream instance write the serialized content on the buffer instance.
    SessionByteArrayOutputStream byteArrayOutputStream = new SessionByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

    writeSessionId(dataOutputStream);
    writeSessionTimes(dataOutputStream);

    byteArrayList
        .add(new ByteArray(byteArrayOutputStream.getByteArray(), 0, byteArrayOutputStream.getCount()));

    return byteArrayOutputStream.getCount();
  }

  private void writeSessionId(DataOutputStream dataOutputStream) throws Exception {
    // The char count is written as the length, and readSessionId reads that many bytes. Ids are
    // therefore expected to encode one byte per char in the platform charset, as ASCII ids do.
    dataOutputStream.writeInt(internalId.length());
    dataOutputStream.write(internalId.getBytes());
  }

  private void writeSessionTimes(DataOutputStream dataOutputStream) throws Exception {
    // This field order must match readSessionTimes exactly; any reordering would swap timestamps
    // on read.
    dataOutputStream.writeLong(lastAccessedTime);
    dataOutputStream.writeLong(thisAccessedTime);
    dataOutputStream.writeLong(creationTime);
    dataOutputStream.writeInt(maxInactiveInterval);
  }

  private void readSessionId(DataInputStream dataInputStream) throws Exception {
    // Reads the id length and then exactly that many bytes, decoding them with the platform
    // default charset.
    int sessionIdCount = dataInputStream.readInt();
    byte[] sessionIdBytes = new byte[sessionIdCount];
    dataInputStream.readFully(sessionIdBytes);
    setSessionId(new String(sessionIdBytes));
  }

  private void readSessionTimes(DataInputStream dataInputStream) throws Exception {
    lastAccessedTime = dataInputStream.readLong();
    thisAccessedTime = dataInputStream.readLong();
    creationTime = dataInputStream.readLong();
    maxInactiveInterval = dataInputStream.readInt();
  }

  protected void readSessionHeader(ByteArray byteArray) throws Exception {
    // Reads from the start of the backing array, where writeSessionHeader placed the header.
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray.getArray());
    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
    readSessionId(dataInputStream); // internal session id
    readSessionTimes(dataInputStream); // lastAccessedTime, thisAccessedTime, creationTime, maxInactiveInterval

    try {
      // Closing a stream over a ByteArrayInputStream releases nothing, so an IOException from
      // close is ignored.
      dataInputStream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Skips the expiry and null-name checks of getAttribute. The listener notification loops use it,
   * and they may run during passivation or activation.
   */
  protected Object getAttributeInternal(String attributeName) {
    return doGetAttribute(attributeName);
  }

  /**
   * Subclasses append their serialized chunks to the list. The flags tell them whether the write
   * is for passivation or for a reload.
   */
  protected abstract int writeSession(
      List<ByteArray> byteArrayList, boolean isPassivate, boolean isReload) throws Exception;

  protected abstract int writeSessionAttribute(
      List<ByteArray> byteArrayList, boolean isPassivate) throws Exception;

}
