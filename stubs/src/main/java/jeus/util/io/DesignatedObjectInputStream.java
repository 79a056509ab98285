// Stand-in for the application-server platform: an object stream that resolves classes through a given loader.
package jeus.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class DesignatedObjectInputStream extends ObjectInputStream {
    private final ClassLoader loader;

    public DesignatedObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
        super(in);
        this.loader = loader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (loader != null) {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                // fall back to the default resolution
            }
        }
        return super.resolveClass(desc);
    }
}
