/*
 * Holds the management object name of the JMS security service and the names for looking up the
 * JRun security and user managers, in service-qualified and local forms.
 */
package jrun.jms.security;

import solberel.kernel.ServiceMBean;

/**
 * JMSSecurityManagerMBean
 */
public interface JMSSecurityManagerMBean extends ServiceMBean {

  public static final String  OBJECT_NAME = ":service=JMSSecurityManager";
  public static final String  JRUN_SECURITY_MANAGER = "service/JRunSecurityManager";
  public static final String  JRUN_USER_MANAGER = "service/JRunUserManager";
  public static final String  LOCAL_JRUN_USER_MANAGER = "JRunUserManager";
  public static final String  LOCAL_JRUN_SECURITY_MANAGER = "JRunSecurityManager";
}
