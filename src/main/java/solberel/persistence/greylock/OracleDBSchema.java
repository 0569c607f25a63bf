/*
 * Gives AbstractDBSchema its vendor-specific SQL text: no sequencer procedure, and rename
 * statements written as EXEC sp_rename calls with the names placed verbatim between single quotes.
 */
package solberel.persistence.greylock;

public class  OracleDBSchema extends AbstractDBSchema
{
    
    public OracleDBSchema(String dbVendor)
    throws Exception
    {
        super(dbVendor);
    }
    
    public String getCreateSequencerProcedure()
    {
      return null;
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
    
    /**
     * Takes the new name first. For new name n, old name o and table t it yields EXEC sp_rename
     * 't.[o]','n', 'COLUMN' with surrounding spaces and no trailing newline.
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
