package solberel.util;

import java.io.File;

public class URLUtil {

    /**
     * A number that changes when the file changes: its last-modified time, or 0 when it is gone.
     */
    public static long getUniqueFileIdentifier(File file) {
        return file.lastModified();
    }
}
