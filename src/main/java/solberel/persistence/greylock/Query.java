package solberel.persistence.greylock;

/**
 * A query over the instances of one type, as ObjectPersistence takes it.
 */
public class Query
{

}
