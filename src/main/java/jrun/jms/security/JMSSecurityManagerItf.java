package jrun.jms.security;

import javax.jms.JMSSecurityException;

/**
 * JMSSecurityManagerItf - The security manager is used to authenticate requests
 * from clients.
 */
public interface JMSSecurityManagerItf extends JMSSecurityManagerMBean {

  /**
   * authenticate determines if the user is valid
   *
   * @param name
   * @param password
   */
  public void authenticate(String name, String password) throws JMSSecurityException;


}
