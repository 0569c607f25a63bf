package jrun.ejb.metadata;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jrun.deployment.DeploymentException;
import jrun.ejb.EntityGenerator;
import jrun.ejb.ejbql.EjbQLDriver;
import jrun.ejb.ejbql.EjbQLQuery;

import solberel.compiler.JavaCompiler;
import solberel.persistence.Constants;
import solberel.persistence.JDBCMappingsMetaData;
import solberel.persistence.StoreManagerMetaData;
import solberel.util.ClassUtil;
import solberel.util.CompositeClassLoaderChild;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * Deployment metadata for one entity bean. For container-managed beans, init() resolves primary
 * key, CMP, CMR and query metadata against the bean class. For an abstract bean class, it
 * generates and compiles a concrete subclass and uses that instead.
 */
public class EntityMetaData extends ClientInvokableMetaData implements Constants 
{
   //
   // Static Fields
   //
   public static final String COMMIT_OPTION_A    = "A";
   public static final String COMMIT_OPTION_B    = "B";
   public static final String COMMIT_OPTION_C    = "C";

   public static final String CMP_2_VERSION      = "2.x";
   public static final String CMP_1_VERSION      = "1.x";
   private static final String[] cmpVersionValues = { 
      CMP_1_VERSION,
      CMP_2_VERSION
   };

   public static final String BEAN      = "Bean";
   public static final String CONTAINER = "Container";
   private static final String[] persistenceTypeValues = { 
      BEAN, 
      CONTAINER 
   };

   //
   // I/O Fields
   //
   private String abstractSchemaName;
   /**
    * Defaults to CMP 2.x when the descriptor gives no version.
    */
   private String cmpVersion = CMP_2_VERSION;
   private String persistenceType;
   private String primKeyClass;
   private boolean reentrant;
   private String primkeyField;

   //
   // I/O Classes
   //
   private List cmpFieldMetaData = new ArrayList();
   private List queryMetaData = new ArrayList();

   //
   // Transient Fields
   //
   private transient List cmrFieldRoles = new ArrayList();
   private transient EjbQLDriver ejbqlDriver;
   private transient Map parsedEJBQLQueries = new HashMap();
   private transient List primaryKeyFields = new ArrayList();
   private transient List foreignKeyFields = new ArrayList();
   private transient Set relationships = new HashSet();
   private transient Map cmrFields = new HashMap();
   private transient boolean compiled = false;
   private transient File directory;
   private transient String unknownPrimaryKeyFieldName = null;
   
   /**
    * Constructs a new EntityMetaData
    */
   public EntityMetaData() 
   {
      addAcronym("CMP");
      addAcronym("QL");
      addAcronym("PrimKey");
   }
   
   /**
    * Adds a CMPField. The CMPField must be non null.
    *
    * @param cmpFieldMetaData the CMPField to be added. Must be non null.
    *
    */
   public void addCMPField(CMPFieldMetaData cmpFieldMetaData) 
   {
      this.cmpFieldMetaData.add(cmpFieldMetaData);
   }

   /**
    * Adds a QueryMetaData. The QueryMetaData must be non null. 
    *
    * @param queryMetaData the QueryMetaData to be added. Must be non null.
    */
   public void addQuery(QueryMetaData queryMetaData) 
   {
      this.queryMetaData.add(queryMetaData);
   }

   /**
    * Adds an EJBRelationMetaData. The EJBRelationMetaData must be non null.
    *
    * @param ejbRelationMetaData the EJBRelationMetaData to be added. Must be non null.
    *
    */
   public void addRelationship(EJBRelationMetaData ejbRelationMetaData) 
   {
      relationships.add(ejbRelationMetaData);
   }

