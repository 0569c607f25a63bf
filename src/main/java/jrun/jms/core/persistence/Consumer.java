/*
 * Holds a durable consumer's name and its topic name as a serializable value; the constructor and
 * setters store any string, null included, unchecked.
 */
package jrun.jms.core.persistence;

import java.io.Serializable;

/**
 * Class to represent a durable consumer
 */
class Consumer implements Serializable {

  public Consumer(String strName, String strTopicName) {
    m_strName = strName;
    m_strTopicName = strTopicName;
  }

  public String getName() {return m_strName;}
  public void setName(String name) {m_strName=name;}

  public String getTopicName() {return m_strTopicName;}
  public void setTopicName(String name) {m_strTopicName=name;}


  private String m_strName;
  private String m_strTopicName;

}
