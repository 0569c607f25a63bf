package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * The entity bean that takes part in a relationship role (relationship-role-source).
 */
public class RelationshipRoleSourceMetaData extends XMLMetaData
{
   private String ejbName;

   public RelationshipRoleSourceMetaData()
   {
      addAcronym("EJB");
   }

   public String getEJBName()
   {
      return ejbName;
   }

   public void setEJBName(String ejbName)
   {
      this.ejbName = ejbName;
   }
}
