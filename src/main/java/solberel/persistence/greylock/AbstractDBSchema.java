/*
 * Base for vendor-specific SQL: subclasses supply the sequencer procedure and the rename
 * statements. The base drops tables with a plain DROP TABLE and uses JDBC metadata to find which
 * default tables exist.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The SQL that differs between database vendors.
 */
public abstract class AbstractDBSchema
{

  /**
   * The tables of schema.sql.
   */
  static final String[] DEFAULT_TABLES={ "jrun_types", "jrun_props", "jrun_sequencer" };

  private String _dbVendor;

  public AbstractDBSchema(String dbVendor)
    throws Exception
  {
    _dbVendor=dbVendor;
  }

  public abstract String getCreateSequencerProcedure();

  public abstract String getRenameTableSQL(String oldName,String newName);

  public abstract String getRenameViewSQL(String oldName,String newName);

  /**
   * Parameters run new name, old name, table, unlike the order of the rename-table method.
   */
  public abstract String getRenameColumnSQL(String newName,String oldName,String table);

  /**
   * The default tables that exist on the connection's database.
   */
  public Collection getDefaultTables(Connection con)
    throws SQLException
  {
    Collection tables=new ArrayList();
    DatabaseMetaData dbmd=con.getMetaData();
    for (int i=0; i < DEFAULT_TABLES.length; i++) {
      ResultSet rs=null;
      try {
        // The name is a JDBC pattern where "_" matches any one character, so rows for other tables
        // can come back. Column 3 is the table name; the exact, case-sensitive comparison keeps
        // only the real table, and break adds it at most once.
        rs=dbmd.getTables(null,null,DEFAULT_TABLES[i],null);
        while(DBUtils.next(rs)) {
          if (DEFAULT_TABLES[i].equals(DBUtils.getString(rs,3))) {
            tables.add(DEFAULT_TABLES[i]);
            break;
          }
        }
      }
      finally {
        DBUtils.close(rs);
      }
    }
    return tables;
  }

  public String getDropTableSQL(String table)
  {
    return "DROP TABLE " + table;
  }

}
