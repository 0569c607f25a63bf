package solberel.persistence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The JDBC mappings of a bean: its table and the column of each persistent field.
 */
public class JDBCMappingsMetaData extends StoreManagerMetaData
{
   private String table;
   private Map columns = new HashMap();

   public String getTable()
   {
      return table;
   }

   public void setTable(String table)
   {
      this.table = table;
   }

   public String getColumn(String fieldName)
   {
      return (String) columns.get(fieldName);
   }

   public void setColumn(String fieldName, String column)
   {
      columns.put(fieldName, column);
   }

   /**
    * Completes the mappings: the table, data source and columns left unset default to the given
    * table, the given data source and the field names.
    */
   public void init(String defaultTable, String defaultDataSource, List fieldNames)
   {
      if (table == null) {
         table = defaultTable;
      }
      if (getDataSource() == null) {
         setDataSource(defaultDataSource);
      }
      Iterator iterator = fieldNames.iterator();
      while (iterator.hasNext()) {
         String fieldName = (String) iterator.next();
         if (getColumn(fieldName) == null) {
            setColumn(fieldName, fieldName);
         }
      }
   }
}
