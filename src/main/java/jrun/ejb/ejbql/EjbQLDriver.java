/*
 * Turns one query's EJB-QL string into a tree of EjbQLQuery.Node objects by recursive descent, and
 * later checks that tree against the jar's CMP 2.x beans. parse tokenizes the text and fills the
 * query's select, from and where parts. validate first maps each identification variable to its
 * bean, then resolves the select and every condition operand, setting each node's kind and value
 * class. The token list, read position and current query are fields shared by the private methods,
 * so both public methods are synchronized and a driver handles one query at a time. Every problem
 * surfaces as a DeploymentException whose message names the bean and query method.
 */
package jrun.ejb.ejbql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import jrun.deployment.DeploymentException;
import jrun.ejb.ejbql.EjbQLQuery.Node;
import jrun.ejb.metadata.CMPFieldMetaData;
import jrun.ejb.metadata.EJBRelationMetaData;
import jrun.ejb.metadata.EJBRelationshipRoleMetaData;
import jrun.ejb.metadata.EntityMetaData;
import jrun.ejb.metadata.QueryMetaData;

import solberel.util.RB;

/**
 * Parses the EJB-QL of an entity bean's queries and validates them against the abstract schemas
 * of the EJB jar's CMP 2.x beans: SELECT [DISTINCT] OBJECT(v) or a path, FROM schema [AS] v and
 * IN(path) [AS] v, WHERE with AND, OR, NOT, comparisons, BETWEEN, LIKE, IS NULL, IS EMPTY and
 * MEMBER OF over paths, ?n parameters and literals.
 */
public class EjbQLDriver
{
   /**
    * Words that identifier() refuses, compared in upper case, so select or Select cannot name a
    * variable either.
    */
   private static final List KEYWORDS = Arrays.asList(new String[] { "SELECT", "DISTINCT", 
      "OBJECT", "FROM", "IN", "AS", "WHERE", "AND", "OR", "NOT", "BETWEEN", "LIKE", "ESCAPE", 
      "IS", "NULL", "EMPTY", "MEMBER", "OF", "TRUE", "FALSE" });
   /**
    * Operators of a plain comparison; tokenize delivers the two-character ones as single tokens.
    */
   private static final List COMPARISONS = Arrays.asList(new String[] { 
      "=", "<>", "<", "<=", ">", ">=" });

   private List tokens;
   private int position;
   private EjbQLQuery query;

   /**
    * Parses the EJB-QL of the bean's query of that method name.
    */
   public synchronized EjbQLQuery parse(EntityMetaData entityMetaData, String methodName)
      throws DeploymentException
   {
      QueryMetaData queryMetaData = entityMetaData.getQuery(methodName);
      // Built before the check so the query exists. The missing-query message is made directly
      // because error() reads the query method metadata, which may be absent here.
      query = new EjbQLQuery(entityMetaData, queryMetaData);
      if ((queryMetaData == null) || (queryMetaData.getEJBQL() == null)) {
         throw new DeploymentException(RB.getString(this, "EjbQLDriver.NoQuery", methodName,
                                                    entityMetaData.getEJBName()));
      }
      tokens = tokenize(queryMetaData.getEJBQL());
      position = 0;
      expect("SELECT");
      query.distinct = accept("DISTINCT");
      if (accept("OBJECT")) {
         expect("(");
         query.select = new Node("OBJECT", identifier());
         expect(")");
      }
      else {
         query.select = path();
      }
      expect("FROM");
      // Declarations are separated by commas, and AS is optional in both forms. Example: FROM
      // Order o, IN(o.lineItems) AS l gives a RANGE node o over schema Order and an IN node l over
      // the path o.lineItems.
      do {
         if (accept("IN")) {
            expect("(");
            Node path = path();
            expect(")");
            accept("AS");
            query.from.add(new Node("IN", identifier()).add(path));
         }
         else {
            Node schema = new Node("SCHEMA", identifier());
            accept("AS");
            query.from.add(new Node("RANGE", identifier()).add(schema));
         }
      } while (accept(","));
      if (accept("WHERE")) {
         query.where = or();
      }
      // Leftover tokens, such as a second WHERE, are an error rather than being ignored.
      if (position < tokens.size()) {
         throw syntaxError("end");
      }
      return query;
   }

