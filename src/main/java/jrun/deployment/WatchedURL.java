package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;

import solberel.resource.ResourceURLStreamHandler;

/*

    The WatchedURL class determines whether the URL it is watching has
    changed by comparing the last-modified time of its connection.

 */

class WatchedURL extends WatchedDeployment
 {
  private long originalLastChangedTime;
  private long pointerLastChangedTime;
  private URLConnection watchedURL;


  public WatchedURL(URL url, Collection modules, J2EEModuleFactory factory, File tempFile) throws IOException
  {
    super(url, modules, factory, tempFile);

    // file URLs are opened through the resource stream handler
    URLStreamHandler ush = new ResourceURLStreamHandler();
    // File URLs are rebuilt on the resource stream handler. The rebuilt URL keeps that handler, so
    // exists() and toString() use it too.
    if ("file".equals(url.getProtocol())) {
      this.watchedURL = new URL("file", null, 0, url.getFile(), ush).openConnection();
    } else {
      this.watchedURL = url.openConnection();
    }

    /* find the timestamp for the last-modified attribute of this handle.
     */
    originalLastChangedTime = getTimeStamp();
  }


  long getTimeStamp() throws IOException
  {
    // URLConnection returns 0 when the time is unknown, so such a resource never reports a change.
    // A connection reads its headers once, so each look opens a new one; an HTTP one is closed.
    watchedURL = watchedURL.getURL().openConnection();
    long time = watchedURL.getLastModified();
    if (watchedURL instanceof HttpURLConnection)
      ((HttpURLConnection) watchedURL).disconnect();
    return time;
  }

  /**
   * Determines if the resource this object points to has modified
   */
  public boolean changed() throws IOException
  {
    boolean changed = false;

    changed = (originalLastChangedTime != getTimeStamp()) ? true : false;

    return changed;
  }

  /**
   * Two watched URLs are equal when their URLs match
   */
  public boolean equals(Object otherURL)
  {
    boolean result = false;

    if (otherURL instanceof WatchedURL) {
      WatchedURL watchedURL = (WatchedURL) otherURL;

      if (watchedURL.toString().equals(toString())) {
        result = true;
      }
    }

    return result;
  }

  /**
   * This method will return a boolean indicating whether the
   * URL this object points to exists
   */
  public boolean exists()
  {
    boolean exists;
    try {
      // Opens a new connection on each call and closes its stream; any IOException counts as missing.
      watchedURL.getURL().openStream().close();
      exists = true;
    } catch (IOException ioException) {
      exists = false;
    }

    return exists;
  }

  public String toString()
  {
    return watchedURL.getURL().toString();
  }
}
