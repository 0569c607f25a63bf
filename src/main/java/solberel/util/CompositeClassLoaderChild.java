package solberel.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A module's class loader, to which more URLs can be added.
 */
public class CompositeClassLoaderChild extends URLClassLoader {

    public CompositeClassLoaderChild(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void addURLs(URL[] urls) {
        for (int i = 0; i < urls.length; i++)
            addURL(urls[i]);
    }
}
