package solberel.persistence.greylock;

/**
 * Checked exception of the persistence layer; a cause given at construction is kept.
 */
public class DBException
  extends Exception
{

  public DBException()
  {
    super();
  }

  public DBException(String msg)
  {
    super(msg);
  }

  public DBException(Throwable th)
  {
    super(th);
  }

}
