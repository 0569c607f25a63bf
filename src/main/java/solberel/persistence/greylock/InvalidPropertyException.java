/*
 * Exception for a property value that does not fit its instance. The id and type name go to the
 * superclass constructor, while the property name and its expected type name are kept here, with
 * an optional cause.
 */
package solberel.persistence.greylock;

/**
 * Adds the property name and its expected type name to the id and type name.
 */
public class InvalidPropertyException
  extends ObjectPersistenceException
{

  private String _propertyName;

  private String _propertyTypeName;

  /**
   * Leaves both property fields null.
   */
  public InvalidPropertyException()
  {
    super();
  }

  public InvalidPropertyException(String id, String typeName, String propertyName, String propertyTypeName)
  {
    super(id,typeName);
    _propertyName=propertyName;
    _propertyTypeName=propertyTypeName;
  }

  public InvalidPropertyException(String id, String typeName, String propertyName, String propertyTypeName, Throwable th)
  {
    super(id,typeName,th);
    _propertyName=propertyName;
    _propertyTypeName=propertyTypeName;
  }

  public String getPropertyName()
  {
    return _propertyName;
  }

  public String getPropertyTypeName()
  {
    return _propertyTypeName;
  }

}
