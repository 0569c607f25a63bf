package solberel.persistence.greylock;

/**
 * The key of a stored instance, as ObjectPersistence takes it.
 */
public class InstancePK
{

}
