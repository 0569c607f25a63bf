package jrun.servlet;

import java.util.EventListener;

import javax.servlet.ServletContext;

import jrun.servlet.metadata.WebAppMetaData;
import jrun.servlet.session.Session;

import solberel.logger.Logger;

/**
 * A web application as its parts see it: its context, descriptor, sessions and engine.
 */
public interface WebApplication extends ServletContext {

	public ServletContext getServletContext();

	public WebAppMetaData getWebAppMetaData();

	public Session getSessionService();

	public ServletEngineService getServletEngine();

	/**
	 * Adds a ServletContextListener or HttpSessionListener.
	 */
	public void addListener(EventListener listener);

	public Logger getLogger();
}
