package jrun.jms.security;

import javax.jms.JMSSecurityException;
import javax.naming.Context;
import javax.naming.NamingException;

import jrun.naming.NamingService;
import jrun.security.JRunSecurityManager;
import jrun.security.JRunUserManager;

import solberel.kernel.ServiceAdapter;
import solberel.logger.LoggerService;
import solberel.util.RB;

/**
 * JMSSecurityManager is a component that provides authentication for JRun's JMS.  It uses the
 * JRunSecurityManager to validate users.
 */
public class JMSSecurityManager extends ServiceAdapter implements JMSSecurityManagerItf {

    /**
     * Set by start; instance() hands it out only while its status equals 3.
     */
    public static JMSSecurityManager m_instance = null;

    /**
     * authenticate uses the JRunSecurityManager to determine if the user is valid
     *
     * @param name
     * @param password
     */
    public void authenticate(String name, String password) throws JMSSecurityException {
        JRunSecurityManager _sm = null;
        _sm = getSecurityManager();

        // The lookup result is used inside the try, so a null security manager also ends as a
        // JMSSecurityException.
        try {
            _sm.authenticateSecurityContext(name, password);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Only the cause's message and the user name are kept; the original exception is not
            // chained.
            throw new JMSSecurityException(RB.getString(this, "jms.security.FailedToAuthenticateUser", name, ex.getLocalizedMessage()));
        }
    }

    /**
     * start
     *
     * @throws Exception
     */
    public void start() throws Exception {
        // Assigned before super.start(), so the field is visible while starting; instance() still
        // gates on status.
        m_instance = this;
        super.start();
    }

    /**
     * This method is used to return the instance of the service.  If the service has not been created or the service
     * is not available then it returns null.
     *
     * @return the service instance, or null
     */
    public static JMSSecurityManagerItf instance() {
        JMSSecurityManagerItf _inst = null;
        // Only an instance whose status is exactly 3 is returned; otherwise an error is logged and
        // callers get null.
        if (m_instance != null && m_instance.status == 3 && m_instance.status < 5)
            _inst = m_instance;
        else {
            LoggerService.createDefaultLogger().logError(
                    RB.getString(JMSSecurityManager.class, "jms.security.JmsSecurityServiceNotAvailable"));
        }
        return _inst;
    }

    /**
     * This method uses the naming service to retrieve the UserManager.
     *
     * @return the user manager, or null if the lookup fails
     */
    private JRunUserManager getUserManager() {
        JRunUserManager _um = null;
        try {
            // Looked up by local name; a NamingException yields null, while a wrongly typed
            // binding throws ClassCastException.
            Context _ctx = NamingService.serverContext;
            _um = (JRunUserManager) _ctx.lookup(LOCAL_JRUN_USER_MANAGER);
        }
        catch (NamingException ne) {
            _um = null;
        }
        return _um;
    }

    /**
     * This method uses the naming service to retrieve the SecurityManager.
     *
     * @return the security manager, or null if the lookup fails
     */
    private JRunSecurityManager getSecurityManager() {
        JRunSecurityManager _sm = null;
        try {
            Context _ctx = NamingService.serverContext;
            // Same lookup rules as getUserManager: a NamingException becomes null for the caller.
            _sm = (JRunSecurityManager) _ctx.lookup(LOCAL_JRUN_SECURITY_MANAGER);
        }
        catch (NamingException ne) {
            _sm = null;
        }
        return _sm;
    }

}
