/*
 * Operations for storing, reading, changing, deleting and querying object instances, with instance
 * data passed as Maps and identified by InstancePK. Every method takes the Connection to use from
 * its caller.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

public interface ObjectPersistence
{

  void createInstance(Map iDef, Connection con)
    throws Exception;

  void deleteInstance(InstancePK pk, Connection con)
    throws Exception, NoSuchInstanceException ;

  void updateInstance(Map iDef, Connection con)
    throws Exception, NoSuchInstanceException ;

  Map getInstance(InstancePK pk, Connection con)
    throws Exception, NoSuchInstanceException ;

  InstancePK findInstanceByPrimaryKey(InstancePK pk, Connection con)
    throws Exception, NoSuchInstanceException ;

  Collection findAll(Connection con)
    throws Exception, NoSuchInstanceException ;

  Collection findInstances(Query query, Object[] pvals, Connection con)
    throws Exception ;
}
