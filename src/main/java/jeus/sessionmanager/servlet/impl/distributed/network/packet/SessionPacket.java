/*
 * Builds and parses the packets that session-cluster nodes exchange, each carried as an array of
 * ByteArray entries. The makeSessionPacket factories stamp the local magic number and version.
 * getByteArrayMessage then turns a packet into a header entry, a target-name entry and one entry
 * per content. recv does the reverse: it decodes the fixed header from entry 0, rejects a wrong
 * magic number, reads the target name from entry 1 and gathers any later entries as contents.
 * Header fields are plain mutable state, so a received packet can be edited and sent back as a
 * reply.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.util.ByteArray;
import jeus.util.io.IOUtil;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.stream.SessionByteArrayOutputStream;

public class SessionPacket implements SessionNetworkConstants {
	private short magicNumber;
	private short packetVersion;
	private int opcode;
	private int flag;
	private int errorCode;

	/**
	 * Sent as its own entry right after the header and decoded from entry 1 on receipt, both with
	 * the platform default charset.
	 */
	private String targetName; 

	/**
	 * Entries that follow the target name; null and empty both mean no content, and
	 * getByteArrayMessage then writes only two entries.
	 */
	private List<ByteArray> contentsList; 

	/**
	 * Used by the factories; magic and version are fixed to the local constants, while opcode,
	 * flag and errorCode stay 0 until set.
	 */
	private SessionPacket() {
		this.magicNumber = MAGIC_NUMBER;
		this.packetVersion = PACKET_VERSION;
	}

	/**
	 * Used when decoding a header, so the values may differ from the local constants until
	 * checkMagic or checkVersion is called.
	 */
	public SessionPacket(short magicNumber, short packetVersion, int opcode) {
		this.magicNumber = magicNumber;
		this.packetVersion = packetVersion;
		this.opcode = opcode;
	}

	public static SessionPacket makeSessionPacket(int opcode, String targetName) {
		SessionPacket spacket = new SessionPacket();

		spacket.setOpcode(opcode);
		spacket.setTargetName(targetName);

		return spacket;
	}

	public static SessionPacket makeSessionPacket(int opcode, String targetName, ByteArray bytes) {
		// The single-content form replaces the list with one entry; the list form stores the
		// caller's list reference itself.
		SessionPacket spacket = SessionPacket.makeSessionPacket(opcode, targetName);
		spacket.setContentsList(bytes);
		return spacket;
	}

	public static SessionPacket makeSessionPacket(int opcode, String targetName, List<ByteArray> bytesList) {
		SessionPacket spacket = SessionPacket.makeSessionPacket(opcode, targetName);
		spacket.setContentsList(bytesList);
		return spacket;

	}

	/**
	 * The stream's bytes are the single content after the header and the cluster name. The flag
	 * field carries totalCount.
	 */
	public static SessionPacket makeLoginInfoBackupPacket(String clusterName, int totalCount,
			SessionByteArrayOutputStream stream) {
		SessionPacket spacket = new SessionPacket();
		spacket.setTargetName(clusterName);
		spacket.setOpcode(LOGIN_INFO_BACKUP);
		// Wraps the stream's buffer from 0 up to getCount(), so buffer capacity past the written
		// bytes is not sent.
		spacket.setContentsList(new ByteArray(stream.getByteArray(), 0, stream.getCount()));
		spacket.setFlag(totalCount);

		return spacket;
	}

	/**
	 * Codes in [0, EMAX) index ERRCODE; any other, e.g. -1, yields "unknown : -1".
	 */
	static String getErrorMessage(int code) {
		if (code >= 0 && code < EMAX)
			return ERRCODE[code];
		else
			return "unknown : " + code;
	}


	/**
	 * Reads the header at literal offsets: magic at 0, version at 2, opcode at 4, flag at 8 and
	 * error code at 12, so the header needs at least 16 bytes.
	 */
	private static SessionPacket receiveSessionPacket(ByteArray baHeader) throws Exception {
		byte[] header = baHeader.getArray();
		int index = 0;

		short magicNumber = IOUtil.readShort(header, index);
		index += 2; // size of short
		short packetVersion = IOUtil.readShort(header, index);
		index += 2; // size of short
		int opcode = IOUtil.readInt(header, index);
		index += 4; // size of int
		int flag = IOUtil.readInt(header, index);
		index += 4; // size of int
		int error = IOUtil.readInt(header, index);

		SessionPacket recvSessionPacket = new SessionPacket(magicNumber, packetVersion, opcode);
		// Only the magic number is checked here, before flag and error code are set; a mismatch
		// throws IOException. The version is kept as read, for checkVersion.
		recvSessionPacket.checkMagic();
		recvSessionPacket.setFlag(flag);
		recvSessionPacket.setErrorCode(error);

		return recvSessionPacket;
	}

	public static SessionPacket recv(Object obj) throws Exception {
		// The object must be a ByteArray[] with at least two entries (header, target name);
		// anything else fails the cast or the index.
		ByteArray[] baList = (ByteArray[]) obj;

		SessionPacket recvSessionPacket = SessionPacket.receiveSessionPacket(baList[0]);

		recvSessionPacket.setTargetName(new String(baList[1].getArray()));

		int arrLen = baList.length;
		if (arrLen < 3) {
			// With fewer than three entries the contents list is empty, and a reply may still
			// add to it.
			recvSessionPacket.setContentsList(new ArrayList<ByteArray>());
		} else {
			// E.g. four entries give arrLen - 2 = 2 contents, taken from indexes 2 and 3 in order.
			List<ByteArray> contentsList = new ArrayList<ByteArray>(arrLen - 2);

			for (int i = 2; i < arrLen; i++) {
				contentsList.add(baList[i]);
			}

			recvSessionPacket.setContentsList(contentsList);
		}

		return recvSessionPacket;
	}

	/**
	 * Returns only the first content; with none, a zero-length ByteArray instead of null.
	 */
	public ByteArray getContent() {
		if (contentsList == null || contentsList.isEmpty())
			return new ByteArray(new byte[0]);
		else
			return contentsList.get(0);
	}

	public List<ByteArray> getContentsList() {
		// Returns the live list, which is null after resetContents or before any contents were
		// set.
		return contentsList;
	}

	public void setContentsList(List<ByteArray> contents) {
		this.contentsList = contents;
	}

	/**
	 * Clears and reuses the current list, so a list given earlier through the List overload is
	 * changed in place; it ends with exactly one entry.
	 */
	public void setContentsList(ByteArray contents) {
		if (this.contentsList == null) {
			this.contentsList = new ArrayList<ByteArray>();
		}

		this.contentsList.clear();
		this.contentsList.add(contents);
	}

	public void resetContents() {
		// After this, getContent returns an empty array and getByteArrayMessage emits only the
		// header and target name.
		contentsList = null;
	}

	public String getTargetName() {
		return this.targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getMagic() {
		return this.magicNumber;
	}

	public void checkMagic() throws IOException {
		if (magicNumber != MAGIC_NUMBER)
			throw new IOException(ErrorMsgManager.getLocalizedString(
					JeusMessage_Session_Distributed.MagicNumberMismatch_2185, Integer.toHexString(magicNumber)));
	}

	public void checkVersion() throws IOException {
		int pv = getVersion();

		if (pv != PACKET_VERSION)
			throw new IOException(ErrorMsgManager.getLocalizedString(
					JeusMessage_Session_Distributed.SessionProtocolVersionMismatch_2186,
					new String[] { String.valueOf(pv), String.valueOf(PACKET_VERSION) }));
	}

	public int getOpcode() {
		return opcode;
	}

	public void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getVersion() {
		return this.packetVersion;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public ByteArray[] getByteArrayMessage() {
		int contentsCount = 0;
		if (contentsList != null && !contentsList.isEmpty())
			contentsCount = contentsList.size();

		// Two fixed entries plus one per content; e.g. three contents give an array of five.
		final ByteArray[] byteArrayMessage = new ByteArray[contentsCount + 2];
		int index = 0;

		byteArrayMessage[index++] = this.makeSessionPacketHeader();
		// targetName must be set by now, or getBytes throws NullPointerException.
		byteArrayMessage[index++] = new ByteArray(targetName.getBytes());

		if (contentsCount > 0) {
			for (ByteArray contents : contentsList) {
				byteArrayMessage[index++] = contents;
			}
		}

		return byteArrayMessage;
	}

	private ByteArray makeSessionPacketHeader() {
		// Fields go to the HEADER_OFFSET_* positions of a HEADER_SIZE buffer; receiveSessionPacket
		// reads them back at offsets 0, 2, 4, 8 and 12.
		byte[] headerBytes = new byte[HEADER_SIZE];

		IOUtil.writeShort(headerBytes, HEADER_OFFSET_MAGIC, magicNumber);
		IOUtil.writeShort(headerBytes, HEADER_OFFSET_VERSION, packetVersion);
		IOUtil.writeInt(headerBytes, HEADER_OFFSET_OPCODE, opcode);
		IOUtil.writeInt(headerBytes, HEADER_OFFSET_FLAG, flag);
		IOUtil.writeInt(headerBytes, HEADER_OFFSET_ERROR, errorCode);

		return new ByteArray(headerBytes);
	}

}
