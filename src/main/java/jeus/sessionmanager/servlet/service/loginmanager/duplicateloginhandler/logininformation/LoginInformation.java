/*
 * Holds one login record (scope, user ID, session ID and a remove flag) and converts it to and
 * from a length-prefixed byte layout. writeInformation encodes either a preset byte array or the
 * fields. The list overload appends the result and reports its size. readLoginInformation parses
 * the same layout back into the fields and returns how many bytes it consumed.
 */
package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;
import jeus.util.stream.SessionByteArrayOutputStream;

public class LoginInformation {
	public static JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

	private String scope;
	private String userId;
	private String sessionId;	
	/**
	 * When non-null, writeInformation emits these bytes verbatim instead of encoding the fields;
	 * readLoginInformation and the setters do not change it.
	 */
	private ByteArray serializedInformation;
	/**
	 * Serialized and exposed by isRemove; isRemoved does not read it and depends only on sessionId
	 * being null.
	 */
	private boolean remove;

	public LoginInformation() { 
	}
			
	public LoginInformation(String scope, String userId, String sessionId) {
		this.scope = scope;
		this.userId = userId;
		this.sessionId = sessionId;
		this.remove = false;
	}
	
	public LoginInformation(String scope, String userId, String sessionId, boolean remove) {
		this.scope = scope;
		this.userId = userId;
		this.sessionId = sessionId;
		this.remove = remove;
	}
	
	public String getScope() {
		return scope;
	}
			
	/**
	 * Joins scope and user ID with a dot, e.g. scope "app" and user "kim" give "app.kim"; a null
	 * part is appended as the text "null".
	 */
	public Object getKey() {
		return new StringBuffer().append(scope).append(".").append(userId).toString();
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;	
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public boolean isRemoved() {
		return sessionId == null;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LoginInfo[");
		sb.append("-Scope:"  +	getScope());
		sb.append(" -ID"   	 +	getUserId());
		sb.append("  -session+" +	getSessionId());
		sb.append("]");
		return sb.toString();
	}

	private void writeInformation(SessionByteArrayOutputStream out) throws Exception {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(out);
			if(serializedInformation != null) {
				dos.write(serializedInformation.getArray());
			}else {
				// Layout: int length then bytes for scope, userId and sessionId in that order,
				// then one boolean byte; getBytes() uses the platform default charset, so reader
				// and writer must share it, and a null field throws here, which is logged and
				// rethrown.
				dos.writeInt(this.scope.getBytes().length);
				dos.write(this.scope.getBytes());
				dos.writeInt(this.userId.getBytes().length);
				dos.write(this.userId.getBytes());
				dos.writeInt(this.sessionId.getBytes().length);
				dos.write(this.sessionId.getBytes());
				dos.writeBoolean(this.remove);
			}
		} catch(Exception e) {
			if (logger.isLoggable(JeusMessage_LoginManager._45212_LEVEL)) {
				logger.log(JeusMessage_LoginManager._45212_LEVEL, JeusMessage_LoginManager._45212, e);
			}
			throw e;
		} finally {
			if (dos != null) {
				try { dos.close(); } catch (IOException ex) { }
			}
		}
	}
			
	public ByteArray writeInformation() {
		SessionByteArrayOutputStream out = new SessionByteArrayOutputStream();
		out.reset();
		try {
			writeInformation(out);
		}
		catch (Exception e) {
			// Any encoding failure turns into null rather than an exception, so callers must check
			// the result.
			return null;
		}
		return new ByteArray(out.getByteArray(), 0, out.getCount());
	}
		
	/**
	 * Adds nothing and returns 0 when encoding failed; otherwise it appends the bytes and returns
	 * their length.
	 */
	public int writeInformation(List<ByteArray> list){
		ByteArray data = writeInformation();
		if (data != null) {
			list.add(data);
			return data.getLength(); 
		}
		return 0;
	}

	/**
	 * Returns the bytes consumed, 4 plus the byte length for each string, plus 1 for the flag;
	 * e.g. scope "ab", user "c", session "def" give 4+2+4+1+4+3+1 = 19.
	 */
	public int readLoginInformation(ByteArray data) throws Exception{
		DataInputStream in = null;
		int count = 0;
		int bsize = 0;
		byte[] value = null;
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(data.getArray());
			in = new DataInputStream(bin);
			bsize = in.readInt();
			count += 4;
			// A zero or negative length is rejected for each of the three strings, so an empty
			// field cannot be read back.
			if (bsize <= 0)
				throw new Exception("invalid id length");
			value = new byte[bsize];
			// readFully throws EOFException when fewer bytes remain than the length claims; the
			// catch below logs it and rethrows.
			in.readFully(value);
			count += bsize;
			scope = new String(value);
			
			bsize = in.readInt();
			count += 4;
			if (bsize <= 0)
				throw new Exception("invalid id length");
			value = new byte[bsize];
			in.readFully(value);
			count += bsize;
			userId = new String(value);
			
			bsize = in.readInt();
			count += 4;
			if (bsize <= 0)
				throw new Exception("invalid id length");
			value = new byte[bsize];
			in.readFully(value);
			count += bsize;
			sessionId = new String(value);					
			
			this.remove = in.readBoolean();	
			count++;
		}
		catch (Exception e) {
			if (logger.isLoggable(JeusMessage_Session_Default.SessionDeserializeFailed_8010_LEVEL)) {
				logger.log(JeusMessage_Session_Default.SessionDeserializeFailed_8010_LEVEL,
						JeusMessage_Session_Default.SessionDeserializeFailed_8010, e);
			}
			throw e;
		}
		finally {
			if (in != null) {
				try { in.close(); }
				catch(IOException e) { /* skip */ }
			}
		}
		// Reached only when all fields were read; on failure the fields already assigned keep
		// their new values.
		return count;
	}

	public ByteArray getSerializedInformation() {
		return this.serializedInformation;
	}

	public void setSerializedInformation(ByteArray serializedInformation) {
		this.serializedInformation = serializedInformation;
	}

	public boolean isRemove() {
		return remove;
	}
}
