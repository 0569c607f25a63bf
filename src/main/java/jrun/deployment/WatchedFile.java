package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

import jrun.j2ee.J2EEModuleFactory;

import solberel.util.URLUtil;

/**
 *  The WatchedFile class determines whether the file it partners with
 *  has changed by taking a unique identifier of the file at the creation
 *  time of this class and comparing it to the identifier taken on later calls.
 */
class WatchedFile extends WatchedDeployment
 {
  private File file;
  private long lastChangedTime;

  public WatchedFile(URL url, File file, Collection modules, J2EEModuleFactory factory, File tempFile) throws IOException
  {
    super(url, modules, factory, tempFile);

    this.file = file;
    // The baseline is read once and never updated, so changed() keeps returning true after the
    // first change until a new instance is made.
    lastChangedTime = URLUtil.getUniqueFileIdentifier(file);
  }


  /**
   * Determines if the file this object points to has been modified or removed
   */
  public boolean changed() throws IOException
  {
    boolean changed = false;

    // A deleted file counts as a change without its identifier being read.
    if (!file.exists()) {
      changed = true;
    } else {
      // get the current unique identifier of the file
      long newChangedTime = URLUtil.getUniqueFileIdentifier(file);

      // check to see if the identifier is different then the original on creation of this class
      if (lastChangedTime != newChangedTime) {
	 changed = true;
      }
    }

    return changed;
  }

  /**
   * Two watched files are equal when their URLs match
   */
  public boolean equals(Object object)
  {
    boolean result = false;

    if (object instanceof WatchedFile) {
      WatchedFile watchedFile = (WatchedFile) object;

      if (watchedFile.toString().equals(toString())) {
        result = true;
      }
    }

    return result;
  }

  /**
   * This method will return a boolean indicating whether the
   * file this object points to exists
   */
  public boolean exists()
  {
    // Checks the path taken from the URL, not the file given to the constructor.
    boolean exists = new File(getURL().getFile()).exists();

    return exists;
  }
}
