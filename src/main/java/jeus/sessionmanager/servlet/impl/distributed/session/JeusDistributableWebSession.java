/*
 * A distributed web session that wraps each attribute value and keeps a set of the wrappers that
 * were read, set or removed. It serializes either the full attribute map, only those accessed
 * wrappers, or the bytes held by an attached MemoryReplicateSession. Writing goes from
 * writeSession to an optional header and then to writeSessionAttribute, which takes one of those
 * three paths. Reading back happens only while a MemoryReplicateSession is attached: its
 * per-attribute byte arrays are loaded into the attribute map and it is then dropped. File
 * passivation empties the live map, and serializeCount is adjusted as attribute sizes change.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.session.DistributedSessionSerializer;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.MonitorableSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.server.JeusEnvironment;
import jeus.util.stream.DebuggingObjectOutputStream;
import jeus.util.stream.SessionByteArrayInputStream;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * Distributed Session.
 */
public class JeusDistributableWebSession extends JeusWebSession {
	/**
	 * Transient and built in the constructor. It loads attribute bytes into the map and writes the
	 * whole map when no replicated bytes are attached and the write is not access-only.
	 */
	private final transient DistributedSessionSerializer serializer;

	/**
	 * While this is non-null, isSerialized is true, attribute names are read from it unless the
	 * session is file-passivated, and writeSessionAttribute hands the write to it.
	 * deSerializeSession sets it back to null.
	 */
	private MemoryReplicateSession memoryReplicateSession;

	/**
	 * Wrappers touched by get, set or remove. The same wrapper touched several times is kept once.
	 * Only clearAccessSet empties it, and writeAccessedAttribute reads it for access-only writes.
	 */
	private Set<SessionAttributeWrapper> accessedAttributeSet = new HashSet<SessionAttributeWrapper>();
	private boolean getAccess;

	private boolean filePassivated;
	private boolean remotePassivated;

	/**
	 * Running serialized size. It starts at 96, each written attribute's size change is added to
	 * it, and setSerializeCount replaces it.
	 */
	private int serializeCount = 96;
	private boolean needUpdateOnlyAccess;
	private String primaryServer;

	public JeusDistributableWebSession(ServletContextConfig sessionConfig) {
		super(sessionConfig);

		serializer = new DistributedSessionSerializer();
	}

	/* =================================
	 * For internal control 
	 * ================================= */
	/**
	 * Get Monitorable Session, marked as passivated if file passivated
	 */
	public HttpSession getMonitorableSession() {
		// The cast relies on the superclass returning a MonitorableSession. The passivated mark is
		// added only for file passivation, not remote passivation.
		MonitorableSession monitorableSession = (MonitorableSession) super.getMonitorableSession();
		if (isFilePassivated()) {
			monitorableSession.setPassivated();
		}

		return monitorableSession;
	}

	/**
	 * Encode prefer server name to external id
	 */
	public String getExternalId() {
		// With a primary server set, the domain name is joined to it and encoded as a "." suffix.
		// For example, domain d1 and server s1 give "." + encodeSticky("d1/s1"). Without a primary
		// server, the router's default augmentation of internalId is used.
		StickyRouter stickyRouter = servletContextConfig.getStickyRouter();

		String updateServer = getPrimaryServer();
		if (updateServer != null) {
			// domain name is prepended to server name.
			String domainName = JeusEnvironment.currentServerContext().getDomainName();

			updateServer = domainName + "/" + updateServer;

			String suffix = "." + stickyRouter.encodeSticky(updateServer);
			return stickyRouter.augment(internalId, suffix);
		} else {
			return servletContextConfig.getStickyRouter().augment(internalId);
		}
	}

	/* =================================
	 * Session Access
	 * ================================= */
	/**
	 * Getting accessed attribute set
	 * 
	 * @return Accessed attributes
	 */
	public Set<SessionAttributeWrapper> getAccessedAttributeSet() {
		return accessedAttributeSet;
	}

	public boolean isFilePassivated() {
		return filePassivated;
	}

	public void setFilePassivated(boolean filePassivated) {
		// Clearing runs under accessLock together with the flag change. Once passivated, attribute
		// values no longer stay in memory, and checkPassivation refuses to passivate again while
		// the flag is set.
		synchronized (accessLock) {
			this.filePassivated = filePassivated;
			if (filePassivated) {
				attributes.clear();
			}
		}
	}

