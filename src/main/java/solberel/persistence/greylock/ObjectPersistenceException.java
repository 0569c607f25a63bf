/*
 * Abstract base for instance errors that carries an instance id and a type name. The (id,
 * typeName) constructor relies on DBException's no-argument constructor. The id and type name stay
 * null unless they are given to a constructor or set through the setters.
 */
package solberel.persistence.greylock;

public abstract class ObjectPersistenceException
  extends DBException
{

  private String _id;
  private String _typeName;

  public ObjectPersistenceException() {
    super();
  }

  public ObjectPersistenceException(Throwable th)
  {
    super(th);
  }

  public ObjectPersistenceException(String id,String typeName)
  {
    _id=id;
    _typeName=typeName;
  }

  public ObjectPersistenceException(String id,String typeName, Throwable th)
  {
    super(th);
    _id=id;
    _typeName=typeName;
  }

  public String getId()
  {
    return _id;
  }

  public String getTypeName()
  {
    return _typeName;
  }

  public void setId(String id)
  {
    _id=id;
  }

  public void setTypeName(String typeName)
  {
    _typeName=typeName;
  }

}