   /**
    * Checks a parsed query: its schemas, identification variables, paths, parameters and the
    * types of the operands of each condition.
    */
   public synchronized void validate(EjbQLQuery query)
      throws DeploymentException
   {
      this.query = query;
      // Cleared so a query can be validated again without stale or duplicate variables.
      query.variables.clear();
      // Declarations are handled from left to right, so an IN path can use only variables declared
      // before it.
      Iterator iterator = query.from.iterator();
      while (iterator.hasNext()) {
         Node declaration = (Node) iterator.next();
         EntityMetaData bean = null;
         if (declaration.type.equals("IN")) {
            bean = resolve(declaration.child(0), Node.COLLECTION);
         }
         else {
            String schema = declaration.child(0).text;
            Iterator beans = query.entityMetaData.getEjbJarCmp20Beans().iterator();
            // The scan does not stop at a match, so if two beans share an abstract schema name,
            // the later one is used.
            while (beans.hasNext()) {
               EntityMetaData entityMetaData = (EntityMetaData) beans.next();
               if (schema.equals(entityMetaData.getAbstractSchemaName())) {
                  bean = entityMetaData;
               }
            }
            if (bean == null) {
               throw error("EjbQLDriver.UnknownSchema", schema, null);
            }
         }
         // Variables ignore case: o and O name the same variable and are reported as a duplicate.
         String variable = declaration.text.toLowerCase();
         if (query.variables.containsKey(variable)) {
            throw error("EjbQLDriver.DuplicateVariable", declaration.text, null);
         }
         query.variables.put(variable, bean);
      }
      // OBJECT(v) only needs v to be declared. A path select may end on a value or a single bean
      // but not on a collection.
      if (query.select.type.equals("OBJECT")) {
         variable(query.select.text);
      }
      else {
         resolve(query.select, Node.VALUE | Node.ENTITY);
      }
      if (query.where != null) {
         condition(query.where);
      }
   }

   private void condition(Node node)
      throws DeploymentException
   {
      String type = node.type;
      // NOT and the logical operators only recurse. Every other node type fixes which kinds its
      // operands may have and whether their types must agree.
      if (type.equals("AND") || type.equals("OR") || type.equals("NOT")) {
         for (int i = 0; i < node.children.size(); i++) {
            condition(node.child(i));
         }
      }
      else if (type.equals("NULL")) {
         resolve(node.child(0), Node.VALUE | Node.ENTITY);
      }
      else if (type.equals("EMPTY")) {
         resolve(node.child(0), Node.COLLECTION);
      }
      else if (type.equals("MEMBER")) {
         resolve(node.child(0), Node.ENTITY);
         resolve(node.child(1), Node.COLLECTION);
      }
      else if (type.equals("BETWEEN") || type.equals("LIKE")) {
         // BETWEEN has three operands, and LIKE has two, or three with ESCAPE. Each must be a
         // value of the first operand's type, and for LIKE exactly a String, so a char field or
         // numeric pattern fails.
         for (int i = 0; i < node.children.size(); i++) {
            resolve(node.child(i), Node.VALUE);
            if (!sameType(node.child(0), node.child(i)) ||
                (type.equals("LIKE") && (node.child(i).valueClass != String.class))) {
               throw error("EjbQLDriver.Type", type, query.queryMetaData.getEJBQL());
            }
         }
      }
      else {
         // Anything else is a binary comparison built in not(). Both sides need the same kind and
         // type, and two beans may only be tested with = or <>. Example: o.total > l.price with an
         // int total and a BigDecimal price passes, as both count as Number.
         Node left = node.child(0);
         Node right = node.child(1);
         resolve(left, Node.VALUE | Node.ENTITY);
         resolve(right, Node.VALUE | Node.ENTITY);
         if ((left.kind != right.kind) || !sameType(left, right) || 
             ((left.kind == Node.ENTITY) && !type.equals("=") && !type.equals("<>"))) {
            throw error("EjbQLDriver.Type", type, query.queryMetaData.getEJBQL());
         }
      }
   }