	public boolean isRemotePassivated() {
		return remotePassivated;
	}

	public void setRemotePassivated(boolean passivated) {
		this.remotePassivated = passivated;
	}

	/**
	 * Get serialized session size
	 * 
	 * @return serialized session size
	 */
	public int getSerializeCount() {
		return serializeCount;
	}

	/**
	 * Set serialized session size
	 * 
	 * @param newSerializeCount
	 *            , new session size
	 */
	public int setSerializeCount(int newSerializeCount) {
		// Returns how much the size changed. For example, a count of 96 set to 150 returns 54.
		int diff = newSerializeCount - serializeCount;

		serializeCount = newSerializeCount;
		return diff;
	}

	/**
	 * Update serialized session size
	 * 
	 * @param updateSize
	 *            , size for update
	 * @return total serialized session size
	 */
	private int updateSerializeCount(int updateSize) {
		serializeCount += updateSize;
		return serializeCount;
	}

	protected Object doGetAttribute(String name) {
		// The get-access flag is set even when the name is absent. A wrapper that is found is
		// recorded so that an access-only write sends it again.
		setGetAccess(true);

		SessionAttributeWrapper wrapper = (SessionAttributeWrapper) super.doGetAttribute(name);
		if (wrapper != null) {
			accessedAttributeSet.add(wrapper);
			return wrapper.getValue();
		}

		return null;
	}

	protected Object doRemoveAttribute(String name) {
		setNeedUpdate(true);

		SessionAttributeWrapper wrapper = (SessionAttributeWrapper) super.doRemoveAttribute(name);
		if (wrapper != null) {
			Object oldValue = wrapper.getValue();
			// The value is cleared but the wrapper stays in the access set, so an access-only
			// write sends the name with its remove flag.
			wrapper.value = null;
			accessedAttributeSet.add(wrapper);
			return oldValue;
		}

		return null;
	}

	protected Object doSetAttribute(String name, Object value) {
		setNeedUpdate(true);

		// A null value is handled as a removal, as the servlet API defines for setAttribute.
		if (value == null) {
			return doRemoveAttribute(name);
		}

		// An existing wrapper is reused and only its value is swapped. The same object then stays
		// in the access set and keeps its recorded size until the next write.
		SessionAttributeWrapper beforeValue = (SessionAttributeWrapper) super.doGetAttribute(name);
		if (beforeValue != null) {
			Object oldValue = beforeValue.getValue();
			beforeValue.value = value;
			super.doSetAttribute(name, beforeValue);
			accessedAttributeSet.add(beforeValue);

			return oldValue;
		}

		beforeValue = new SessionAttributeWrapper(name, value);
		super.doSetAttribute(name, beforeValue);
		accessedAttributeSet.add(beforeValue);

		return null;
	}

	/*************************************************************************
	 * Memory replication
	 * ===========================================================
	 */
	public void setMemoryReplicateSession(MemoryReplicateSession session) {
		memoryReplicateSession = session;
	}

	public MemoryReplicateSession getMemoryReplicatedSession() {
		return memoryReplicateSession;
	}

	/**
	 * Initialize datas with Memory Replication
	 * 
	 * @param memoryReplicateSession
	 */
	public void initByMemoryReplicateSession(MemoryReplicateSession memoryReplicateSession) {
		this.memoryReplicateSession = memoryReplicateSession;
		if (memoryReplicateSession != null) {
			setSessionId(memoryReplicateSession.getInternalId());

			initializeTimes(memoryReplicateSession.getCreationTime(), memoryReplicateSession.getLastAccessedTime(),
					memoryReplicateSession.getThisAccessedTime(), memoryReplicateSession.getMaxInactiveInterval());
		}
	}

