// Stand-in for the application-server platform: file helpers.
package jeus.util.file;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /** Deletes a file, or a directory with all it holds; a missing path is no error. */
    public static void remove(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }
}