   /**
    * Finds what an operand names and checks that it is of an allowed kind. Returns the bean that
    * a path ends on.
    */
   private EntityMetaData resolve(Node node, int allowed)
      throws DeploymentException
   {
      EntityMetaData bean = null;
      // ?n takes the type of the query method's n-th parameter, counting from 1. An EJBObject or
      // EJBLocalObject parameter becomes a bean operand. Example: ?2 on findBy(String, int) gets
      // int.
      if (node.type.equals("PARAM")) {
         Class[] types = query.queryMetaData.getQueryMethodMetaData().getParameterTypes();
         int index = Integer.parseInt(node.text);
         if ((index < 1) || (types == null) || (index > types.length)) {
            throw error("EjbQLDriver.Parameter", node.text, null);
         }
         node.valueClass = types[index - 1];
         if (EJBLocalObject.class.isAssignableFrom(node.valueClass) ||
             EJBObject.class.isAssignableFrom(node.valueClass)) {
            node.kind = Node.ENTITY;
         }
      }
      else if (node.type.equals("STRING")) {
         // Literals only receive a value class here; their kind stays as the node was built.
         node.valueClass = String.class;
      }
      else if (node.type.equals("NUMBER")) {
         node.valueClass = Number.class;
      }
      else if (node.type.equals("BOOLEAN")) {
         node.valueClass = Boolean.class;
      }
      else {
         // A path starts at an identification variable, so it begins as a bean, and each further
         // name must follow a bean. Example: o.customer.name goes from Order to Customer through
         // the CMR field customer, then ends on the CMP field name as a value of that field's
         // type. o.lineItems.price fails because lineItems is a collection.
         String[] names = node.text.split("\\.");
         bean = variable(names[0]);
         node.kind = Node.ENTITY;
         for (int i = 1; i < names.length; i++) {
            if (node.kind != Node.ENTITY) {
               throw error("EjbQLDriver.NotNavigable", node.text, names[i - 1]);
            }
            // CMP fields are tried before CMR fields, so a name that is both is read as a CMP
            // field.
            CMPFieldMetaData cmpFieldMetaData = bean.getCMPField(names[i]);
            EJBRelationshipRoleMetaData partner = partner(bean, names[i]);
            if (cmpFieldMetaData != null) {
               node.kind = Node.VALUE;
               node.valueClass = cmpFieldMetaData.getField().getType();
            }
            else if (partner != null) {
               bean = partner.getOwner();
               // The far role's multiplicity decides: Many, in any case, makes the step a
               // collection; anything else makes it a single bean.
               node.kind = "Many".equalsIgnoreCase(partner.getMultiplicity()) ? 
                  Node.COLLECTION : Node.ENTITY;
            }
            else {
               throw error("EjbQLDriver.UnknownField", bean.getAbstractSchemaName(), names[i]);
            }
         }
      }
      // kind and allowed are bit sets, so one test checks membership in a combination such as
      // VALUE | ENTITY.
      if ((node.kind & allowed) == 0) {
         throw error("EjbQLDriver.Misused", node.text, query.queryMetaData.getEJBQL());
      }
      // For a value path this is the bean owning the last field. For a collection it is the
      // element bean, which validate uses as the type of an IN variable.
      return bean;
   }

   /**
    * The other role of the relationship in which the bean's role has that CMR field.
    */
   private static EJBRelationshipRoleMetaData partner(EntityMetaData bean, String cmrFieldName)
   {
      // Both roles of every relationship are checked, since the bean may sit on either side. The
      // matching role must be owned by this bean and carry the CMR field, and its partner is
      // returned.
      Iterator iterator = bean.getRelationships().iterator();
      while (iterator.hasNext()) {
         EJBRelationMetaData relation = (EJBRelationMetaData) iterator.next();
         EJBRelationshipRoleMetaData[] roles = { relation.getSourceEJBRelationshipRoleMetaData(),
                                                 relation.getSinkEJBRelationshipRoleMetaData() };
         for (int i = 0; i < roles.length; i++) {
            if ((roles[i].getOwner() == bean) && (roles[i].getCMRFieldMetaData() != null) &&
                cmrFieldName.equals(roles[i].getCMRFieldMetaData().getCMRFieldName())) {
               return roles[i].getPartner();
            }
         }
      }
      return null;
   }

