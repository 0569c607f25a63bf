package solberel.persistence;

import solberel.xml.XMLMetaData;

/**
 * What a store manager needs to persist one bean: the data source it stores into.
 */
public class StoreManagerMetaData extends XMLMetaData
{
   private String dataSource;

   public String getDataSource()
   {
      return dataSource;
   }

   public void setDataSource(String dataSource)
   {
      this.dataSource = dataSource;
   }
}