   /**
    * Creates a query with a set of results who are all related to a single instance via a relationship.
    */
   protected QueryMetaData createRelatedQueryMetaData(String ejbName, 
                                                      CMRFieldMetaData cmrFieldMetaData,
                                                      String multiplicity)
      throws DeploymentException
   {
      EntityMetaData sinkEntityMetaData = (EntityMetaData) 
         getEJBJarMetaData().getEnterpriseBean(ejbName);
      String fieldName = cmrFieldMetaData.getCMRFieldName();

      QueryMetaData queryMetaData = new QueryMetaData();
      QueryMethodMetaData queryMethodMetaData = new QueryMethodMetaData();
      // The generated query is named "jrun" plus the CMR field name, so field "orders" gives
      // "jrunorders". getQuery() and the parsed-query map find it by this name.
      queryMethodMetaData.setMethodName("jrun" + fieldName);
      queryMethodMetaData.setReturnType(Collection.class);
      queryMetaData.setQueryMethodMetaData(queryMethodMetaData);

      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      try {
         // The result type follows this bean's interfaces: "Local" whenever a local interface is
         // named, otherwise "Remote".
         if (getLocal() != null) {
            queryMetaData.setResultTypeMapping("Local");
         }
         else {
            queryMetaData.setResultTypeMapping("Remote");
         }
         
         Class[] parameterTypes = null;
         // The query's single parameter is the other bean's local interface if it has one,
         // otherwise its remote interface.
         if (sinkEntityMetaData.getLocal() != null) { 
            parameterTypes = 
               new Class[] { classLoader.loadClass(sinkEntityMetaData.getLocal()) };
         }
         else {
            parameterTypes = new Class[] { classLoader.loadClass(sinkEntityMetaData.getRemote()) };
         }
         queryMethodMetaData.setParameterTypes(parameterTypes);
      }
      catch (ClassNotFoundException classNotFoundException) {
         throw new DeploymentException(classNotFoundException);
      }
      
      String ejbql = null;
      
      // The multiplicity is the other role's. With "One", this bean's CMR field holds a single
      // reference and can be compared directly. Otherwise it holds a collection, so membership is
      // tested through IN. For schema "Order" and field "customer", the first form gives "Select
      // OBJECT(a) From Order a WHERE a.customer = ?1".
      if ("One".equalsIgnoreCase(multiplicity)) {
         ejbql = "Select OBJECT(a) From " + abstractSchemaName + " a " + 
            "WHERE a." + fieldName + " = ?1";
      }
      else {
         ejbql = "Select OBJECT(a) From " + abstractSchemaName + " AS a, " + 
            "IN(a." + fieldName + ") b " + "WHERE b = ?1";
      }
      queryMetaData.setEJBQL(ejbql);

      return queryMetaData;
   }

   /**
    * Gets the AbstractSchemaName of the Entity. 
    *
    * @return the AbstractSchemaName of the Entity.
    */
   public String getAbstractSchemaName() 
   {
      return abstractSchemaName;
   }
   
   /**
    * Gets the name of the generated primary key field used when the primary
    * key class is unknown. The name does not clash with any CMP field.
    */
   public String getUnknownPrimaryKeyFieldName() 
   {
      // The name is computed once and cached. Each clash with a CMP field name appends the
      // character "1". If "jrunKey" and "jrunKey1" are taken, the result is "jrunKey11".
      if (unknownPrimaryKeyFieldName == null) {
         unknownPrimaryKeyFieldName = "jrunKey";
         while (getCMPField(unknownPrimaryKeyFieldName) != null) {
            unknownPrimaryKeyFieldName += 1;
         }
      }
      return unknownPrimaryKeyFieldName;
   }

   /**
    * Gets a CMPField with the given field name. If CMPField is not found,
    * then return null.
    *
    * @param fieldName the name of the CMPField to retrieve.
    *
    * @return the CMPFieldMetaData object of the field
    *
    */
   public CMPFieldMetaData getCMPField(String fieldName) 
   {
      Iterator iterator = cmpFieldMetaData.iterator();
      CMPFieldMetaData result = null;
      while (iterator.hasNext()) {
         CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
         // The match is on getFieldName(), while getPrimaryKeyField() matches on getName().
         // Returns the first match, or null.
         if (cmpFieldMetaData.getFieldName().equals(fieldName)) {
            result = cmpFieldMetaData;
            break;
         }
      }
      return result;
   }
   
   /**
    * Gets an iterator over the CMPFieldMetaData object associated with he bean.
    *
    * @return the iterator over the CMPFieldMetaData object.
    *
    * @see CMPFieldMetaData
    */
   public Iterator getCMPFields() 
   {
      return cmpFieldMetaData.iterator();
   }

   /**
    * Gets a list of all cmp fields.
    *
    * @return the list of CMPFieldMetaData objects associated with the bean.
    *
    */
   public List getCMPFieldList() 
   {
      // Returns the backing list itself, so additions through it change this bean's CMP fields.
      return cmpFieldMetaData;
   }
   
   /**
    * Gets the type of the CMP version. It can have the value of "1.x" or "2.x".
    *
    * @return the CMP Version
    */
   public String getCMPVersion() 
   {
      return cmpVersion;
   }
   
   /**
    * @return a Map of CMRFieldMetaData keyed by CMR field name. The map is
    * filled when the CMR fields are initialized.
    */
   public Map getCmrFields() 
   {
      return cmrFields;
   }

   /**
    * Returns a list of relationship roles whose CMR fields are set
    */
   public List getCmrFieldRoles() 
   {
      return cmrFieldRoles;
   }
   
   /**
    * Gets the Concurrency Control Commit Option from the JRun MetaData
    * associated with this EntityMetaData.
    *
    * @return the CommitOption
    */
   public String getCommitOption() 
   {
      jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
      return jrunEntityMetaData.getCommitOption();
   }

   /**
    * Gets the default DataSource 
    *
    * @return the name of the DataSource or null if not set
    *
    */
   public String getDefaultDataSource() 
   {
      return getEJBJarMetaData().getDefaultDataSource();
   }

   /**
    * Gets an iterator over the foreign key fields
    *
    * @return the iterator over the foreign key fields
    */
   public Iterator getForeignKeyFields() 
   {
      return foreignKeyFields.iterator();
   }

   /**
    * Gets the a map of all parsed EJBQL queries
    *
    * @return the parsed queries keyed by query method name
    */
   public Map getParsedEJBQLQueries() 
   {
      return parsedEJBQLQueries;
   }

