package jrun.ejb.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jrun.deployment.DeploymentException;

import solberel.util.ClassUtil;
import solberel.util.RB;
import solberel.xml.XMLMetaData;

/**
 * A container-managed field of an entity bean (cmp-field), bound to the bean class's field.
 */
public class CMPFieldMetaData extends XMLMetaData
{
   private String fieldName;
   private transient Field field;

   public String getFieldName()
   {
      return fieldName;
   }

   public void setFieldName(String fieldName)
   {
      this.fieldName = fieldName;
   }

   public String getName()
   {
      return fieldName;
   }

   public void setName(String name)
   {
      fieldName = name;
   }

   public Field getField()
   {
      return field;
   }

   /**
    * Binds the field: the bean class must have a public field of this name.
    */
   public void init(Class beanClass)
      throws DeploymentException
   {
      field = ClassUtil.getField(beanClass, fieldName);
      if ((field == null) || !Modifier.isPublic(field.getModifiers())) {
         throw new DeploymentException(RB.getString(this, "CMPFieldMetaData.FieldNotFound",
                                                    fieldName, beanClass.getName()));
      }
   }
}
