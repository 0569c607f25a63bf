package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * One role of a relationship: its bean, multiplicity and CMR field (none when the relationship
 * cannot be navigated from this side).
 */
public class EJBRelationshipRoleMetaData extends XMLMetaData
{
   private String multiplicity;
   private RelationshipRoleSourceMetaData relationshipRoleSourceMetaData;
   private CMRFieldMetaData cmrFieldMetaData;
   private transient EntityMetaData owner;
   private transient EJBRelationshipRoleMetaData partner;

   public EJBRelationshipRoleMetaData()
   {
      addAcronym("CMR");
   }

   public String getMultiplicity()
   {
      return multiplicity;
   }

   public void setMultiplicity(String multiplicity)
   {
      this.multiplicity = multiplicity;
   }

   public RelationshipRoleSourceMetaData getRelationshipRoleSourceMetaData()
   {
      return relationshipRoleSourceMetaData;
   }

   public void setRelationshipRoleSource(RelationshipRoleSourceMetaData relationshipRoleSourceMetaData)
   {
      this.relationshipRoleSourceMetaData = relationshipRoleSourceMetaData;
   }

   public CMRFieldMetaData getCMRFieldMetaData()
   {
      return cmrFieldMetaData;
   }

   public void setCMRField(CMRFieldMetaData cmrFieldMetaData)
   {
      this.cmrFieldMetaData = cmrFieldMetaData;
   }

   /**
    * The entity bean of this role, set by EJBRelationMetaData.init().
    */
   public EntityMetaData getOwner()
   {
      return owner;
   }

   /**
    * The other role of the relationship.
    */
   public EJBRelationshipRoleMetaData getPartner()
   {
      return partner;
   }

   void setOwner(EntityMetaData owner, EJBRelationshipRoleMetaData partner)
   {
      this.owner = owner;
      this.partner = partner;
   }
}
