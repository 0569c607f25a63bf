/*
 * Supplies AbstractDBSchema with vendor-specific SQL: drop statements for the default tables, no
 * sequencer procedure, and EXEC sp_rename statements for tables, views and columns, with the names
 * placed verbatim between single quotes.
 */
package solberel.persistence.greylock;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import solberel.util.StringUtils;

public class PointbaseDBSchema extends AbstractDBSchema
{
    
    public PointbaseDBSchema(String dbVendor)
    throws Exception
    {
        super(dbVendor);
    }
    
	/**
	* Appends a drop statement for each default table.
	*/
	protected void dropDefaultObjects(Connection con,DBInvoker inv)
	throws SQLException
	{
		// Each table name is quoted before getDropTableSQL sees it, and statements are appended in
		// the collection's iteration order. An empty collection appends nothing.
		Iterator iterator=getDefaultTables(con).iterator();
		String table=null;

		while(iterator.hasNext()) {
			table=StringUtils.surroundWithQuotes( (String) iterator.next());
			inv.append(getDropTableSQL(table));
		}
	}    
    
    /**
     * No sequencer procedure is created for this database.
     */
    public String getCreateSequencerProcedure()
    {
      return null;
    }    
    
    /**
     * For old name o and new name n the output is EXEC sp_rename 'o','n' followed by a newline.
     */
    public String getRenameViewSQL(String oldName,String newName)
    {
      StringBuffer sb=new StringBuffer();
      sb.append("EXEC sp_rename '");
      sb.append(oldName);
      sb.append("','");
      sb.append(newName);
      sb.append("'\n");
      return sb.toString();
    }    
    
    public String getRenameTableSQL(String oldName,String newName)
    {
        StringBuffer sb=new StringBuffer();
        sb.append("EXEC sp_rename '");
        sb.append(oldName);
        sb.append("','");
        sb.append(newName);
        sb.append("'\n");
        return sb.toString();
    }
    
    /**
     * The new name comes first in the parameters, even though the old name comes first in the
     * statement.
     */
    public String getRenameColumnSQL(String newName,String oldName,String table)
    {
      StringBuffer sb=new StringBuffer(" EXEC sp_rename '");
      sb.append(table);
      sb.append(".[");
      sb.append(oldName);
      sb.append("]','");
      sb.append(newName);
      sb.append("',");
      sb.append(" 'COLUMN' ");
      return sb.toString();
    }    
    
}
