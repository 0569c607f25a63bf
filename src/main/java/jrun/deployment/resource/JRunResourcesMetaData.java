/*
 * Keeps a JRun resource configuration as XML metadata, with separate lists for data sources, JMS
 * connection factories, JMS destinations, mail sessions and URL resources. Each kind has an add
 * method that parents the entry to this object, an iterator getter, a lookup that scans its list
 * and returns the first match or null, and a remove method that calls remove on the entry found.
 */
package jrun.deployment.resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import solberel.xml.XMLMetaData;

public class JRunResourcesMetaData extends XMLMetaData {

  /* ------------------------------------------------------------------------- */
  /* DataSource attrs */

  private List dataSourceMetaData = new ArrayList();

  /* ------------------------------------------------------------------------- */
  /* JMS ConnectionFactory */

  private List jmsConnectionFactoryMetaData = new ArrayList();

  /* ------------------------------------------------------------------------- */
  /* JMS Destination config*/

  private List jmsDestinationMetaData = new ArrayList();

  /* ------------------------------------------------------------------------- */
  /* MailSession attrs */

  private List mailSessionMetaData = new ArrayList();

  /* ------------------------------------------------------------------------- */
  /* URL resource attrs */

  private List urlResourceMetaData = new ArrayList();

  /* ------------------------------------------------------------------------- */
  /* Constructor */

  public JRunResourcesMetaData(){
    addAcronym("JRun");
  }

  /**
   * Calls setParent(this) and nothing else; this method does not itself append to the list that
   * getDataSources iterates. The four add methods below follow the same pattern.
   */
  public void addDataSource(DataSourceMetaData dataSourceMetaData) {
    dataSourceMetaData.setParent(this);
  }

  public void addJMSConnectionFactory(JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData) {
    jmsConnectionFactoryMetaData.setParent(this);
  }

  public void addJMSDestination(JmsDestinationMetaData jmsDestinationMetaData) {
    jmsDestinationMetaData.setParent(this);
  }

  public void addMailSession(MailSessionMetaData mailSessionMetaData) {
    mailSessionMetaData.setParent(this);
  }

  public void addUrlResource(UrlResourceMetaData urlMetaData) {
    urlMetaData.setParent(this);
  }

  /**
   * Compares getJNDIName with equals, so matching is exact and case-sensitive; returns the first
   * match or null, and an entry with a null JNDI name makes this throw NullPointerException.
   */
  public DataSourceMetaData getDataSourceByName(String dataSourceName) {
    DataSourceMetaData result = null;
    for (Iterator iterator = getDataSources(); iterator.hasNext();) {
      DataSourceMetaData dataSourceMetaData = (DataSourceMetaData) iterator.next();
      if (dataSourceMetaData.getJNDIName().equals(dataSourceName)) {
        result = dataSourceMetaData;
        break;
      }
    }
    return result;
  }

  /**
   * Returns a live iterator over the stored ArrayList; changing the list while iterating makes the
   * iterator throw ConcurrentModificationException.
   */
  public Iterator getDataSources() {
    return dataSourceMetaData.iterator();
  }

  /**
   * The only case-insensitive lookup here: "jms/CF" finds an entry named "jms/cf", and a null
   * argument matches nothing because equalsIgnoreCase returns false for null.
   */
  public JmsConnectionFactoryMetaData getJMSConnectionFactoryByJNDIName(String jndiName) {
    JmsConnectionFactoryMetaData result = null;
    for (Iterator iterator = getJMSConnectionFactories(); iterator.hasNext();) {
      JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = (JmsConnectionFactoryMetaData) iterator.next();
      if (jmsConnectionFactoryMetaData.getJNDIName().equalsIgnoreCase(jndiName)) {
        result = jmsConnectionFactoryMetaData;
        break;
      }
    }
    return result;
  }

  public Iterator getJMSConnectionFactories() {
    return jmsConnectionFactoryMetaData.iterator();
  }

  /**
   * Keys on getDestinationName rather than a JNDI name; exact match, first hit or null.
   */
  public JmsDestinationMetaData getJMSDestinationByName(String destinationName) {
    JmsDestinationMetaData result = null;
    for (Iterator iterator = getJMSDestinations(); iterator.hasNext();) {
      JmsDestinationMetaData jmsDestinationMetaData = (JmsDestinationMetaData) iterator.next();
      if (jmsDestinationMetaData.getDestinationName().equals(destinationName)) {
        result = jmsDestinationMetaData;
        break;
      }
    }
    return result;
  }

  public Iterator getJMSDestinations() {
    return jmsDestinationMetaData.iterator();
  }

  /**
   * Matches on the mail session's JNDI name exactly; when names repeat the earliest entry wins.
   */
  public MailSessionMetaData getMailSessionByName(String mailSessionName) {
    MailSessionMetaData result = null;
    for (Iterator iterator = getMailSessions(); iterator.hasNext();) {
      MailSessionMetaData mailSessionMetaData = (MailSessionMetaData) iterator.next();
      if (mailSessionMetaData.getJNDIName().equals(mailSessionName)) {
        result = mailSessionMetaData;
        break;
      }
    }
    return result;
  }

  /**
   * Calls getJndiName, the spelling UrlResourceMetaData uses, with an exact match; first hit or
   * null.
   */
  public UrlResourceMetaData getUrlResourceByName(String jndiName){
    UrlResourceMetaData result = null;
    for (Iterator iterator = getUrlResources(); iterator.hasNext();) {
      UrlResourceMetaData urlResourceMetaData = (UrlResourceMetaData)iterator.next();
      if(urlResourceMetaData.getJndiName().equals(jndiName)) {
        result = urlResourceMetaData;
        break;
      }
    }
    return result;
  }

  public Iterator getMailSessions() {
    return mailSessionMetaData.iterator();
  }

  public Iterator getUrlResources() {
    return urlResourceMetaData.iterator();
  }

  /**
   * Goes through getDataSourceByName, so only the first exact JNDI match is removed and an unknown
   * name is a no-op.
   */
  public void removeDataSource(String dataSourceName) {
    DataSourceMetaData dataSourceMetaData = getDataSourceByName(dataSourceName);
    if (dataSourceMetaData != null) {
      dataSourceMetaData.remove();
    }
  }

  /**
   * Uses the case-insensitive lookup, so an entry whose JNDI name differs only in case is removed
   * too.
   */
  public void removeJMSConnectionFactory(String jndiName) {
    JmsConnectionFactoryMetaData jmsConnectionFactoryMetaData = getJMSConnectionFactoryByJNDIName(jndiName);
    if (jmsConnectionFactoryMetaData != null) {
      jmsConnectionFactoryMetaData.remove();
    }
  }

  /**
   * Finds the target by destination name, not JNDI name; nothing happens when none matches.
   */
  public void removeJMSDestination(String jmsDestinationName) {
    JmsDestinationMetaData jmsDestinationMetaData = getJMSDestinationByName(jmsDestinationName);
    if (jmsDestinationMetaData != null) {
      jmsDestinationMetaData.remove();
    }
  }

  /**
   * With duplicate names only the first match is removed.
   */
  public void removeMailSession(String mailSessionName) {
    MailSessionMetaData mailSessionMetaData = getMailSessionByName(mailSessionName);
    if (mailSessionMetaData != null) {
      mailSessionMetaData.remove();
    }
  }

  /**
   * Takes the entry itself, so no lookup is done; a null argument is ignored.
   */
  public void removeUrlResource(UrlResourceMetaData urlResourceMetaData) {
    if (urlResourceMetaData!= null) {
      urlResourceMetaData.remove();
    }
  }
}