	/**
	 * Deserialize specific ByteArray of attributes to this session
	 */
	private void deserializeAttribute(ByteArray byteArray) throws Exception {
		// Locking the map keeps readers out while the bytes are merged in. On any failure the
		// whole map is cleared so a half-loaded state is not kept, and the exception is rethrown
		// after the stream is closed.
		synchronized (attributes) {
			DataInputStream dataInputStream = null;
			try {
				SessionByteArrayInputStream sessionbyteArrayInputStream = new SessionByteArrayInputStream(
						byteArray.getArray(), 0, byteArray.getArray().length);
				dataInputStream = new DataInputStream(sessionbyteArrayInputStream);

				serializer.deserialize(dataInputStream, attributes);
			} catch (Exception e) {
				attributes.clear();

				throw e;
			} finally {
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	public boolean getAccess() {
		return getAccess;
	}

	public void setGetAccess(boolean getAccess) {
		this.getAccess = getAccess;
	}

	public boolean requestLogin(String attributeName, String userId) throws RuntimeException {
		// check Session valid
		checkExpire();

		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager)servletContextConfig.getWebSessionManager();
		if (manager == null) {
			return false;
		}

		// When the login is refused, the named attribute is removed straight from the map rather
		// than through doRemoveAttribute. So it is not added to the access set and the update flag
		// is not set.
		if (manager.requestLogin(userId , getInternalId()) == false) {
			if (attributeName != null) {
				attributes.remove(attributeName);
			}

			return false;
		}

		return true;
	}

	protected Object getAttributeInternal(String attributeName) {
		SessionAttributeWrapper wrapper = (SessionAttributeWrapper) super.doGetAttribute(attributeName);
		if (wrapper != null) {
			return wrapper.getValue();
		}
		return null;
	}

	public Enumeration<String> getAttributeNames() {
		if (isExpired()) {
			throw new IllegalStateException("The session was invalidated.");
		}

		// The names are copied into a new list, so the enumeration is not affected by later
		// changes to the map.
		if (memoryReplicateSession != null && isFilePassivated() == false) {
			return Collections.enumeration(new ArrayList<String>(memoryReplicateSession.getAttributes().keySet()));
		} else {
			return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
		}
	}
	
	public boolean requestLogout(String userId, String sessionId) throws IllegalStateException{
		// check Session valid
		checkExpire();
		JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager)servletContextConfig.getWebSessionManager();
		return (manager == null) ? false : manager.requestLogout(userId, getInternalId());
	}
	
	private void checkExpire() throws IllegalStateException{
		if( isExpired() ){
			throw new IllegalStateException(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Default.ERRORSessionAlreadyInvalidated_9203));
		}
	}

	/**
	 * Check session for doing file Passivation
	 * 
	 * @param currentTime
	 *            , current system time in Long
	 * @param passivationTo
	 *            , passivation timeout
	 * @return the result for passivation
	 */
	public boolean checkPassivation(long currentTime, long passivationTo) {
		// Checks run in this order: a timeout of zero or less disables passivation; expired,
		// in-use or already passivated sessions are skipped; sessions with nothing to write are
		// skipped; finally the idle time must exceed the timeout. For example, last access 1000,
		// now 7000, timeout 5000 gives 6000 > 5000, which is true. An idle time of exactly 5000
		// gives false.
		if (passivationTo <= 0) {
			return false;
		}

		if (isExpired()) {
			return false;
		}

		if (getConcurrentAccessCount() > 0) {
			return false;
		}
		if (isFilePassivated()) {
			return false;
		}

		if (attributes.size() == 0 && memoryReplicateSession == null) {
			return false;
		}

		if (memoryReplicateSession != null && memoryReplicateSession.getAttributes().isEmpty()) {
			return false;
		}

		return currentTime - getLastAccessedTime() > passivationTo;
	}

	protected int writeSessionAttribute(List<ByteArray> bytesList, boolean accessOnly) throws Exception {
		// Replicated bytes take priority over the accessOnly choice. Only without them does
		// accessOnly pick between accessed wrappers and the full map.
		if (memoryReplicateSession != null) {
			return memoryReplicateSession.writeSessionAttribute(bytesList);
		} else if (accessOnly) {
			// if for only access and not modify
			synchronized (accessedAttributeSet) {
				return writeAccessedAttribute(bytesList, getAccessedAttributeSet());
			}
		} else {
			synchronized (attributes) {
				return serializer.serializeAttributeWrapperMap(bytesList, attributes);
			}
		}
	}

