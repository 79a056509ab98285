/*
 * Holds one replicated session: its id, timestamps, timeout and attributes, with each attribute
 * kept as an already-serialized byte block keyed by name. writeSession appends a header block (id
 * length, id bytes, three longs, one int) to a list, then a count block, then the raw attribute
 * blocks. readSession(List) consumes the list in that same order. Each incoming attribute block is
 * decoded only far enough to read its name and a removed flag, which decide whether the block
 * replaces or deletes the stored entry. serializeCount is a running byte total adjusted on each
 * merge, and passivationLock guards the file-passivated flag.
 */
package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.SafeCastingUtil;
import jeus.util.collections.LazyAllocHashtable;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.stream.SessionByteArrayInputStream;
import jeus.util.stream.SessionByteArrayOutputStream;

public class MemoryReplicateSession {
	protected static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

	/**
	 * Makes the flag change and the attribute clearing in setFilePassivated one step as seen by
	 * isFilePassivated.
	 */
	protected final Object passivationLock = new Object();

	protected String internalId;
	protected long creationTime;
	protected long lastAccessedTime;
	protected long thisAccessedTime;
	protected int  maxInactiveInterval;
	
	/**
	 * Maps each attribute name to the full serialized block received for it; the map object itself
	 * is the lock while attributes are written out or merged in.
	 */
	private Map<String, ByteArray> attributes = new LazyAllocHashtable();

	private volatile boolean expired;
	private boolean filePassivated;
	/**
	 * Starts at 96 before any attribute is counted; each merged block adds its length minus the
	 * length of the block it replaced.
	 */
	private int serializeCount = 96;

	public MemoryReplicateSession() {}

	public MemoryReplicateSession(String internalId) {
		this.internalId = internalId;
	}

	public static MemoryReplicateSession getMemoryReplicateSession(List<ByteArray> serializedSessionList) throws Exception {
		MemoryReplicateSession session = new MemoryReplicateSession();
		session.readSession(serializedSessionList);
		return session;
	}

	/**
	 * Reads only the id from the first block, without removing it from the list or touching any
	 * session; a header starting with the int 5 yields the next five bytes as the id.
	 */
	public static String readUpdateSessionId(List<ByteArray> serializedSessionList) throws Exception {
		ByteArray headerByteArray = serializedSessionList.get(0);

		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(headerByteArray.getArray());
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

		int sessionIdCount = dataInputStream.readInt();
		byte[] sessionIdBytes = new byte[sessionIdCount];
		dataInputStream.readFully(sessionIdBytes);
		return new String(sessionIdBytes);
	}

	public boolean isFilePassivated() {
		synchronized (passivationLock) {
			return filePassivated;
		}
	}

	/**
	 * Setting true drops every attribute block held in memory; setting false leaves the map
	 * untouched.
	 */
	public void setFilePassivated(boolean filePassivated) {
		synchronized (passivationLock) {
			this.filePassivated = filePassivated;
			if(filePassivated){
				attributes.clear();
			}
		}
	}

	public Map<String, ByteArray> getAttributes() {
		return attributes;
	}

	public boolean isExpired() {
		return expired;
	}

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public void setLastAccessedTime(long lastAccessedTime) {
		this.lastAccessedTime = lastAccessedTime;
	}

	public long getThisAccessedTime() {
		return thisAccessedTime;
	}