   /**
    * Gets the type of persistence. It can have the value of "Bean" if the 
    * bean is BMP or "Container" if the bean is CMP. 
    *
    * @return the PersistenceType
    */
   public String getPersistenceType() 
   {
      return persistenceType;
   }

   /**
    * Gets the name of the primary key class.
    *
    * @return the name of the primary key class.
    *
    */
   public String getPrimKeyClass() 
   {
      return primKeyClass;
   }
   
   /**
    * Gets the name of the primary key field.
    *
    * @return primkeyField the name of the primary key field.
    *
    */
   public String getPrimKeyField() 
   {
      return primkeyField;
   }

   /**
    * Gets the primary key class after initialization. Returns null if the
    * primary key class cannot be loaded.
    */
   public Class getPrimaryKeyClass()
      throws DeploymentException
   { 
      Class primaryKeyClass = null;
      // The unknown-key case is tested first, so it returns Object even after
      // initPrimaryKeyFields() has set a generated key field name.
      if (isPrimaryKeyClassUnknown()) {
         primaryKeyClass = Object.class;
      }
      else if (primkeyField == null) {
         try {
            ClassLoader classLoader = 
               Thread.currentThread().getContextClassLoader();
            primaryKeyClass = classLoader.loadClass(primKeyClass);
         }
         catch (ClassNotFoundException classNotFoundException) {
         }
      } 
      else {
         // Relies on initPrimaryKeyFields() having checked that this CMP field exists.
         CMPFieldMetaData cmpFieldMetaData = getCMPField(primkeyField);
         primaryKeyClass = cmpFieldMetaData.getField().getType();
      }         
      return primaryKeyClass;
   }
   
   /**
    * Gets the primary key field with the given name.
    *
    * @return the primary key field, or null if there is none with that name
    */
   public CMPFieldMetaData getPrimaryKeyField(String name)
   {
      Iterator iterator = primaryKeyFields.iterator();
      CMPFieldMetaData result = null;
      while (iterator.hasNext()) {
         CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
         // Only fields collected by initPrimaryKeyFields() are searched, so this returns null
         // before init().
         if (cmpFieldMetaData.getName().equals(name)) {
            result = cmpFieldMetaData;
            break;
         }
      }
      return result;
   }

   /**
    * Gets an iterator over the primary key fields.
    *
    * @return the iterator over all primary key fields
    */
   public Iterator getPrimaryKeyFields()
   {
      return primaryKeyFields.iterator();
   }

   /**
    * Gets all the queries underlying the bean. If none are set, then
    * it returns an empty iterator.
    *
    * @return the queries of the bean
    *
    * @see QueryMetaData
    */
   public Iterator getQueries() 
   {
      return queryMetaData.iterator();
   }

   /**
    * Gets the QueryMetaData based on the given queryMethodName. If no such query
    * exists, then it returns null.
    *
    * @return the QueryMetaData on given the queryMethodName
    *
    * @see QueryMetaData
    */
   public QueryMetaData getQuery(String queryMethodName) 
   {
      QueryMetaData result = null;
      Iterator iterator = getQueries();
      while (iterator.hasNext()) {
         QueryMetaData queryMetaData = (QueryMetaData) iterator.next();
         QueryMethodMetaData queryMethodMetaData = 
            queryMetaData.getQueryMethodMetaData();
         if (queryMethodMetaData.getMethodName().equals(queryMethodName)) {
            result = queryMetaData;
            break;
         }
      }
      return result;
   }

   /**
    * Gets the set of relationships.
    */
   public Set getRelationships() 
   {
      return relationships;
   }
   
   /**
    * Gets the container managed CMP 2.0 entity beans of the EJB jar.
    *
    * @return a List of ejbBeans
    */
   public List getEjbJarCmp20Beans() 
   {
      List cmp20Beans = new ArrayList();
      Iterator enterpriseBeans = getEJBJarMetaData().getEnterpriseBeans();
      while (enterpriseBeans.hasNext()) {
         EJBMetaData ejbMetaData = (EJBMetaData) enterpriseBeans.next();
         if (ejbMetaData.isEntity()) { 
            EntityMetaData entityMetaData = (EntityMetaData)ejbMetaData;
            if (entityMetaData.isContainerManaged() && 
                entityMetaData.isCMP20()) {
               cmp20Beans.add(ejbMetaData);
            }
         }
      }
      return cmp20Beans;
   }

   /**
    * Gets the store manager metadata.
    *
    * @return StoreManagerMetaData
    */
   public StoreManagerMetaData getStoreMetaData() 
   {
      jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
      return jrunEntityMetaData.getJDBCMappingsMetaData();
   }
   
   /**
    * Tests if the EntityMetaData has any relationships.
    *
    * @return true if there are any relationships.
    */
   public boolean hasRelationships() 
   {
      return relationships.size() > 0;
   }
   
