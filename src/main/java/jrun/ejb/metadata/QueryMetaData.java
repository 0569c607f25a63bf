/*
 * Holds one query of an entity bean as read from the descriptor: the query-method element, the
 * result-type-mapping value and the EJB-QL text. The method part is a QueryMethodMetaData that is
 * filled in further at deployment, while this class only stores and hands back its parts.
 */
package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * A query of an entity bean: its method and its EJB-QL.
 */
public class QueryMetaData extends XMLMetaData
{
   private QueryMethodMetaData queryMethodMetaData;
   private String resultTypeMapping;
   private String ejbql;

   /**
    * The acronyms match the capitals of setEJBQL and getEJBQL below.
    */
   public QueryMetaData()
   {
      addAcronym("EJB");
      addAcronym("QL");
   }

   public QueryMethodMetaData getQueryMethodMetaData()
   {
      return queryMethodMetaData;
   }

   public void setQueryMethodMetaData(QueryMethodMetaData queryMethodMetaData)
   {
      this.queryMethodMetaData = queryMethodMetaData;
   }

   /**
    * The query-method element.
    */
   public void setQueryMethod(QueryMethodMetaData queryMethodMetaData)
   {
      this.queryMethodMetaData = queryMethodMetaData;
   }

   public void setResultTypeMapping(String resultTypeMapping)
   {
      this.resultTypeMapping = resultTypeMapping;
   }

   public String getEJBQL()
   {
      return ejbql;
   }

   public void setEJBQL(String ejbql)
   {
      this.ejbql = ejbql;
   }
}
