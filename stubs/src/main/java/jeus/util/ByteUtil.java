// Stand-in for the application-server platform: big-endian int to bytes and back.
package jeus.util;

import jeus.util.io.IOUtil;

public class ByteUtil {
    public static byte[] convertToByte(int value) {
        byte[] bytes = new byte[4];
        IOUtil.writeInt(bytes, 0, value);
        return bytes;
    }

    public static int convertToInt(byte[] bytes) {
        return IOUtil.readInt(bytes, 0);
    }
}
