/*
 * Operations to create, delete, update, read and list type definitions through a caller-supplied
 * Connection. Delete, update and read declare NoSuchTypeException for an unknown type id.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.util.Collection;

public interface TypePersistence
{
  void createType(DBTypeDef tDef, Connection con)
  throws Exception ;

  void deleteType(String typeId, Connection con)
  throws Exception, NoSuchTypeException;

  void updateType(DBTypeUpdate tu,Connection con)
  throws Exception, NoSuchTypeException ;

  DBTypeDef getType(String typeId,Connection con)
  throws Exception, NoSuchTypeException ;

  public Collection listTypes(Connection con)
  throws Exception ;
}
