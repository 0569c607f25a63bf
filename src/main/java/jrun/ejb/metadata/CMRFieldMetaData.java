/*
 * Keeps a relationship field's cmr-field-name and the reflective Field bound to it; unlike a
 * cmp-field's, this Field is not looked up here but handed in through setField, and stays null
 * until then.
 */
package jrun.ejb.metadata;

import java.lang.reflect.Field;

import solberel.xml.XMLMetaData;

/**
 * A container-managed relationship field (cmr-field) of a relationship role.
 */
public class CMRFieldMetaData extends XMLMetaData
{
   private String cmrFieldName;
   private transient Field field;

   public CMRFieldMetaData()
   {
      addAcronym("CMR");
   }

   public String getCMRFieldName()
   {
      return cmrFieldName;
   }

   public void setCMRFieldName(String cmrFieldName)
   {
      this.cmrFieldName = cmrFieldName;
   }

   public Field getField()
   {
      return field;
   }

   public void setField(Field field)
   {
      this.field = field;
   }
}