   /**
    * Initializes the Entity. If any references are missing or cannot be 
    * resolved or if any other deployment exception occurs, then a 
    * DeploymentException is thrown. For example, if one the CMPFields has
    * a field name that does not correspond to any field in the class or
    * if the field is not public, then a DeploymentException is thrown.
    *
    * @throws DeploymentException a deployment error has occured
    */
   public void init() 
      throws DeploymentException
   {
      // The order matters. initBeanClass() may replace the bean class with a generated subclass,
      // and the later CMP, CMR and ejbSelect lookups must run against that class.
      super.init();
   
      initBeanClass();
      
      try {
         if (isContainerManaged()) { 
            initPrimaryKeyFields();
            initCMPFields();
            // A CMP 1.x bean gets its JDBC mappings here. A 2.x bean gets CMR fields and queries
            // instead. A version matching neither skips both steps.
            if (isCMP11()) {
               jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
               jrunEntityMetaData.initJDBCMappings();
            }
            else if (isCMP20()) {
               initCMRFields();
               initQueries();
            }
         }
      }
      catch (DeploymentException exception) {
         throw exception;
      }
      catch (Exception exception) {
         exception.printStackTrace();
         throw new DeploymentException(exception.getMessage(), exception);
      }
   }

   /**
    * Initializes the beanClass and supplies JRun implementations for abstract bean classes
    */
   public void initBeanClass()
      throws DeploymentException
   {
      super.initBeanClass();

      // Only an abstract bean class gets a generated subclass. A concrete class is kept as set by
      // the superclass.
      if (Modifier.isAbstract(getBeanClass().getModifiers())) {
         try {
            if (directory == null) {
               // The directory name combines the EJB name with the current time, so each
               // deployment compiles into a fresh directory. It is created once per instance and
               // reused on later calls.
               directory = new File(getEJBJarMetaData().getTemporaryDirectory() + 
                  File.separator + getEJBName() + System.currentTimeMillis());
               directory.mkdirs();
            }
            ClassLoader classLoader = 
               Thread.currentThread().getContextClassLoader();
            // The directory is added to the context class loader so the compiled class can be
            // loaded by name below. With any other kind of loader, the class must be found some
            // other way.
            if (classLoader instanceof CompositeClassLoaderChild) {
               URL url = directory.getCanonicalFile().toURL();
               ((CompositeClassLoaderChild)classLoader).addURLs(new URL[] { url });
            }
                                                                                
            // The generated class lives in the bean's package prefixed with "jrun", and its simple
            // name is prefixed with "JRun". For a bean class "com.acme.OrderBean", this gives
            // "jrun.com.acme.JRunOrderBean".
            String packageName = "jrun." + getBeanClass().getPackage().getName();
            String beanClassName = getBeanClass().getName();
            String className = 
               beanClassName.substring(beanClassName.lastIndexOf(".") + 1, 
                                       beanClassName.length());

            String fullClassName = packageName + ".JRun" + className;

            // Generation and compilation happen at most once per instance. Later calls only reload
            // the class from the same directory.
            if (!compiled) {
               File javaFile = 
                  EntityGenerator.generate(this, directory, packageName);
               JavaCompiler javaCompiler = new JavaCompiler(directory);
               javaCompiler.compile(javaFile.toString(), fullClassName);
               compiled = true;
            }
            Class beanClass = classLoader.loadClass(fullClassName);

            setBeanClass(beanClass);
         }
         catch (Exception exception) {
            throw new DeploymentException(exception.getMessage(), exception);
         }
      }
   }

   /**
    * Initializes the CMPFields against the bean class.
    *
    * @throws Exception the CMPField could not be initialized
    */

   public void initCMPFields()
      throws Exception
   {
      Iterator iterator = cmpFieldMetaData.iterator();
      while (iterator.hasNext()) {
         CMPFieldMetaData cmpFieldMetaData =
            (CMPFieldMetaData) iterator.next();
         cmpFieldMetaData.init(getBeanClass());
      }
   }

   /**
    * Initializes the CMRFields. For each relationship, the role of this bean
    * that has a CMR field is recorded and its field is resolved on the bean class.
    */
   public void initCMRFields() 
      throws Exception 
   {
      Iterator iterator = relationships.iterator();
      while (iterator.hasNext()) {
         EJBRelationMetaData relation = (EJBRelationMetaData) iterator.next();
         EJBRelationshipRoleMetaData[] roles = { relation.getSourceEJBRelationshipRoleMetaData(),
                                                 relation.getSinkEJBRelationshipRoleMetaData() };

         // Each role that this bean owns is taken: one role, or both in a relationship of a bean
         // with itself.
         for (int i = 0; i < roles.length; i++) {
            EJBRelationshipRoleMetaData myrole = roles[i];
            if (!myrole.getOwner().getEJBName().equals(getEJBName())) {
               continue;
            }

            CMRFieldMetaData cmrFieldMetaData = myrole.getCMRFieldMetaData();
            if (cmrFieldMetaData != null) {
               cmrFieldRoles.add(myrole);
               EntityMetaData partner = myrole.getPartner().getOwner();

               // A CMR field requires the target bean to support local interfaces. Otherwise
               // deployment stops with an unchecked exception.
               if (!partner.isLocalInterfacesSupported() && 
                   (myrole.getCMRFieldMetaData() != null)) {
                   throw new RuntimeException("No local interface for target bean of CMR field");
               }

               // The field is looked up on the owning role's current bean class, which may be a
               // generated subclass.
               cmrFieldMetaData.setField(
                  ClassUtil.getField(myrole.getOwner().getBeanClass(), 
                                     cmrFieldMetaData.getCMRFieldName()));
               cmrFields.put(cmrFieldMetaData.getCMRFieldName(),
                             cmrFieldMetaData);
            }
         }
      }
   }

