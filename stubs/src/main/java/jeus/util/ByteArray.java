// Stand-in for the application-server platform: a range of a byte array, sent as that range only.
package jeus.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class ByteArray implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient byte[] data;
    private transient int offset;
    private transient int length;

    public ByteArray(byte[] data) {
        this(data, 0, data.length);
    }

    /** Keeps the reference: later writes into the range show through. */
    public ByteArray(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getArray() {
        if (offset == 0 && length == data.length) {
            return data;
        }
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public int getLength() {
        return length;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(length);
        out.write(data, offset, length);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        length = in.readInt();
        data = new byte[length];
        in.readFully(data);
    }
}
