/*
 * Holds one web-resource-collection: its name, its URL patterns and its HTTP methods, each list in
 * insertion order.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A web-resource-collection element of web.xml.
 */
public class WebResourceCollectionMetaData {

	private String webResourceName;
	private List urlPatterns = new ArrayList();
	private List httpMethods = new ArrayList();

	public String getWebResourceName() {
		return webResourceName;
	}

	public void setWebResourceName(String webResourceName) {
		this.webResourceName = webResourceName;
	}

	public void addUrlPattern(String urlPattern) {
		urlPatterns.add(urlPattern);
	}

	/**
	 * Unlike getHttpMethods, which hands out an iterator, this returns the list itself, so changes
	 * made through it are stored here.
	 */
	public List getUrlPatterns() {
		return urlPatterns;
	}

	public void addHttpMethod(String httpMethod) {
		httpMethods.add(httpMethod);
	}

	public Iterator getHttpMethods() {
		return httpMethods.iterator();
	}
}