	public void setThisAccessedTime(long thisAccessedTime) {
		this.thisAccessedTime = thisAccessedTime;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public void setMaxInactiveInterval(int maxInactiveInterval) {
		this.maxInactiveInterval = maxInactiveInterval;
	}

	/**
	 * Reads 28 bytes in the order writeSessionTimes writes them (three 8-byte longs, then one
	 * 4-byte int) and returns that count.
	 */
	public int readSessionTimes(DataInputStream dataInputStream) throws Exception {
		int count = 0;
		lastAccessedTime = dataInputStream.readLong();
		count += 8;
		thisAccessedTime = dataInputStream.readLong();
		count += 8;
		creationTime = dataInputStream.readLong();
		count += 8;
		maxInactiveInterval = dataInputStream.readInt();
		count += 4;
		return count;
	}

	/**
	 * Expects a 4-byte length followed by that many id bytes and returns 4 plus the length, e.g.
	 * 14 for a 10-byte id.
	 */
	public int readSessionId(DataInputStream dataInputStream) throws Exception {
		int count = 0;
		int sessionIdCount = dataInputStream.readInt();
		count += 4;
		byte[] sessionIdBytes = new byte[sessionIdCount];
		dataInputStream.readFully(sessionIdBytes);
		initialize(new String(sessionIdBytes));
		count += sessionIdCount;
		return count;
	}

	public void writeSessionId(DataOutputStream dataOutputStream) throws Exception {
		dataOutputStream.writeInt(internalId.length());
		dataOutputStream.write(internalId.getBytes());
	}

	public void writeSessionTimes(DataOutputStream dataOutputStream) throws Exception {
		dataOutputStream.writeLong(lastAccessedTime);
		dataOutputStream.writeLong(thisAccessedTime);
		dataOutputStream.writeLong(creationTime);
		dataOutputStream.writeInt(maxInactiveInterval);
	}

	/**
	 * Builds the header as a single block appended to the list and returns its length, e.g. 4 + 10
	 * + 28 = 42 bytes for a 10-character ASCII id.
	 */
	public int writeSessionHeader(List<ByteArray> byteArrayList) throws Exception {
		SessionByteArrayOutputStream byteArrayOutputStream = new SessionByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

		writeSessionId(dataOutputStream);
		writeSessionTimes(dataOutputStream);

		byteArrayList.add(new ByteArray(byteArrayOutputStream.getByteArray(),0,byteArrayOutputStream.getCount()));
		return byteArrayOutputStream.getCount();
	}

	public int writeSessionAttribute(List<ByteArray> byteArrayList) {
		// This local tally shadows the field of the same name and leaves it unchanged; it counts
		// the 4-byte count block plus each attribute block's length.
		int serializeCount = 0;

		// Holding the map lock keeps the written count equal to the number of blocks that follow,
		// even while readContents merges on another thread.
		synchronized (attributes) {
			Collection<ByteArray> values = getAttributes().values();

			int attributeCount = 0;
			if (values != null) {
				attributeCount = values.size();
			}

			// The count block goes first so that readSessionAttribute knows how many of the
			// following blocks to take.
			ByteArray sizeByteArray = new ByteArray(ByteUtil.convertToByte(attributeCount));
			byteArrayList.add(sizeByteArray);
			serializeCount += 4;

			for (ByteArray attribute : values) {
				// Blocks are added by reference, so the output list shares them with the map.
				byteArrayList.add(attribute);
				serializeCount += attribute.getLength();
			}
		}
		return serializeCount;
	}

	public void readSession(List<ByteArray> bytesList)  throws Exception{
		// Removes the header from the caller's list, and readSessionAttribute removes each block
		// it consumes, so the caller's list is emptied as it is read. On an exception the map is
		// cleared before rethrowing, although the id and times may already be overwritten.
		ByteArray headerByteArray = bytesList.remove(0);
		try {
			readSessionHeader(headerByteArray);
			readSessionAttribute(bytesList);
		} catch (Exception e) {
			attributes.clear();
			throw e;
		}
	}

	public int getSerializeCount() {
		return serializeCount;
	}

	/**
	 * Returns new minus old; moving from 96 to 200 returns 104, so a caller can shift an aggregate
	 * total by the difference.
	 */
	public int setSerializeCount(int newSerializeCount) {
		int diff = newSerializeCount - serializeCount;
		this.serializeCount = newSerializeCount;
		return diff;
	}

	/**
	 * Adds a signed delta and returns the new total; readContents passes negative deltas when a
	 * block shrinks or is removed.
	 */
	public int updateSerializeCount(int updateSerializeCount) {
		this.serializeCount += updateSerializeCount;
		return this.serializeCount;
	}

	public void readSessionHeader(ByteArray byteArray) throws Exception {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray.getArray());
		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

		readSessionId(dataInputStream);
		readSessionTimes(dataInputStream);
		try {
			dataInputStream.close();
		} catch (IOException e) { }
	}

	public void readSessionAttribute(List<ByteArray> byteArrayList) throws Exception {
		// A list holding only the header means there is no attribute update, so the map stays as
		// it is.
		if (byteArrayList.isEmpty()) return;
		ByteArray sessionSizeByteArray = byteArrayList.remove(0);
		int attributeCount = ByteUtil.convertToInt(sessionSizeByteArray.getArray());
		// Takes exactly attributeCount blocks from the front; if the list is shorter, remove
		// throws.
		if (attributeCount > 0) {
			List<ByteArray> attributes = new ArrayList<ByteArray>();
			for (int i = 0; i < attributeCount; i++) {
				attributes.add(byteArrayList.remove(0));
			}
			readContents(attributes);
		}
	}

	public int readSession(byte[] bytes) throws Exception {
		return readSession(bytes, true);
	}

