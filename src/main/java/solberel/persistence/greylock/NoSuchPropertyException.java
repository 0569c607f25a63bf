/*
 * Marks a property as absent. Every constructor passes its arguments unchanged to
 * InvalidPropertyException, so the instance id, type, property and expected property type are
 * stored there.
 */
package solberel.persistence.greylock;

public class NoSuchPropertyException
  extends InvalidPropertyException
{

  public NoSuchPropertyException()
  {
    super();
  }

  public NoSuchPropertyException(String id, String typeName, String propertyName, String propertyTypeName)
  {
    super(id, typeName, propertyName, propertyTypeName);
  }

  public NoSuchPropertyException(String id, String typeName, String propertyName, String propertyTypeName, Throwable th)
  {
    super(id,typeName,propertyName,propertyTypeName,th);
  }

}
