// Stand-in for the application-server platform: a byte stream whose buffer can be read and patched in place.
package jeus.util.stream;

import java.io.ByteArrayOutputStream;

import jeus.util.io.IOUtil;

public class SessionByteArrayOutputStream extends ByteArrayOutputStream {
    public byte[] getByteArray() {
        return buf;
    }

    public int getCount() {
        return count;
    }

    /** Writes 4 big-endian bytes at pos; the count stays. */
    public void writeInt(int pos, int value) {
        IOUtil.writeInt(buf, pos, value);
    }
}
