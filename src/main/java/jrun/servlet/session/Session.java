package jrun.servlet.session;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The sessions of one web application, found by the id a request carries in its JSESSIONID cookie
 * or in a ";jsessionid=" of its URL. A timer ends the sessions that were idle too long.
 */
public class Session extends TimerTask {

	private static final Timer timer = new Timer(true);
	private static final SecureRandom random = new SecureRandom();

	private final Hashtable sessions = new Hashtable();
	private final ServletContext context;
	private final String cookiePath;
	private final List listeners;

	/**
	 * @param listeners the web application's listeners; its HttpSessionListeners are told of
	 *        each session created and ended
	 */
	public Session(ServletContext context, String contextPath, List listeners) {
		this.context = context;
		this.cookiePath = contextPath.length() == 0 ? "/" : contextPath;
		this.listeners = listeners;
		timer.schedule(this, 1000, 1000);
	}

	public HttpSession findSession(String id) {
		JRunSession session = (JRunSession) sessions.get(id);
		if (session != null && !session.isSessionValid()) {
			session.invalidate();
			session = null;
		}
		if (session != null)
			session.access();
		return session;
	}

	/**
	 * A new session under a new id; the id a request asked for is not taken over.
	 */
	public HttpSession createSession(String requestedId) {
		JRunSession session = new JRunSession(Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()), this);
		sessions.put(session.getId(), session);
		tell(session, true);
		return session;
	}

	public Cookie getCookie(String id) {
		Cookie cookie = new Cookie("JSESSIONID", id);
		cookie.setPath(cookiePath);
		return cookie;
	}

	public String getUrlSessionID(HttpServletRequest request) {
		String uri = request.getRequestURI();
		int i = uri.indexOf(";jsessionid=");
		if (i < 0)
			return null;
		int end = uri.indexOf(';', i + 12);
		return uri.substring(i + 12, end < 0 ? uri.length() : end);
	}

	public String getCookieSessionID(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if ("JSESSIONID".equals(cookies[i].getName()))
				return cookies[i].getValue();
		}
		return null;
	}

	ServletContext getServletContext() {
		return context;
	}

	void remove(JRunSession session) {
		if (sessions.remove(session.getId()) != null)
			tell(session, false);
	}

	private void tell(JRunSession session, boolean created) {
		HttpSessionEvent event = new HttpSessionEvent(session);
		for (int i = 0; i < listeners.size(); i++) {
			if (!(listeners.get(i) instanceof HttpSessionListener))
				continue;
			HttpSessionListener listener = (HttpSessionListener) listeners.get(i);
			if (created)
				listener.sessionCreated(event);
			else
				listener.sessionDestroyed(event);
		}
	}

	/**
	 * Ends the sessions that timed out.
	 */
	public void run() {
		for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
			JRunSession session = (JRunSession) e.nextElement();
			if (!session.isSessionValid())
				session.invalidate();
		}
	}
}
