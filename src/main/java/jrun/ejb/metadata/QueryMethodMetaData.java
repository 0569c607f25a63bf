/*
 * Keeps one query method in two stages: the name, interface and parameter type names come from the
 * descriptor, and the remote and local flags, resolved parameter classes and return class are set
 * later. The parameter names in methodParamsMetaData and the classes in parameterTypes are kept
 * apart, so the classes stay null until a caller sets them.
 */
package jrun.ejb.metadata;

import solberel.xml.XMLMetaData;

/**
 * The method of a query: its name and parameter type names from the descriptor, then the
 * interface, parameter types and return type found at deployment.
 */
public class QueryMethodMetaData extends XMLMetaData
{
   private String methodName;
   private String methodIntf;
   /**
    * Starts as an empty list, so a query-method without a method-params element reads as a method
    * with no parameters rather than null.
    */
   private MethodParamsMetaData methodParamsMetaData = new MethodParamsMetaData();
   private boolean remote;
   private boolean local;
   /**
    * Both resolved classes are transient: after the object is serialized and read back they are
    * null until set again.
    */
   private transient Class[] parameterTypes;
   private transient Class returnType;

   public String getMethodName()
   {
      return methodName;
   }

   public void setMethodName(String methodName)
   {
      this.methodName = methodName;
   }

   public String getMethodIntf()
   {
      return methodIntf;
   }

   public void setMethodIntf(String methodIntf)
   {
      this.methodIntf = methodIntf;
   }

   public MethodParamsMetaData getMethodParamsMetaData()
   {
      return methodParamsMetaData;
   }

   /**
    * The method-params element.
    */
   public void setMethodParams(MethodParamsMetaData methodParamsMetaData)
   {
      this.methodParamsMetaData = methodParamsMetaData;
   }

   public void setRemote(boolean remote)
   {
      this.remote = remote;
   }

   public void setLocal(boolean local)
   {
      this.local = local;
   }

   public Class[] getParameterTypes()
   {
      return parameterTypes;
   }

   public void setParameterTypes(Class[] parameterTypes)
   {
      this.parameterTypes = parameterTypes;
   }

   public Class getReturnType()
   {
      return returnType;
   }

   public void setReturnType(Class returnType)
   {
      this.returnType = returnType;
   }
}