	/**
	 * Write a serializable attribute
	 * 
	 * @param bytesList
	 *            , A List to serialized ByteArray
	 * @param accessedAttributeSet
	 *            , Accessed attributes
	 * @return size, total size of serialized part in bytes
	 * @throws Exception
	 */
	private int writeAccessedAttribute(List<ByteArray> bytesList, Set<SessionAttributeWrapper> accessedAttributeSet)
			throws Exception {
		int beforeAttributeSize = 0;
		if (accessedAttributeSet != null && !accessedAttributeSet.isEmpty()) {
			beforeAttributeSize = accessedAttributeSet.size();
		}

		// When no attribute was accessed, only the zero-count array is written. The 4 returned is
		// the size of that count field.
		if (beforeAttributeSize == 0) {
			bytesList.add(JeusSessionManagerConstants.SIZE_ZERO_BYTE_ARRAY);
			return 4;
		}

		int totalCount = 0, serializeSuccessCount = 0;
		String attributeName = null;
		Object attribute = null;
		// Remembers where the count header sits, so it can be replaced if some attributes are
		// skipped.
		int sizePos = bytesList.size();
		ByteArray sizeByteArray = new ByteArray(ByteUtil.convertToByte(beforeAttributeSize));
		bytesList.add(sizeByteArray);
		totalCount += 4;

		for (SessionAttributeWrapper attributeWrapper : accessedAttributeSet) {
			boolean forRemove = attributeWrapper.removed();
			attributeName = attributeWrapper.getAttributeName();
			attribute = attributeWrapper.getValue();

			// Removals are written even though their value is null. Values that are not
			// Serializable are only logged and left out of the success count.
			if (forRemove || attribute instanceof Serializable) { // check only for Serializability
				SessionByteArrayOutputStream out = null;
				DataOutputStream dataOutputStream = null;
				DebuggingObjectOutputStream oos = null;
				try {
					out = new SessionByteArrayOutputStream();
					dataOutputStream = new DataOutputStream(out); // contains int size for byte size of attribute
					// Reserves 4 bytes for the record length. They are filled in by
					// out.writeInt(0, attributeCount), so the length includes the slot itself.
					dataOutputStream.writeInt(0);
					oos = new DebuggingObjectOutputStream(dataOutputStream);
					oos.writeObject(attributeName); // write attribute name
					oos.writeBoolean(forRemove); // for remove
					if (!forRemove) {
						// The value object is locked while it is written, so other holders of its
						// monitor wait.
						synchronized (attribute) {
							oos.writeObject(attribute);
						}
					}

					// The count includes the leading 4-byte length slot, the name, the remove flag
					// and, unless removed, the value, once the object stream's buffer is flushed.
					oos.flush();
					int attributeCount = out.getCount();
					ByteArray byteArray = new ByteArray(out.getByteArray(), 0, attributeCount);
					out.writeInt(0, attributeCount);

					totalCount += attributeCount; // size for total attribute bytes to serialize
					// The value returned when the new size is recorded is added to serializeCount.
					// This keeps the running total in step with each attribute's latest size.
					int diffAttributeSize = attributeWrapper.setAttributeSize(attributeCount);

					updateSerializeCount(diffAttributeSize);

					bytesList.add(byteArray);
					serializeSuccessCount++;
				} catch (NotSerializableException e) {
					// if not serializable object exists, ignore it
					if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL,
								JeusMessage_Session_Distributed.AttributeNotSerializable_2782, new Object[] {
										attributeName, attribute }, e);
					}
				} catch (Exception e) {
					// other problem
					if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeSerializeFailed_2783_LEVEL)) {
						logger.log(JeusMessage_Session_Distributed.AttributeSerializeFailed_2783_LEVEL,
								JeusMessage_Session_Distributed.AttributeSerializeFailed_2783, new Object[] {
										attributeName, attribute });
					}

