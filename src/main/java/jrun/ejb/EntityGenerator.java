/*
 * Builds, in a StringBuffer, the source of a subclass named JRun plus the bean class's simple
 * name, writes it under the package path of the given directory, and returns that file. Only
 * abstract methods among the public ones that getMethods reports, inherited ones included, get
 * bodies. A getter and a setter count as a pair only when isAbstract finds the partner with
 * exactly matching name, parameter types and return type. The generated class declares no
 * constructor.
 */
package jrun.ejb;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import jrun.ejb.metadata.EntityMetaData;

/**
 * Writes the source of the concrete subclass of an abstract CMP bean class: a public field behind
 * each pair of abstract get and set accessors (the CMP and CMR fields), the generated primary key
 * field when the primary key class is unknown, and a body for every other abstract method (the
 * ejbSelect methods), which has no store to run against and fails.
 */
public class EntityGenerator
{
   public static File generate(EntityMetaData entityMetaData, File directory, String packageName)
      throws IOException
   {
      Class beanClass = entityMetaData.getBeanClass();
      String beanClassName = beanClass.getName();
      // Example: shop.AccountBean gives JRunAccountBean, which extends shop.AccountBean.
      String className = "JRun" + beanClassName.substring(beanClassName.lastIndexOf('.') + 1);

      StringBuffer source = new StringBuffer();
      source.append("package ").append(packageName).append(";\n\n");
      source.append("public class ").append(className).append(" extends ")
         .append(beanClass.getCanonicalName()).append(" {\n");
      // The key is a public Object field named by the metadata.
      if (entityMetaData.isPrimaryKeyClassUnknown()) {
         source.append("   public java.lang.Object ")
            .append(entityMetaData.getUnknownPrimaryKeyFieldName()).append(";\n");
      }

      Method[] methods = beanClass.getMethods();
      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (!Modifier.isAbstract(method.getModifiers())) {
            continue;
         }
         String name = method.getName();
         Class[] parameterTypes = method.getParameterTypes();
         Class returnType = method.getReturnType();
         // The fourth character is lowercased and the rest kept: getFirstName and setFirstName
         // both give firstName.
         String field = name.length() > 3 ? 
            Character.toLowerCase(name.charAt(3)) + name.substring(4) : null;
         source.append("   public ").append(returnType.getCanonicalName()).append(' ')
            .append(name).append('(');
         for (int p = 0; p < parameterTypes.length; p++) {
            source.append(p == 0 ? "" : ", ").append(parameterTypes[p].getCanonicalName())
               .append(" p").append(p);
         }
         source.append(") {\n      ");
         // A getter counts as a field accessor only when an abstract setter with the same suffix
         // takes exactly its return type and returns void. Its field is declared right after the
         // getter's closing brace, so each pair yields one field.
         if (name.startsWith("get") && (parameterTypes.length == 0) && 
             isAbstract(methods, "set" + name.substring(3), new Class[] { returnType }, void.class)) {
            source.append("return ").append(field).append(";\n   }\n   public ")
               .append(returnType.getCanonicalName()).append(' ').append(field).append(";\n");
         }
         else if (name.startsWith("set") && (parameterTypes.length == 1) && 
                  isAbstract(methods, "get" + name.substring(3), new Class[0], parameterTypes[0])) {
            // The setter only assigns; the paired getter already declared the field, so it is not
            // declared twice.
            source.append(field).append(" = p0;\n   }\n");
         }
         else {
            // Any other abstract method, including a getter without a matching setter, compiles
            // but throws an EJBException carrying its name when called.
            source.append("throw new javax.ejb.EJBException(\"").append(name).append("\");\n   }\n");
         }
      }
      source.append("}\n");

      // Example: package a.b under directory d gives d/a/b/JRunX.java; FileWriter replaces any
      // file already there.
      File packageDirectory = new File(directory, packageName.replace('.', File.separatorChar));
      packageDirectory.mkdirs();
      File javaFile = new File(packageDirectory, className + ".java");
      FileWriter writer = new FileWriter(javaFile);
      try {
         writer.write(source.toString());
      }
      finally {
         writer.close();
      }
      return javaFile;
   }

   private static boolean isAbstract(Method[] methods, String name, Class[] parameterTypes,
                                     Class returnType)
   {
      for (int i = 0; i < methods.length; i++) {
         // Parameter types must match in order and count, and the return type must be the
         // identical Class.
         if (methods[i].getName().equals(name) && Modifier.isAbstract(methods[i].getModifiers()) &&
             Arrays.equals(methods[i].getParameterTypes(), parameterTypes) &&
             (methods[i].getReturnType() == returnType)) {
            return true;
         }
      }
      return false;
   }
}
