/*
 * Adds a name property, stored in dbname, to the JDBC pool metadata it extends.
 */
package jrun.deployment.resource;

import jrun.sql.pool.JDBCPoolMetaData;

public class DataSourceMetaData extends JDBCPoolMetaData
{
  private String dbname;

  public String getName()
  {
    return dbname;
  }

  public void setName(String dbname)
  {
    this.dbname = dbname;
  }
}
