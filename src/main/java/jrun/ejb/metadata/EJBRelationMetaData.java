package jrun.ejb.metadata;

import java.util.ArrayList;
import java.util.List;

import jrun.deployment.DeploymentException;

import solberel.util.RB;
import solberel.xml.XMLMetaData;

/**
 * A relationship between two entity beans (ejb-relation): its first role is the source, its
 * second the sink.
 */
public class EJBRelationMetaData extends XMLMetaData
{
   private List roles = new ArrayList();

   public EJBRelationMetaData()
   {
      addAcronym("EJB");
   }

   public void addEJBRelationshipRole(EJBRelationshipRoleMetaData role)
   {
      roles.add(role);
   }

   public EJBRelationshipRoleMetaData getSourceEJBRelationshipRoleMetaData()
   {
      return (EJBRelationshipRoleMetaData) roles.get(0);
   }

   public EJBRelationshipRoleMetaData getSinkEJBRelationshipRoleMetaData()
   {
      return (EJBRelationshipRoleMetaData) roles.get(1);
   }

   /**
    * Gives each role its entity bean and partner, and the relationship to both beans.
    */
   public void init(EJBJarMetaData ejbJarMetaData)
      throws DeploymentException
   {
      for (int i = 0; i < 2; i++) {
         EJBRelationshipRoleMetaData role = (EJBRelationshipRoleMetaData) roles.get(i);
         String ejbName = role.getRelationshipRoleSourceMetaData().getEJBName();
         Object owner = ejbJarMetaData.getEnterpriseBean(ejbName);
         if (!(owner instanceof EntityMetaData)) {
            throw new DeploymentException(RB.getString(this, "EJBRelationMetaData.NoEntity", ejbName));
         }
         role.setOwner((EntityMetaData) owner, (EJBRelationshipRoleMetaData) roles.get(1 - i));
         ((EntityMetaData) owner).addRelationship(this);
      }
   }
}
