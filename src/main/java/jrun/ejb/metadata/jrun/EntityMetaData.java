package jrun.ejb.metadata.jrun;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.ejb.metadata.CMPFieldMetaData;

import solberel.persistence.JDBCMappingsMetaData;
import solberel.xml.XMLMetaData;

/**
 * The server's own settings for an entity bean: its JDBC mappings (CMP 1.x), commit option and
 * always-dirty flag.
 */
public class EntityMetaData extends XMLMetaData
{
   private jrun.ejb.metadata.EntityMetaData entityMetaData;
   private JDBCMappingsMetaData jdbcMappingsMetaData;
   private String commitOption;
   private boolean alwaysDirty;

   public EntityMetaData(jrun.ejb.metadata.EntityMetaData entityMetaData)
   {
      this.entityMetaData = entityMetaData;
   }

   public JDBCMappingsMetaData getJDBCMappingsMetaData()
   {
      return jdbcMappingsMetaData;
   }

   public void setJDBCMappingsMetaData(JDBCMappingsMetaData jdbcMappingsMetaData)
   {
      this.jdbcMappingsMetaData = jdbcMappingsMetaData;
   }

   public String getCommitOption()
   {
      return commitOption;
   }

   public void setCommitOption(String commitOption)
   {
      this.commitOption = commitOption;
   }

   public boolean isAlwaysDirty()
   {
      return alwaysDirty;
   }

   public void setAlwaysDirty(boolean alwaysDirty)
   {
      this.alwaysDirty = alwaysDirty;
   }

   /**
    * Maps the bean's CMP fields: by default onto a table named after the bean, in the EJB jar's
    * default data source, one column per field of the field's name.
    */
   public void initJDBCMappings()
   {
      if (jdbcMappingsMetaData == null) {
         jdbcMappingsMetaData = new JDBCMappingsMetaData();
      }
      List fieldNames = new ArrayList();
      Iterator iterator = entityMetaData.getCMPFields();
      while (iterator.hasNext()) {
         fieldNames.add(((CMPFieldMetaData) iterator.next()).getFieldName());
      }
      jdbcMappingsMetaData.init(entityMetaData.getEJBName(), entityMetaData.getDefaultDataSource(),
                                fieldNames);
   }
}
