package solberel.persistence.greylock;

/**
 * A change to a stored type, as TypePersistence takes it.
 */
public class DBTypeUpdate
{

}