   private EntityMetaData variable(String name)
      throws DeploymentException
   {
      // Looked up in lower case, matching how validate stored the variables.
      EntityMetaData bean = (EntityMetaData) query.variables.get(name.toLowerCase());
      if (bean == null) {
         throw error("EjbQLDriver.UnknownVariable", name, null);
      }
      return bean;
   }

   /**
    * Strings with strings, numbers with numbers, other values and beans with their own class.
    */
   private static boolean sameType(Node left, Node right)
   {
      // A side without a value class, such as a path ending on a bean, matches anything.
      return (left.valueClass == null) || (right.valueClass == null) ||
         typeName(left.valueClass).equals(typeName(right.valueClass));
   }

   private static String typeName(Class type)
   {
      // char values compare as strings; other non-boolean primitives and all Number subclasses
      // compare as Number; boolean compares as Boolean. Anything else is compared by its own class
      // name, so Date and String never match.
      if ((type == char.class) || (type == Character.class)) {
         return String.class.getName();
      }
      if ((type.isPrimitive() && (type != boolean.class)) || Number.class.isAssignableFrom(type)) {
         return Number.class.getName();
      }
      return (type == boolean.class) ? Boolean.class.getName() : type.getName();
   }

   private DeploymentException error(String key, Object arg1, Object arg2)
   {
      // Messages put bean and query method, for example Order.findByCustomer, before the key's two
      // arguments.
      String where = query.entityMetaData.getEJBName() + "." + 
         query.queryMetaData.getQueryMethodMetaData().getMethodName();
      return new DeploymentException(RB.getString(this, key, where, arg1, arg2));
   }

   //
   // Parsing
   //

   private Node or()
      throws DeploymentException
   {
      // Precedence runs OR, then AND, then NOT, conditions and parentheses, each level folding to
      // the left: a OR b OR c becomes OR(OR(a, b), c), and a OR b AND c becomes OR(a, AND(b, c)).
      Node node = and();
      while (accept("OR")) {
         node = new Node("OR", null).add(node).add(and());
      }
      return node;
   }

   private Node and()
      throws DeploymentException
   {
      Node node = not();
      while (accept("AND")) {
         node = new Node("AND", null).add(node).add(not());
      }
      return node;
   }

   private Node not()
      throws DeploymentException
   {
      if (accept("NOT")) {
         // NOT nests, so NOT NOT x gives two NOT nodes.
         return new Node("NOT", null).add(not());
      }
      // A condition that opens with ( is always read as a nested condition, never as a
      // parenthesised operand.
      if (accept("(")) {
         Node node = or();
         expect(")");
         return node;
      }
      Node left = operand();
      Node node = null;
      // Handles IS [NOT] NULL and IS [NOT] EMPTY. A negation wraps the node instead of changing
      // its type.
      if (accept("IS")) {
         boolean negated = accept("NOT");
         if (!accept("NULL")) {
            expect("EMPTY");
            node = new Node("EMPTY", null).add(left);
         }
         else {
            node = new Node("NULL", null).add(left);
         }
         return negated ? new Node("NOT", null).add(node) : node;
      }
      // NOT here may precede only BETWEEN, LIKE or MEMBER; NOT before a comparison operator is a
      // syntax error.
      boolean negated = accept("NOT");
      if (accept("BETWEEN")) {
         node = new Node("BETWEEN", null).add(left).add(operand());
         expect("AND");
         node.add(operand());
      }
      else if (accept("LIKE")) {
         node = new Node("LIKE", null).add(left).add(operand());
         if (accept("ESCAPE")) {
            node.add(operand());
         }
      }
      else if (accept("MEMBER")) {
         // OF is optional, so x MEMBER o.items is accepted too.
         accept("OF");
         node = new Node("MEMBER", null).add(left).add(path());
      }
      else if (!negated && COMPARISONS.contains(peek())) {
         // The operator is both the node's type and its text, so condition() treats it in its
         // comparison branch.
         String operator = (String) tokens.get(position++);
         return new Node(operator, operator).add(left).add(operand());
      }
      else {
         throw syntaxError("condition");
      }
      return negated ? new Node("NOT", null).add(node) : node;
   }

