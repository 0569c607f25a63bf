/*
 * Signals an unknown type name, keeping the name for getTypeName and putting it in the message,
 * optionally with a cause.
 */
package solberel.persistence.greylock;

public class NoSuchTypeException
  extends Exception
{

  String _typeName;

  public NoSuchTypeException(String tname)
  {
    super("No such type: " + tname);
    _typeName=tname;
  }

  public NoSuchTypeException(String tname, Throwable th)
  {
    super("No such type: " + tname,th);
    _typeName=tname;
  }

  public String getTypeName()
  {
    return _typeName;
  }
}
