/*
 * Maps a URL's path to a local file and serves it through an anonymous URLConnection that asks the
 * file afresh on every call.
 */
package solberel.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;

/**
 * Opens file URLs on the file itself, without caching; a directory has no stream and no length.
 */
public class ResourceURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        // The path is percent-decoded as UTF-8, so "/a%20b.txt" opens "/a b.txt"; URLDecoder also
        // turns "+" into a space.
        final File file = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
        return new URLConnection(url) {
            public void connect() throws IOException {
                // A missing file fails here; getInputStream calls connect each time, so it fails
                // the same way.
                if (!file.exists())
                    throw new FileNotFoundException(file.getPath());
                connected = true;
            }

            public long getLastModified() {
                return file.lastModified();
            }

            public int getContentLength() {
                return file.isDirectory() ? -1 : (int) file.length();
            }

            public InputStream getInputStream() throws IOException {
                connect();
                return file.isDirectory() ? null : new FileInputStream(file);
            }
        };
    }
}
