package solberel.persistence.greylock;

/**
 * Adds the property type actually found to the InvalidPropertyException fields. The expected type
 * stays in propertyTypeName.
 */
public class WrongTypeException
  extends InvalidPropertyException
{

  private String _invalidPropertyTypeName;

  /**
   * Leaves the invalid type name null until setInvalidPropertyTypeName is called.
   */
  public WrongTypeException()
  {
    super();
  }

    /**
     * Constructs a WrongTypeException for
     * object of type 'typeName' with instance id 'id'. The
     * 'invalidPropertyTypeName' specifies the offending property type found
     * and the 'propertyName' specifies the offensive property instance in
     * that found object. The 'propertyTypeName' specifies the expected type
     * for that property.
     * @param id the id of the instance.
     * @param typeName the type name of the instance.
     * @param invalidPropertyTypeName the invalid type name for the property
     *    instance found
     * @param propertyName the property found in the object but having the wrong
     *    type.
     * @param propertyTypeName the proper type name for the propertyName
     */
  public WrongTypeException(String id, String typeName, String propertyName, String propertyTypeName, String invalidPropertyTypeName)
  {
    super(id, typeName, propertyName, propertyTypeName);
    _invalidPropertyTypeName=invalidPropertyTypeName;
  }

  /**
   * Same as the constructor above, plus a cause passed up to InvalidPropertyException.
   */
  public WrongTypeException(String id, String typeName, String propertyName, String propertyTypeName, String invalidPropertyTypeName, Throwable th)
  {
    super(id,typeName,propertyName,propertyTypeName,th);
    _invalidPropertyTypeName=invalidPropertyTypeName;
  }

  public String getInvalidPropertyTypeName()
  {
    return _invalidPropertyTypeName;
  }

  /**
   * Overwrites the name given at construction; null is accepted.
   */
  public void setInvalidPropertyTypeName(String invalidPropertyTypeName)
  {
    _invalidPropertyTypeName=invalidPropertyTypeName;
  }

}