   private Node operand()
      throws DeploymentException
   {
      // peek returns a blank at the end, and tokenize makes no empty tokens, so charAt(0) below
      // always has a character.
      String token = peek();
      // Digits only after the question mark; the node keeps n without the ?.
      if (token.startsWith("?") && token.substring(1).matches("[0-9]+")) {
         position++;
         return new Node("PARAM", token.substring(1));
      }
      // The text keeps its enclosing quotes and any doubled quotes inside.
      if (token.startsWith("'") && token.endsWith("'") && (token.length() > 1)) {
         position++;
         return new Node("STRING", token);
      }
      // A sign right before a number joins it: the tokens - and 5 give the NUMBER -5.
      if ((token.equals("-") || token.equals("+")) && (position + 1 < tokens.size()) &&
          Character.isDigit(((String) tokens.get(position + 1)).charAt(0))) {
         position += 2;
         return new Node("NUMBER", token + tokens.get(position - 1));
      }
      if (Character.isDigit(token.charAt(0))) {
         position++;
         return new Node("NUMBER", token);
      }
      if (token.equalsIgnoreCase("TRUE") || token.equalsIgnoreCase("FALSE")) {
         position++;
         return new Node("BOOLEAN", token);
      }
      return path();
   }

   private Node path()
      throws DeploymentException
   {
      StringBuffer path = new StringBuffer(identifier());
      while (accept(".")) {
         path.append('.').append(identifier());
      }
      return new Node("PATH", path.toString());
   }

   private String identifier()
      throws DeploymentException
   {
      String token = peek();
      // Keywords are refused in any case, and the end-of-input blank fails the start-character
      // test, so both cause a syntax error expecting identifier.
      if (!Character.isJavaIdentifierStart(token.charAt(0)) || 
          KEYWORDS.contains(token.toUpperCase())) {
         throw syntaxError("identifier");
      }
      position++;
      return token;
   }

   private String peek()
   {
      // A single blank stands for end of input, so callers can compare and index it without a
      // bounds check.
      return (position < tokens.size()) ? (String) tokens.get(position) : " ";
   }

   private boolean accept(String token)
   {
      // Matching ignores case, so keywords may be written as select or Select.
      if (peek().equalsIgnoreCase(token)) {
         position++;
         return true;
      }
      return false;
   }

   private void expect(String token)
      throws DeploymentException
   {
      if (!accept(token)) {
         throw syntaxError(token);
      }
   }

   private DeploymentException syntaxError(String expected)
   {
      // At end of input the message says end instead of showing the blank.
      return error("EjbQLDriver.Syntax", expected, peek().trim().length() == 0 ? "end" : peek());
   }

   /**
    * Splits EJB-QL into words, numbers, 'strings', ?n parameters and operators.
    */
   private static List tokenize(String ejbql)
   {
      // One pass over the characters: each token runs from start up to, but not including, i.
      List tokens = new ArrayList();
      int length = ejbql.length();
      int i = 0;
      while (i < length) {
         char c = ejbql.charAt(i);
         int start = i++;
         if (Character.isWhitespace(c)) {
            continue;
         }
         // Words, numbers and ?n run over identifier characters, and a run that starts with a
         // digit also takes dots. So 1.5 and 10L are single tokens, while o.name gives o, . and
         // name.
         if (Character.isJavaIdentifierStart(c) || Character.isDigit(c) || (c == '?')) {
            while ((i < length) && (Character.isJavaIdentifierPart(ejbql.charAt(i)) || 
                   (Character.isDigit(c) && (ejbql.charAt(i) == '.')))) {
               i++;
            }
         }
         else if (c == '\'') {
            // A string runs to its closing quote. The ++i in the condition skips a doubled quote
            // as a pair, so 'it''s' is one token, and an unclosed string runs to the end of the
            // text.
            while ((i < length) && ((ejbql.charAt(i) != '\'') || 
                   ((i + 1 < length) && (ejbql.charAt(i + 1) == '\'') && (++i > 0)))) {
               i++;
            }
            i = Math.min(i + 1, length);
         }
         else if (((c == '<') || (c == '>')) && (i < length) && 
                  ((ejbql.charAt(i) == '=') || ((c == '<') && (ejbql.charAt(i) == '>')))) {
            // Joins <=, >= and <> into one token. Every other character, such as = ( ) , . + and
            // -, is a token of its own.
            i++;
         }
         tokens.add(ejbql.substring(start, i));
      }
      return tokens;
   }
}
