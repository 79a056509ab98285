package jeus.sessionmanager.servlet.session;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.session.SessionAttributeWrapper;
import jeus.sessionmanager.servlet.util.exception.SerializationException;
import jeus.util.ByteArray;
import jeus.util.ByteUtil;
import jeus.util.io.DesignatedObjectInputStream;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.stream.DebuggingObjectOutputStream;
import jeus.util.stream.SessionByteArrayOutputStream;

/**
 * - Message structure written by serializeAttributeWrapperMap
 *   1) Number of attributes (4 bytes)
 *   2) For each serializable attribute
 *     2-1) Message length (4 bytes, reserved as 0 and filled in after serialization)
 *     2-2) Write the attribute name
 *     2-3) Write the synchronization flag (always false)
 *     2-4) Write the attribute value
 *
 * - Structure read by deserialize for one attribute
 *   1) Read the message length
 *   2) Read the attribute name
 *   3) Read the synchronization flag
 *   4) Read the attribute value
 */
public class DistributedSessionSerializer {
	private static final JeusLogger logger = JeusSessionManagerConstants.SESSION_LOGGER;

	/**
	 * Deserializes one session attribute from the stream and puts it into the attribute map
	 * as a SessionAttributeWrapper.
	 *
	 * @param in DataInputStream
	 * @param values map that receives the deserialized attribute wrapper, keyed by attribute name
	 * @throws SerializationException if the attribute cannot be read
	 */
	public void deserialize(DataInputStream in, Map<String, Object> values) throws SerializationException {
		int bsize = 0;
		String attrName = null;
		ObjectInputStream ois = null;

		try{
			bsize = in.readInt();
			// Each attribute has its own object stream header, because the serializer opens a new
			// object stream per attribute. A new input stream is therefore needed for every call.
			ois = new DesignatedObjectInputStream(in, Thread.currentThread().getContextClassLoader());
			// This read must come before the flag and the value, following the write order in
			// serializeAttributeWrapperMap.
			attrName = (String) ois.readObject();

			/*
				Synchronization flag; it is always written as false and is not used.
			*/
			ois.readBoolean();
			Object obj = ois.readObject();

			// bsize is the length written by the serializer, including its own 4 bytes, and is
			// kept as the wrapper's size.
			SessionAttributeWrapper wrapper = new SessionAttributeWrapper(attrName, obj, bsize);
			values.put(attrName, wrapper);
		}
		catch (Throwable t) {
			// Any failure, including Errors, is wrapped. attrName is null if reading failed before
			// the name was read.
			throw new SerializationException
					(ErrorMsgManager.getLocalizedString(JeusMessage_Session_Default.DeserializeSessionAttributeException_8011, attrName), t);
		}
		finally {
			try { if (ois != null) ois.close(); } catch (IOException ignored){ }
		}
	}

	/**
	 * Serializes all serializable attributes of the session into the byte array list
	 * and records the serialized size of each attribute in its wrapper.
	 * Attributes that cannot be serialized are logged and skipped, and the attribute count is corrected.
	 *
	 * @param data byte array list that receives the serialized attributes
	 * @param attrMap map of attribute wrappers
	 * @return Attribute list storage size
	 */
	public int serializeAttributeWrapperMap(List<ByteArray> data, Map<String, Object> attrMap) throws Exception {
		SessionAttributeWrapper wrapper = null;
		Object attributeName = null;
		Object attributeValue = null;
		int size = 0;
		int dataLength = 0;

		// A null or empty map is treated as having no attributes.
		if (attrMap != null && !attrMap.isEmpty())
			size = attrMap.size();

		// With no attributes, only the 4-byte zero count is written, and the method returns 4.
		if (size == 0) {
			data.add(JeusSessionManagerConstants.SIZE_ZERO_BYTE_ARRAY);
			dataLength += 4;
			return dataLength;
		}

		dataLength += 4;
		int validSize = 0;
		// The slot index of the count block is remembered so the count can be replaced after
		// skipped attributes.
		int sizePos = data.size();
		ByteArray sizeblockByte = new ByteArray(ByteUtil.convertToByte(size));
		data.add(sizeblockByte);

		for (Map.Entry<String, Object> entry : attrMap.entrySet()) {
			attributeName = entry.getKey();
			wrapper = (SessionAttributeWrapper) entry.getValue();
			attributeValue = wrapper.getValue();

			// Values that are not Serializable are logged and skipped, with no wrapper size set.
			if (attributeValue instanceof Serializable) {
				SessionByteArrayOutputStream byteStream = null;
				DataOutputStream dos = null;

				try {
					byteStream = new SessionByteArrayOutputStream();
					dos = new DataOutputStream(byteStream);

					// Reserve space for writing the message length.
					dos.writeInt(0);

					// A new object stream per attribute, so each attribute can be deserialized on
					// its own.
					DebuggingObjectOutputStream out = new DebuggingObjectOutputStream(dos);
					out.writeObject(attributeName);
					out.writeBoolean(false);
					out.writeObject(attributeValue);

					// The count includes the 4 bytes reserved for the message length.
					int len = byteStream.getCount();
					ByteArray value = new ByteArray(byteStream.getByteArray(), 0, len);

					// Fill in the reserved message length; the value includes the length field itself.
					byteStream.writeInt(0, len);

					wrapper.setAttributeSize(len);
					// dataLength starts at 4 for the count block and adds each attribute's len.
					dataLength += len;
					data.add(value);
					validSize += 1;
				} catch (NotSerializableException se) {
					// A nested value that cannot be serialized is logged, and the attribute is
					// skipped rather than failing the whole map.
					if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL))
						logger.log(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL,
								JeusMessage_Session_Distributed.AttributeNotSerializable_2782,
								new Object[]{attributeName, attributeValue}, se);
				} catch (Exception e) {
					if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeSerializeFailed_2783_LEVEL))
						logger.log(JeusMessage_Session_Distributed.AttributeSerializeFailed_2783_LEVEL,
								JeusMessage_Session_Distributed.AttributeSerializeFailed_2783,
								new Object[]{attributeName, attributeValue});
					// Any other failure stops serialization of the whole map after logging.
					throw e;
				} finally {
					try {
						if (dos != null)
							dos.close();
						if (byteStream != null)
							byteStream.close();
					} catch (Exception ignored){}
				}
			}
			else
			{
				if (logger.isLoggable(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL))
					logger.log(JeusMessage_Session_Distributed.AttributeNotSerializable_2782_LEVEL,
							JeusMessage_Session_Distributed.AttributeNotSerializable_2782,
							new Object[]{attributeName, attributeValue});
			}
		}

		// The count block is rewritten with the number actually written. For example, with 3
		// attributes of which one is skipped, the count becomes 2.
		if (size != validSize) {
			sizeblockByte = new ByteArray(ByteUtil.convertToByte(validSize));
			data.set(sizePos, sizeblockByte);
		}

		return dataLength;
	}
}