					// need to be thrown
					throw e;
				} finally {
					try {
						if (oos != null) {
							oos.close();
						}
						if (dataOutputStream != null) {
							dataOutputStream.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (Exception ignored) {
					}
				}
			} else if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL)) {
				logger.log(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL,
						JeusMessage_Session_Distributed.AttributeNotSerializable_2782, new Object[] { attributeName,
								attribute });
			}
		}

		// For example, with 3 accessed wrappers and 1 skipped, the header is rewritten to 2.
		// totalCount still includes the 4 header bytes.
		if (beforeAttributeSize != serializeSuccessCount) {
			sizeByteArray = new ByteArray(ByteUtil.convertToByte(serializeSuccessCount));
			bytesList.set(sizePos, sizeByteArray);
		}

		return totalCount;
	}

	/**
	 * The total is the header size, when withMetaData is set, plus the attribute bytes.
	 */
	public int writeSession(List<ByteArray> bytesList, boolean accessOnly, boolean withMetaData) throws Exception {
		int totalSerializeSize = 0;

		// Write header bytes
		if (withMetaData) {
			totalSerializeSize += writeSessionHeader(bytesList);
		}

		// Write attribute bytes
		totalSerializeSize += writeSessionAttribute(bytesList, accessOnly);

		return totalSerializeSize;
	}

	/**
	 * Serialize only attribute for file passivation
	 * 
	 * @param byteArrayList
	 *            , serialized byte array
	 * @return size, size of serialized bytes in integer
	 * @throws Exception 
	 */
	public int serializeOnlyAttributeForFilePassivation(List<ByteArray> byteArrayList) throws Exception {
		// invoke sessionWillPassivated event
		notifySessionWillPassivatedEvent(true);

		// No header is written, and accessOnly is false, so the full map is written unless
		// replicated bytes are attached.
		return writeSession(byteArrayList, false, false);
	}

	/**
	 * Serialize session to ByteArrayOutputStream
	 * 
	 * @param byteArrayList
	 *            , serialized byte array
	 * @param accessAttributeOnly
	 *            , whether to write only accessed attributes
	 * @return size, size of serialized bytes in integer
	 * @throws Exception 
	 */
	public int serializeSessionForReplication(List<ByteArray> byteArrayList, boolean accessAttributeOnly)
			throws Exception {
		// invoke sessionWillPassivated event
		notifySessionWillPassivatedEvent(false);

		// Passes false to the will-passivate notification, unlike file passivation and migration.
		// This write carries the header and may be limited to accessed attributes.
		return writeSession(byteArrayList, accessAttributeOnly, true);
	}

	/**
	 * Serialize session for migration
	 * 
	 * @param byteArrayList
	 *            , serialized byte array
	 * @return size, size of serialized bytes in integer
	 * @throws Exception 
	 */
	public int serializeSessionForMigration(List<ByteArray> byteArrayList) throws Exception {
		// invoke sessionWillPassivated event
		notifySessionWillPassivatedEvent(true);

		// A full write with header, after the will-passivate notification with true.
		return writeSession(byteArrayList, false, true);
	}

	/**
	 * Activation and service differ only in the flag passed to the did-activate notification. Both
	 * return false, with no event, when no replicated bytes are attached.
	 */
	public boolean deSerializeForActivation() throws Exception {
		if (deSerializeSession()) {
			// invoke sessionDidActivate event
			notifySessionDidActivateEvent(true);
			return true;
		}

		return false;
	}

	public boolean deSerializeForService() throws Exception {
		if (deSerializeSession()) {
			// invoke sessionDidActivate event
			notifySessionDidActivateEvent(false);
			return true;
		}

		return false;
	}

	private boolean deSerializeSession() throws Exception {
		// The finally block releases the replicated bytes even when loading fails, so they are not
		// loaded again. A failing deserializeAttribute has already cleared the map. An attached
		// session with no attributes still returns true.
		if (memoryReplicateSession != null) {
			Map<String, ByteArray> serializedAttributes = memoryReplicateSession.getAttributes();
			try {
				if (serializedAttributes != null && !serializedAttributes.isEmpty()) {
					for (ByteArray attribute : serializedAttributes.values()) {
						deserializeAttribute(attribute);
					}
				}
			} finally {
				// memoryReplicateSession is released
				memoryReplicateSession = null;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True while replicated bytes are attached and not yet loaded into the attribute map.
	 */
	public boolean isSerialized() {
		return memoryReplicateSession != null;
	}

	public void setNeedUpdateOnlyAccess(boolean enable) {
		this.needUpdateOnlyAccess = enable;
	}

	public boolean needUpdateOnlyAccess() {
		return needUpdateOnlyAccess;
	}

	public void clearAccessSet() {
		// This is the only place the access set is emptied, so accessed wrappers build up until it
		// is called.
		accessedAttributeSet.clear();
	}
	
	/**
	 * Getting primary session server name
	 * @return String primary session server name
	 */
	public String getPrimaryServer() {
		return primaryServer;
	}

	/**
	 * Setting primary session server name
	 */
	public void setPrimaryServer(String primaryServer) {
		this.primaryServer = primaryServer;
	}
}
