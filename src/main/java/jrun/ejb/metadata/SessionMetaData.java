/*
 * Describes a session bean, adding only the session type to the client-invokable bean data. init
 * runs the base class setup and then loads the bean class.
 */
package jrun.ejb.metadata;

import jrun.deployment.DeploymentException;

/**
 * A session bean: session-type is Stateless or Stateful.
 */
public class SessionMetaData extends ClientInvokableMetaData {

    private String sessionType;

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public boolean isStateless() {
        // Compares without case, and a missing or other value yields false, so the bean is handled
        // as stateful.
        return "Stateless".equalsIgnoreCase(sessionType);
    }

    public boolean isSession() {
        return true;
    }

    public boolean isEntity() {
        return false;
    }

    public void init() throws DeploymentException {
        // The base init runs first, so its setup is in place before initBeanClass.
        super.init();
        initBeanClass();
    }
}
