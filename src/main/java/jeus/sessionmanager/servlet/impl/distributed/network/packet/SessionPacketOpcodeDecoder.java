package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.util.HashMap;

import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;

public class SessionPacketOpcodeDecoder implements SessionNetworkConstants {
	public static final HashMap<Integer, String> OP_CODES = new HashMap<Integer, String>();

	static {
		updateOpcode(5, "PING_REQ");
		updateOpcode(257, "FIND_SESSION");
		updateOpcode(258, "REMOVE_SESSION");
		updateOpcode(259, "BACKUP_SESSION");
		updateOpcode(260, "REQUEST_DUMP_BACKUP");

		// These follow the same offsets by hand: 261 + 65536 = 65797 and 261 + 131072 = 131333.
		OP_CODES.put(new Integer(261), "FAIL_BACK_SESSION");
		OP_CODES.put(new Integer(262), "REQUEST_FAIL_BACK");

		OP_CODES.put(new Integer(65797), "FAIL_BACK_SESSION_REPLY");
		OP_CODES.put(new Integer(65798), "REQUEST_FAIL_BACK_REPLY");

		OP_CODES.put(new Integer(131333), "FAIL_BACK_SESSION_ERROR_REPLY");
		OP_CODES.put(new Integer(131334), "REQUEST_FAIL_BACK_ERROR_REPLY");
	}

	/**
	 * A reply code is base + 65536 and an error reply is base + 131072, e.g. 257 also registers
	 * 65793 and 131329.
	 */
	private static void updateOpcode(int opcode, String opString) {
		OP_CODES.put(opcode, opString);
		OP_CODES.put(opcode + 65536, opString + "_REPLY");
		OP_CODES.put(opcode + 131072, opString + "_ERROR_REPLY");
	}

	/**
	 * Returns null for an opcode that was never registered.
	 */
	public static String decode(int opcode) {
		return OP_CODES.get(opcode);
	}
}
