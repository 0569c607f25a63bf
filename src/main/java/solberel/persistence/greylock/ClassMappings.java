/*
 * Static table from key to fully qualified class name, filled once at class load; all three vendor
 * keys name the same table-based sequencer.
 */
package solberel.persistence.greylock;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class names by key; SequencerFactory looks up "<VENDOR>_SEQUENCER".
 */
public class ClassMappings
{

  public static Map mappings=new HashMap();

  static {
    mappings.put("ORACLE_SEQUENCER","solberel.persistence.greylock.TableSequencer");
    mappings.put("POINTBASE_SEQUENCER","solberel.persistence.greylock.TableSequencer");
    mappings.put("SQLSERVER_SEQUENCER","solberel.persistence.greylock.TableSequencer");
  }

}
