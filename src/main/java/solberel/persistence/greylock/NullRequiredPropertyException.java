/*
 * Marks a required property that held null. Every constructor hands the instance id, type name,
 * property name, property type name and optional cause straight to InvalidPropertyException.
 */
package solberel.persistence.greylock;

public class NullRequiredPropertyException
  extends InvalidPropertyException
{

  public NullRequiredPropertyException()
  {
    super();
  }

  public NullRequiredPropertyException(String id, String typeName, String propertyName, String propertyTypeName)
  {
    super(id, typeName, propertyName, propertyTypeName);
  }

  public NullRequiredPropertyException(String id, String typeName, String propertyName, String propertyTypeName, Throwable th)
  {
    super(id,typeName,propertyName,propertyTypeName,th);
  }

}
