package solberel.persistence.greylock;

/**
 * Checked exception. The message is "No such type: " plus the name, which is also kept for
 * getTypeName.
 */
public class NoSuchTypeException
  extends Exception
{

  String _typeName;

  public NoSuchTypeException(String tname)
  {
    super(new StringBuffer().append("No such type: ").append(tname).toString());
    _typeName=tname;
  }

  public NoSuchTypeException(String tname, Throwable th)
  {
    super(new StringBuffer().append("No such type: ").append(tname).toString(),th);
    _typeName=tname;
  }

  public String getTypeName()
  {
    return _typeName;
  }
}
