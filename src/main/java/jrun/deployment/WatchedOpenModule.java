package jrun.deployment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jrun.j2ee.J2EEModuleFactory;

class WatchedOpenModule extends WatchedDeployment
 {
  private File file;
  private Map resourceMap;

  public WatchedOpenModule(URL url, File file, Collection modules, J2EEModuleFactory factory, Collection resources) throws IOException
  {
    // Open modules have no temp file.
    super(url, modules, factory, null);
    this.file = file;
    // A null collection watches nothing, so changed() always returns false.
    if (resources == null) {
       resources = new ArrayList();
    }

    initResourceMap(resources);
  }

  /**
   * Record the last modified time of each resource URL in a hash map.
   */
  private void initResourceMap(Collection resources)
  {
    // Twice the size keeps the map under the default load factor, so it is not resized while
    // filling.
    resourceMap = new HashMap(resources.size() * 2);
    for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
        URL url = (URL) iterator.next();
        File file = new File(url.getFile());
        // A resource already missing here records 0, but changed() checks existence before
        // comparing times, so it is reported as changed.
        long lastChangedTime = file.lastModified();
        resourceMap.put(url, new Long(lastChangedTime));
     }
  }



  /**
   * Determines if any of the watched resources has been modified or removed
   */
  public boolean changed() throws IOException
  {
    boolean changed = false;

    if (resourceMap != null) {
       // Stops at the first missing or retimed resource. Baselines are never updated, so a change
       // stays reported.
       for (Iterator iterator = resourceMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            URL url = (URL) entry.getKey();
            File file = new File(url.getFile());
            if (!file.exists()) {
               changed = true;
               break;
            }
            long lastChangedTime = file.lastModified();
            Long previousLastChangedTime = (Long) entry.getValue();
            if (previousLastChangedTime.longValue() != lastChangedTime) {
               changed = true;
               break;
            }
       }
    }

    return changed;
  }

  /**
   * Two watched modules are equal when their URLs match
   */
  public boolean equals(Object object)
  {
    boolean result = false;

    if (object instanceof WatchedOpenModule) {
      WatchedOpenModule watchedOpenModule = (WatchedOpenModule) object;

      if (watchedOpenModule.toString().equals(toString())) {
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
    // Checks the module URL itself, not the watched resources.
    boolean exists = new File(getURL().getFile()).exists();

    return exists;
  }
}
