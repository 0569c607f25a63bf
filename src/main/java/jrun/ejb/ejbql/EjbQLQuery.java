package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;

/**
 * A parsed EJB-QL query: its SELECT, FROM and WHERE clauses as trees of nodes. Validation binds
 * each identification variable to its bean and each path to what it names.
 */
public class EjbQLQuery
{
   EntityMetaData entityMetaData;
   QueryMetaData queryMetaData;
   boolean distinct;
   Node select;
   List from = new ArrayList();
   Node where;
   Map variables = new HashMap();

   EjbQLQuery(EntityMetaData entityMetaData, QueryMetaData queryMetaData)
   {
      this.entityMetaData = entityMetaData;
      this.queryMetaData = queryMetaData;
   }

   /**
    * A node of the query: an operator, a path, a parameter, a literal or a declaration.
    */
   static class Node
   {
      static final int VALUE = 1;
      static final int ENTITY = 2;
      static final int COLLECTION = 4;

      String type;
      String text;
      List children = new ArrayList();
      int kind = VALUE;
      Class valueClass;

      Node(String type, String text)
      {
         this.type = type;
         this.text = text;
      }

      Node add(Node child)
      {
         children.add(child);
         return this;
      }

      Node child(int index)
      {
         return (Node) children.get(index);
      }
   }
}