   /**
    * Initializes the EJBQL queries. An exception is thrown if the EJBQL query either cannot be
    * found in the interface or if the query failed to initialize.
    */
   public void initQueries() 
      throws Exception 
   {
      Iterator iter = queryMetaData.iterator();

      // Find queries for Entity Beans
      while (iter.hasNext()) {
         QueryMetaData query = (QueryMetaData) iter.next();
         initQueryMethodMetaData(query.getQueryMethodMetaData());      
      }
   }

   /**
    * Initializes the QueryMethodMetaData queries for Entity Beans. An exception is thrown if the
    * query either cannot be found in the interface or if the query failed to initialize.
    */
   public void initQueryMethodMetaData(QueryMethodMetaData methodMetaData)
      throws DeploymentException
   {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      String methodName = methodMetaData.getMethodName();
      Object[] types = methodMetaData.getMethodParamsMetaData().getMethodParamArray();

      // ejbSelect methods are declared on the bean class itself. All other query methods are
      // finders looked up on one of the home or component interfaces.
      if (methodName.startsWith("ejbSelect")) {
         try {
            Method queryMethod = 
               ClassUtil.findMethod(getBeanClass(),
                                    methodName,
                                    types,
                                    classLoader);
            methodMetaData.setParameterTypes(queryMethod.getParameterTypes());
            methodMetaData.setReturnType(queryMethod.getReturnType());
         }
         catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this,
                                          "EntityMetaData.ParameterNotFound",
                                          methodName);
            throw new DeploymentException(message);
         }
         catch (NoSuchMethodException noSuchMethodException) {
            String message = RB.getString(this,
                                          "EntityMetaData.EJBSelectNotFound",
                                          methodName,
                                          getEJBClass());
            throw new DeploymentException(message);
         }
      }
      else {
         // When the descriptor names no interface, it is inferred from the first interface that
         // declares the method. lookupMethodInterface() fails deployment if none does.
         if (methodMetaData.getMethodIntf() == null) {
            methodMetaData.setMethodIntf(lookupMethodInterface(methodMetaData));
         }
         String interfaceName = null; 
         // Interface names are compared case-insensitively. Home and Remote mark the method
         // remote; LocalHome and Local mark it local.
         if ("Home".equalsIgnoreCase(methodMetaData.getMethodIntf())) {
            interfaceName = getHome();
            methodMetaData.setRemote(true);
         }
         else if ("LocalHome".equalsIgnoreCase(methodMetaData.getMethodIntf())) {
            interfaceName = getLocalHome();
            methodMetaData.setLocal(true);
         }
         else if ("Remote".equalsIgnoreCase(methodMetaData.getMethodIntf())) {
            interfaceName = getRemote();
            methodMetaData.setRemote(true);
         }
         else if ("Local".equalsIgnoreCase(methodMetaData.getMethodIntf())) {
            interfaceName = getLocal();
            methodMetaData.setLocal(true);
         }

         try {
            Class interfaceClass = classLoader.loadClass(interfaceName);
            Method queryMethod = 
               ClassUtil.findMethod(interfaceClass, methodName, types, classLoader);
            methodMetaData.setParameterTypes(queryMethod.getParameterTypes());
            methodMetaData.setReturnType(queryMethod.getReturnType());
         }
         catch (ClassNotFoundException classNotFoundException) {
            String message = RB.getString(this,
                                          "EntityMetaData.InterfaceNotFound",
                                          interfaceName);
            throw new DeploymentException(message);
         }
         catch (NoSuchMethodException noSuchMethodException) {
            String message = RB.getString(this,
                                          "EntityMetaData.FinderNotFound",
                                          methodName,
                                          interfaceName);
            throw new DeploymentException(message);
         }
      }
   }

   /**
    * Initializes the primary key fields. With a primary key class, the CMP
    * fields that are public fields of that class become primary key fields.
    * With an unknown primary key class, a generated key field is added.
    * Otherwise the CMP field named as primary key field is used.
    *
    * @throws DeploymentException the primary key class or the primary key
    * CMP field cannot be found
    */
   private void initPrimaryKeyFields()
      throws Exception
   {
      getBeanClass();

      // There are three cases. A primary key class maps its public fields onto CMP fields. An
      // unknown key class gets a generated key field. A named primary key field must be one of the
      // CMP fields.
      if (primkeyField == null) {
         if (!isPrimaryKeyClassUnknown()) {
            try {
               ClassLoader classLoader =
                  Thread.currentThread().getContextClassLoader();
               Class primaryKeyClass = classLoader.loadClass(primKeyClass);
               Iterator iterator = cmpFieldMetaData.iterator();
               while (iterator.hasNext()) {
                  CMPFieldMetaData cmpFieldMetaData =
                     (CMPFieldMetaData) iterator.next();
                  // A CMP field becomes a key field only if the key class has a public field of
                  // the same name. Others are ignored, and key fields keep the order of the CMP
                  // field list.
                  Field field = ClassUtil.getField(primaryKeyClass,
                                                   cmpFieldMetaData.getName());
                  if ((field != null) && 
                      Modifier.isPublic(field.getModifiers())) {
                     primaryKeyFields.add(cmpFieldMetaData);
                  }
               }
            }
            catch (ClassNotFoundException classNotFoundException) {
               String message =
                  RB.getString(this, 
                                "EntityMetaData.PrimaryKeyClassNotFound",
                                primKeyClass);
               throw new DeploymentException(message);
            }

         }
         else {
            // The generated name is stored as the primary key field. The new field is added to the
            // key fields only, not to the CMP field list.
            primkeyField = getUnknownPrimaryKeyFieldName();
            CMPFieldMetaData jrunKey = new CMPFieldMetaData();
            jrunKey.setName(primkeyField);
            jrunKey.init(getBeanClass());
            primaryKeyFields.add(jrunKey);
         }
      }
      else {
         // A named primary key field that is not a declared CMP field fails deployment.
         CMPFieldMetaData cmpFieldMetaData = getCMPField(primkeyField);
         if (cmpFieldMetaData == null) {
            String message =
               RB.getString(this, 
                             "EntityMetaData.PrimaryKeyCMPFieldNotFound",
                             primkeyField);
            throw new DeploymentException(message);
         }
         primaryKeyFields.add(cmpFieldMetaData);
      }
   }

   /**
    * Initializes this EntityMetaData's relationships's related queries.
    * For each relationship where only this bean's role has a CMR field,
    * a related query is computed and added to the queries of this bean.
    *
    * @throws DeploymentException relationship initialization failed
    */
   public void initRelationships() 
      throws DeploymentException 
   {
      Iterator iterator = relationships.iterator();
      while (iterator.hasNext()) {
         EJBRelationMetaData ejbRelationMetaData = 
            (EJBRelationMetaData) iterator.next();

         EJBRelationshipRoleMetaData sourceEJBRelationshipRoleMetaData =
            ejbRelationMetaData.getSourceEJBRelationshipRoleMetaData();
         RelationshipRoleSourceMetaData sourceRelationshipRoleSourceMetaData =
            sourceEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
         String sourceEJBName = sourceRelationshipRoleSourceMetaData.getEJBName();
         CMRFieldMetaData sourceCMRFieldMetaData = 
            sourceEJBRelationshipRoleMetaData.getCMRFieldMetaData();

         EJBRelationshipRoleMetaData sinkEJBRelationshipRoleMetaData =
            ejbRelationMetaData.getSinkEJBRelationshipRoleMetaData();
         RelationshipRoleSourceMetaData sinkRelationshipRoleSourceMetaData =
            sinkEJBRelationshipRoleMetaData.getRelationshipRoleSourceMetaData();
         String sinkEJBName = sinkRelationshipRoleSourceMetaData.getEJBName();
         CMRFieldMetaData sinkCMRFieldMetaData =
            sinkEJBRelationshipRoleMetaData.getCMRFieldMetaData();

         // A query is added only for a relationship where this bean's role alone has a CMR field.
         // The query finds instances of this bean related to a given instance of the other bean,
         // which has no field to navigate back. The same test is repeated below with source and
         // sink swapped.
         if ((sourceCMRFieldMetaData == null) && 
             (sinkCMRFieldMetaData != null) && 
             (getEJBName().equals(sinkEJBName))) {
            QueryMetaData queryMetaData = 
               createRelatedQueryMetaData(sourceEJBName,
                                          sinkCMRFieldMetaData,
                                          sourceEJBRelationshipRoleMetaData.getMultiplicity());
            // The query is appended to this bean's own query list. initQueries() and
            // initEJBQLQueries() cover it only if this method runs before them.
            this.queryMetaData.add(queryMetaData);
         }

         if ((sinkCMRFieldMetaData == null) && 
             (sourceCMRFieldMetaData != null) && 
             (getEJBName().equals(sourceEJBName))) {
            QueryMetaData queryMetaData = 
               createRelatedQueryMetaData(sinkEJBName,
                                          sourceCMRFieldMetaData,
                                          sinkEJBRelationshipRoleMetaData.getMultiplicity());
            this.queryMetaData.add(queryMetaData);
         }
      }
   }

   /**
    * Returns true if every instance of the EJB is always dirty.
    *
    * @return always dirty value
    */
   public boolean isAlwaysDirty() 
   {
      jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
      return jrunEntityMetaData.isAlwaysDirty();
   }

   /**
    * The persistence of the bean is bean managed.
    *
    * @return boolean indicates whether the bean manages its persistence
    *
    */
   public boolean isBeanManaged() 
   {
      return BEAN.equalsIgnoreCase(persistenceType);
   }

   /**
    * Checks if the given field is a CMPField.
    *
    * @param cmpFieldName name of cmp field
    */
   public boolean isCMPField(String cmpFieldName) 
   {
      boolean isCMPField = false;
      Iterator iterator = getCMPFields();
      while (iterator.hasNext()) {
         CMPFieldMetaData cmpFieldMetaData = (CMPFieldMetaData) iterator.next();
         if (cmpFieldMetaData.getFieldName().equals(cmpFieldName)) {
            isCMPField = true;
            break;
         }
      }
      return isCMPField;
   }
   
   /**
    * Checks if the primary key class is of unknown type.
    *
    * @return boolean indicates whether primary key class is unknown
    */
   public boolean isPrimaryKeyClassUnknown()
   {
      // primKeyClass must be set before this is called. "java.lang.Object" is the marker for an
      // unknown primary key class.
      return primKeyClass.equals("java.lang.Object");
   }

   /**
    * Gets whether the bean is the Container Managed Persistence 2.0
    * Persistence type.
    *
    * @return true if bean is CMP 2.0 persistence type
    */
   public boolean isCMP20() 
   {
      // Both version tests require container-managed persistence and compare case-insensitively,
      // so "2.X" also counts as CMP 2.x.
      return isContainerManaged() && CMP_2_VERSION.equalsIgnoreCase(cmpVersion);
   }

   /**
    * Gets whether the bean is the Container Managed Persistence 1.1
    * Persistence type.
    *
    * @return true if bean is CMP 1.1 persistence type
    */
   public boolean isCMP11() 
   {
      return isContainerManaged() && CMP_1_VERSION.equalsIgnoreCase(cmpVersion);
   }
   
   /**
    * The persistence of the bean is container managed.
    *
    * @return boolean indicates whether the container manages the persistence
    *
    */
   public boolean isContainerManaged() 
   {
      // A persistence type other than "Bean" or "Container" makes both isBeanManaged() and
      // isContainerManaged() false.
      return CONTAINER.equalsIgnoreCase(persistenceType);
   }

   /**
    * @return true if bean is an entity
    */
   public boolean isEntity() 
   {
      return true;
   }
   
   /**
    * @return true if bean is message driven
    */
   public boolean isMessageDriven() 
   {
      return false;
   }
                                                                                
   /**
    * @return true if bean is a session
    */
   public boolean isSession() 
   {
      return false;
   }

   /**
    * Returns true if loopback is enabled.
    *
    * @return loopback flag
    */
   public boolean isReentrant() 
   {
      return reentrant;
   }

   /**
    * Gets the Method Interface of EJB method. The interfaces are searched in
    * the order Home, LocalHome, Remote, Local and the first one declaring the
    * method is returned. If the method cannot be found, then a
    * DeploymentException is thrown. 
    *
    * @return the method inferface
    *
    *
    */
   private String lookupMethodInterface(QueryMethodMetaData methodMetaData)
      throws DeploymentException 
   {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

      String methodName = methodMetaData.getMethodName();
      Object[] types = methodMetaData.getMethodParamsMetaData().getMethodParamArray();
      String methodInterface = null;

      // Interfaces are tried in the order Home, LocalHome, Remote, Local. A named interface that
      // cannot be loaded fails deployment at once, while a missing method moves on to the next
      // interface.
      if (getHome() != null) {
         try {
            Class homeInterface = classLoader.loadClass(getHome());
            ClassUtil.findMethod(homeInterface, methodName, types, classLoader);
            methodInterface = "Home";
         }
         catch (ClassNotFoundException classNotFoundException) {
            String message = 
               RB.getString(this, "EntityMetaData.InterfaceNotFound", getHome());
            throw new DeploymentException(message);
         }
         catch (NoSuchMethodException noSuchMethodException) {
         }
      }
                                                                                
      if ((methodInterface == null) && getLocalHome() != null) {
         try {
            Class localHomeInterface = classLoader.loadClass(getLocalHome());
            ClassUtil.findMethod(localHomeInterface, methodName, types, classLoader);
            methodInterface = "LocalHome";
         }
         catch (ClassNotFoundException classNotFoundException) {
            String message = 
               RB.getString(this, "EntityMetaData.InterfaceNotFound",
                             getLocalHome());
            throw new DeploymentException(message);
         }
         catch (NoSuchMethodException noSuchMethodException) {
         }
      }
                                                                                
      if ((methodInterface == null) && getRemote() != null) {
         try {
            Class remoteInterface = classLoader.loadClass(getRemote());
            ClassUtil.findMethod(remoteInterface, methodName, types, classLoader);
            methodInterface = "Remote";
         }
         catch (ClassNotFoundException classNotFoundException) {
            String message = 
               RB.getString(this, "EntityMetaData.InterfaceNotFound",
                             getRemote());
            throw new DeploymentException(message);
         }
         catch (NoSuchMethodException noSuchMethodException) {
         }
      }
                                                                                
      if ((methodInterface == null) && getLocal() != null) {
         try {
            Class localInterface = classLoader.loadClass(getLocal());
            ClassUtil.findMethod(localInterface, methodName, types, classLoader);
            methodInterface = "Local";
         }
         catch (ClassNotFoundException classNotFoundException) {
            String message = 
               RB.getString(this, "EntityMetaData.InterfaceNotFound",
                             getLocal());
            throw new DeploymentException(message);
         }
         catch (NoSuchMethodException noSuchMethodException) {
         }
      }

      if (methodInterface == null) {
         String message =
            RB.getString(this, "EntityMetaData.MethodNotFound",
                          methodName, getEJBName());
         throw new DeploymentException(message);
      }

      return methodInterface;
   }

   /**
    * Set whether every instance of the EJB is always dirty.
    * 
    * @param isAlwaysDirty boolean of always dirty
    */
   public void setAlwaysDirty(boolean isAlwaysDirty) 
   {
      jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
      jrunEntityMetaData.setAlwaysDirty(isAlwaysDirty);
   }
   
   /**
    * Sets the EJBQL driver
    */
   public void setEJBQLDriver(EjbQLDriver ejbqlDriver) 
   {
      this.ejbqlDriver = ejbqlDriver;
   }

   public void setAbstractSchemaName(String abstractSchemaName) 
   {
      this.abstractSchemaName = abstractSchemaName;
   }
    
   /**
    * Sets the CMP version.
    *
    * @param cmpVersion must be equals to "1.x" or "2.x".
    *
    */
   public void setCMPVersion(String cmpVersion) 
   {
      // Values are not checked. Anything other than "1.x" or "2.x" makes both isCMP11() and
      // isCMP20() false.
      this.cmpVersion = cmpVersion;
   }

   /**
    * Sets the Concurrency Control Commit Option on the JRun MetaData.
    * Valid values are "A", "B" or "C".
    *
    * @param commitOption commit Option of bean
    */
   public void setCommitOption(String commitOption) 
   {
      jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = 
         (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
      jrunEntityMetaData.setCommitOption(commitOption);
   }

   /**
    * Sets the JDBCMappingsMetaData.
    *
    * @param jdbcMappingsMetaData mappings of beans
    */
   public void setJDBCMappingsMetaData(JDBCMappingsMetaData jdbcMappingsMetaData) 
   {
      jrun.ejb.metadata.jrun.EntityMetaData jrunEntityMetaData = (jrun.ejb.metadata.jrun.EntityMetaData) getJRunMetaData();
      jrunEntityMetaData.setJDBCMappingsMetaData(jdbcMappingsMetaData);
   }

   /**
    * Sets the type of persistence. It can have the value of "Bean" if the 
    * bean is BMP or "Container" if the bean is CMP. 
    *
    * @param persistenceType must be equals to "Bean" or "Container"
    *
    */
   public void setPersistenceType(String persistenceType) 
   {
      this.persistenceType = persistenceType;
   }

   /**
    * Sets the name of the primary key class. 
    * 
    * @param primKeyClass name of primary key class
    */
   public void setPrimKeyClass(String primKeyClass) 
   {
      this.primKeyClass = primKeyClass;
   }
   
   /**
    * Sets the name of the primary key field. 
    *
    * @param primkeyField the name of the primary key field.
    */
   public void setPrimKeyField(String primkeyField) 
   {
      this.primkeyField = primkeyField;
   }

   /**
    * Loopback is allowed to the given instance.
    *
    * @param reentrant attribute of bean.
    */
   public void setReentrant(boolean reentrant) 
   {
      this.reentrant = reentrant;
   }

   public EjbQLDriver getEjbqlDriver() 
   {
      return ejbqlDriver;
   }

   /**
    * Initializes EJBQL queries.
    */
   public void initEJBQLQueries() 
      throws DeploymentException 
   {
      Iterator queries = getQueries();
      
      // Cleared first so that a repeated call does not keep parsed queries that are no longer
      // defined. The EJBQL driver must have been set before this runs.
      parsedEJBQLQueries.clear();

      try {
         while (queries.hasNext()) {
            QueryMetaData query = (QueryMetaData) queries.next();
            // The driver is given the method name and this metadata, not the EJBQL text.
            EjbQLQuery parsedQuery = ejbqlDriver.parse(this, query.getQueryMethodMetaData().getMethodName());
            
            ejbqlDriver.validate(parsedQuery);
            
            if (Trace.persistence) {
               Trace.trace("EntityMetaData.EJBQL " + query.getEJBQL() + " parsed and validated");
            }
            // Keyed by method name, so two queries with the same method name leave only the last
            // one parsed.
            parsedEJBQLQueries.put(query.getQueryMethodMetaData().getMethodName(), parsedQuery);
         }
      } 
      catch(Exception e) {
         e.printStackTrace();
         throw new DeploymentException(e);
      }
   }
}
