// Stand-in for the application-server platform: an unbuffered object output stream.
package jeus.util.stream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class DebuggingObjectOutputStream extends ObjectOutputStream {
    public DebuggingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
