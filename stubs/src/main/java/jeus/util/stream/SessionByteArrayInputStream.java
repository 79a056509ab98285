// Stand-in for the application-server platform: a byte input stream that tells its position.
package jeus.util.stream;

import java.io.ByteArrayInputStream;

public class SessionByteArrayInputStream extends ByteArrayInputStream {
    public SessionByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
    }

    public int getPos() {
        return pos;
    }
}
