/*
 * Maps opcode numbers to readable names for logging: each base opcode gets three entries, the
 * base, base + REPLY with suffix _REPLY and base + EREPLY with suffix _ERROR_REPLY.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.util.HashMap;

import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;

public class SessionPacketOpcodeDecoder implements SessionNetworkConstants {
	/**
	 * Filled once in the static block; if two sums are equal, the later put overwrites the earlier
	 * name.
	 */
	public static final HashMap<Integer, String> OP_CODES = new HashMap<Integer, String>();

	static {
		updateOpcode(PING_REQ, "PING_REQ");
		updateOpcode(FIND_SESSION, "FIND_SESSION");
		updateOpcode(REMOVE_SESSION, "REMOVE_SESSION");
		updateOpcode(BACKUP_SESSION, "BACKUP_SESSION");
		updateOpcode(REQUEST_DUMP_BACKUP, "REQUEST_DUMP_BACKUP");

		// The fail-back opcodes are entered by hand, following the same three-entry pattern.
		OP_CODES.put(FAIL_BACK_SESSION, "FAIL_BACK_SESSION");
		OP_CODES.put(REQUEST_FAIL_BACK, "REQUEST_FAIL_BACK");

		OP_CODES.put(FAIL_BACK_SESSION + REPLY, "FAIL_BACK_SESSION_REPLY");
		OP_CODES.put(REQUEST_FAIL_BACK + REPLY, "REQUEST_FAIL_BACK_REPLY");

		OP_CODES.put(FAIL_BACK_SESSION + EREPLY, "FAIL_BACK_SESSION_ERROR_REPLY");
		OP_CODES.put(REQUEST_FAIL_BACK + EREPLY, "REQUEST_FAIL_BACK_ERROR_REPLY");
	}

	private static void updateOpcode(int opcode, String opString) {
		OP_CODES.put(opcode, opString);
		OP_CODES.put(opcode + REPLY, opString + "_REPLY");
		OP_CODES.put(opcode + EREPLY, opString + "_ERROR_REPLY");
	}

	public static String decode(int opcode) {
		// Returns null for any number never registered.
		return OP_CODES.get(opcode);
	}
}
