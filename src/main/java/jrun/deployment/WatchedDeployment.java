/*
 * Holds the URL, J2EE module collection, module factory and temp file recorded for one watched
 * deployment, and leaves the change and existence checks to subclasses.
 */
package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import jrun.j2ee.J2EEModuleFactory;

abstract class WatchedDeployment
 {
  private URL    url;
  private Collection modules;
  private File tempFile;
  private J2EEModuleFactory factory;

  public WatchedDeployment(URL url, Collection modules, J2EEModuleFactory factory, File tempFile)
  {
    this.url     = url;
    this.modules  = modules;
    this.factory = factory;
    this.tempFile= tempFile;
  }

  public J2EEModuleFactory getFactory()
  {
    return factory;
  }

  public abstract boolean changed() throws IOException;

  public abstract boolean exists() throws IOException;

  public File getTempFile()
  {
    return tempFile;
  }

  public URL getURL()
  {
    return url;
  }

  public Iterator getJ2EEModules()
  {
    // Returns null rather than an empty iterator when no module collection was given, so callers
    // must check before iterating.
    return modules == null ? null : modules.iterator();
  }

  public int hashCode()
  {
    // Hashes the URL's string form, so deployments whose URLs print the same share a hash code.
    return url.toString().hashCode();
  }

  public String toString()
  {
    return url.toString();
  }
}
