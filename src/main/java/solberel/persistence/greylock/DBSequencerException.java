package solberel.persistence.greylock;

/**
 * A sequencer could not be found or built.
 */
public class DBSequencerException
  extends DBException
{

  public DBSequencerException(Throwable th)
  {
    super(th);
  }

}
