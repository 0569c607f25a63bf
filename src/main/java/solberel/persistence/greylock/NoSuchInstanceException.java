/*
 * Signals a missing instance, keeping its id and a message naming it.
 */
package solberel.persistence.greylock;

public class NoSuchInstanceException
  extends DBException
{

  String _id;

  public NoSuchInstanceException(String id)
  {
    super("No such instance: " + id);
    _id = id;
  }

  public String getId()
  {
    return _id;
  }

}
