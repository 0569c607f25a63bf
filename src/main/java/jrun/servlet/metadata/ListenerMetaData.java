/*
 * Holds the class name of one listener element; it is null until setListenerClass is called.
 */
package jrun.servlet.metadata;

/**
 * A listener element of web.xml.
 */
public class ListenerMetaData {

	private String listenerClass;

	public String getListenerClass() {
		return listenerClass;
	}

	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}
}
