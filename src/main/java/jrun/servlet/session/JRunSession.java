/*
 * Holds the state of one session id for a Session manager: attributes live in a Hashtable, and
 * validity combines the valid flag with an idle check against the last access. The manager calls
 * access on each successful lookup, which refreshes the idle clock and clears isNew. invalidate
 * marks the session dead, has the manager drop it and tell its listeners when it was still
 * registered, and only then clears the attributes.
 */
package jrun.servlet.session;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A session of a web application.
 */
public class JRunSession implements HttpSession {

	private final String id;
	private final Session manager;
	private final long creationTime = System.currentTimeMillis();
	private long lastAccessedTime = creationTime;
	/**
	 * In seconds: 1800 is 30 minutes; a negative value never times out.
	 */
	private int maxInactiveInterval = 1800;
	private final Hashtable attributes = new Hashtable();
	private boolean valid = true;
	private boolean isNew = true;

	JRunSession(String id, Session manager) {
		this.id = id;
		this.manager = manager;
	}

	/**
	 * False once invalidated or idle for longer than its maximum inactive interval.
	 */
	public boolean isSessionValid() {
		// 1000L makes the product a long, so a large interval such as Integer.MAX_VALUE cannot
		// overflow int into a negative limit.
		return valid && (maxInactiveInterval < 0
				|| System.currentTimeMillis() - lastAccessedTime <= maxInactiveInterval * 1000L);
	}

	void access() {
		lastAccessedTime = System.currentTimeMillis();
		isNew = false;
	}

	public String getId() {
		return id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public ServletContext getServletContext() {
		return manager.getServletContext();
	}

	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public String[] getValueNames() {
		return (String[]) attributes.keySet().toArray(new String[0]);
	}

	public void setAttribute(String name, Object value) {
		// A null value removes the name, since Hashtable rejects null values.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	/**
	 * The listeners are told before the attributes go.
	 */
	public void invalidate() {
		// Cleared first, so isSessionValid is already false while the listeners run.
		valid = false;
		manager.remove(this);
		attributes.clear();
	}

	public boolean isNew() {
		return isNew;
	}
}
