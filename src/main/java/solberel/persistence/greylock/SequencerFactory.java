/*
 * Creates a Sequencer by reflection. The type, upper-cased and suffixed with _SEQUENCER, is looked
 * up in ClassMappings.mappings to get a class name, and that class's constructor is called with
 * the given arguments. An exception thrown inside the constructor is rethrown as a DBException
 * around the original cause; any other failure becomes a DBSequencerException.
 */
package solberel.persistence.greylock;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.sql.DataSource;

public class SequencerFactory
{

  public static Sequencer getSequencer(String type, String name, DataSource ds, int increment)
    throws Exception
  {
    try {
      // Type oracle looks up the key ORACLE_SEQUENCER. A null or unloadable class name fails
      // inside the try, so it surfaces as DBSequencerException.
      Class sequencerClass=Class.forName((String) ClassMappings.mappings.get(type.toUpperCase() + "_SEQUENCER"));
      // The class needs a public (String, DataSource, int) constructor.
      Class[] classArgs={ String.class, DataSource.class, int.class };
      Object[] args={ name, ds, new Integer(increment) };
      Constructor cons=sequencerClass.getConstructor(classArgs);
      return (Sequencer) cons.newInstance(args);
    }
    catch(InvocationTargetException e)
    {
      throw new DBException(e.getTargetException());
    }
    catch(Exception e) {
      throw new DBSequencerException(e);
    }
  }

  public static Sequencer getSequencer(String type, String name, DataSource ds, int increment, boolean bigint)
    throws Exception
  {
    try {
      Class sequencerClass=Class.forName((String) ClassMappings.mappings.get(type.toUpperCase() + "_SEQUENCER"));
      // This overload also needs the constructor to take a trailing boolean parameter.
      Class[] classArgs={ String.class, DataSource.class, int.class, boolean.class };
      Object[] args={ name, ds, new Integer(increment), new Boolean(bigint) };
      Constructor cons=sequencerClass.getConstructor(classArgs);
      return (Sequencer) cons.newInstance(args);
    }
    catch(InvocationTargetException e)
    {
      throw new DBException(e.getTargetException());
    }
    catch(Exception e) {
      throw new DBSequencerException(e);
    }
  }

}