	/**
	 * When wholeSession is false, the array starts directly at the attribute count, with no id or
	 * times before it.
	 */
	public int readSession(byte[] bytes, boolean wholeSession) throws Exception {
		if (bytes == null) {
			return 0;
		}

		SessionByteArrayInputStream sbais = new SessionByteArrayInputStream(bytes, 0, bytes.length);
		DataInputStream dataInputStream = new DataInputStream(sbais);

		try {
			if (wholeSession) {
				readSessionId(dataInputStream);
				readSessionTimes(dataInputStream);
			}

			int attributeCount = dataInputStream.readInt();
			List<ByteArray> attributesArray = new ArrayList<ByteArray>();
			for (int i = 0; i < attributeCount; i++) {
				// The length is looked up in the raw array at the stream's current position
				// instead of being read from the stream. The block read next therefore still
				// begins with that length int, which readContents then skips.
				int pos = sbais.getPos();

				int attributeLength = IOUtil.readInt(bytes, pos);
				byte[] attributesBytes = new byte[attributeLength];
				dataInputStream.read(attributesBytes);
				attributesArray.add(new ByteArray(attributesBytes));
			}
			readContents(attributesArray);
		} catch (Exception exception) {
			if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL)) {
				if(logger.isLoggable(Level.FINE))
					logger.log(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL, JeusMessage_Session_Distributed.AttributeReadFailed_2784, exception.toString(), exception);
				else
					logger.log(JeusMessage_Session_Distributed.AttributeReadFailed_2784_LEVEL, JeusMessage_Session_Distributed.AttributeReadFailed_2784, exception.toString());
			}
			return 0;
		} finally {
			dataInputStream.close();
			sbais.close();
		}
		return 0;
	}

	private void readContents(List<ByteArray> attributesArray) {
		if (attributesArray == null || attributesArray.isEmpty()) {
			return;
		}
		try {
			int removalAttributeCount = 0;
			int addedAttributeCount = 0;
			synchronized (attributes) {
				for (ByteArray byteArray : attributesArray) {
					SessionByteArrayInputStream sbi = new SessionByteArrayInputStream(byteArray.getArray(), 0, byteArray.getLength());
					DataInputStream dataInputStream = new DataInputStream(sbi);

					// Skips the block's leading length int; the rest of the block is a Java
					// serialization stream.
					dataInputStream.readInt();
					// Both class-resolution hooks throw, so the header may hold only values that
					// need no class lookup, such as the String name and the boolean. Any other
					// object there aborts the merge of all remaining blocks.
					ObjectInputStream deserializer = new ObjectInputStream(sbi) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							throw new InvalidClassException(desc.getName(), "unexpected class in attribute header");
						}

						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("proxy", "unexpected class in attribute header");
						}
					};
					String attributeName = (String) deserializer.readObject();
					boolean removed = deserializer.readBoolean();
					// On removal the entry is deleted. Otherwise the whole block, header included,
					// is stored as the new value.
					if (removed) {
						ByteArray before = attributes.remove(attributeName);
						removalAttributeCount = before == null ? 0 : before.getLength();
						addedAttributeCount = 0;
					} else {
						ByteArray before = attributes.put(attributeName, byteArray);
						removalAttributeCount = before == null ? 0 : before.getLength();
						addedAttributeCount = byteArray.getLength();
					}
					// Replacing a 300-byte block with a 250-byte one adds -50; removing a 120-byte
					// block adds -120.
					updateSerializeCount(addedAttributeCount-removalAttributeCount);
				}
			}
		} catch (Exception e) {
			// 복제 세션을 읽지 못한 경우,  session size 변화가 가지 않아 패시베이션 되지 않을 수 있다.
		}
	}

	/**
	 * Fails once the session is destroyed or has been idle for at least maxInactiveInterval
	 * seconds; a value of zero or less disables the timeout. For example, with an interval of
	 * 1800, an idle time of 1,800,500 ms divides to 1800 s and the session is invalid.
	 */
	public boolean validate() {
		if (expired) {
			return false;
		}

		int maxInactiveInterval = getMaxInactiveInterval();
		if (maxInactiveInterval > 0) {
			long interval = System.currentTimeMillis() - getLastAccessedTime();
			interval /= 1000L;

			int thisInterval = SafeCastingUtil.casting2Int(interval);

			if (thisInterval >= maxInactiveInterval)
				return false;
		}
		return true;
	}

	public void initialize(String internalId) {
		this.internalId = internalId;
	}

	public void initialize(long creationTime, long lastAccessedTime, long thisAccessedTime, int maxInactiveInterval) {
		this.creationTime = creationTime;
		this.lastAccessedTime = lastAccessedTime;
		this.thisAccessedTime = thisAccessedTime;
		this.maxInactiveInterval = maxInactiveInterval;
	}

	/**
	 * A second call returns at once. Only attributes are cleared; the id and times are kept.
	 */
	public void destroy() {
		if (expired) {
			return;
		}
		attributes.clear();
		expired = true;
	}

	/**
	 * Unlike validate, this compares the raw millisecond difference with passivationTo. With
	 * passivationTo = 60000, an idle time of 60001 gives true and 60000 gives false; an empty or
	 * expired session never qualifies.
	 */
	public boolean checkPassivation(long currentTime, long passivationTo) {
		if (expired) {
			return false;
		}

		if(attributes.size() <= 0){
			return false;
		}

		if (passivationTo >= 0) {
			long thisInterval = currentTime - getLastAccessedTime();

			if (thisInterval > passivationTo) {
				return true;
			}
		}
		return false;
	}

	public int writeSession(List<ByteArray> byteArrayList) throws Exception {
		int totalSerializeSize = 0;
		totalSerializeSize += writeSessionHeader(byteArrayList);
		totalSerializeSize += writeSessionAttribute(byteArrayList);
		return totalSerializeSize;
	}
}
