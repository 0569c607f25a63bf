package solberel.persistence.greylock;

/**
 * The definition of a stored type; Name is built from its name.
 */
public class DBTypeDef
{

  private String _name;

  public DBTypeDef(String name)
  {
    _name=name;
  }

  public String getName()
  {
    return _name;
  }

}
