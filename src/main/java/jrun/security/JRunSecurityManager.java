/*
 * Checks a user's name and credential against the password kept by the user manager, found by name
 * in the shared naming context, and on success maps a new numeric context id to a principal of
 * that name. Role checks fetch the user's roles afresh on each call; closeSecurityContext drops an
 * id's mapping.
 */
package jrun.security;

import java.security.Principal;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import jrun.naming.NamingService;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * Authenticates users against the user manager and answers role checks. Each authentication opens
 * a security context, known by its id, until it is closed.
 */
public class JRunSecurityManager extends ServiceAdapter {

    private Hashtable contexts = new Hashtable();
    /**
     * Ids start at 1 and grow by one per successful login.
     */
    private long nextContextId = 1;

    private JRunUserManager getUserManager() throws NamingException {
        return (JRunUserManager) NamingService.serverContext.lookup("JRunUserManager");
    }

    public Object authenticateSecurityContext(Object user, Object credential) throws LoginException {
        // A Principal gives its name; any other object its String.valueOf form.
        String name = user instanceof Principal ? ((Principal) user).getName() : String.valueOf(user);
        String password;
        try {
            password = getUserManager().getPassword(name);
        } catch (NamingException e) {
            throw new LoginException(e.toString());
        }
        // No stored password (an unknown user) or a null credential fails as a wrong one does.
        if (password == null || credential == null || !password.equals(credential.toString()))
            throw new FailedLoginException(RB.getString(this, "JRunSecurityManager.failed", name));
        Object contextId;
        // Taking the id under the lock keeps two concurrent logins from sharing one.
        synchronized (this) {
            contextId = new Long(nextContextId++);
        }
        contexts.put(contextId, new SimplePrincipal(name));
        return contextId;
    }

    /**
     * True when the user holds one of the roles.
     */
    public boolean isPrincipalInRole(Principal user, Collection roleNames, Object context) {
        if (user == null)
            return false;
        try {
            // A lookup failure is logged and the check answers false.
            Collection roles = getUserManager().getRoles(user.getName());
            for (Iterator i = roleNames.iterator(); i.hasNext();) {
                if (roles.contains(i.next()))
                    return true;
            }
        } catch (NamingException e) {
            getLogger().logError(e);
        }
        return false;
    }

    public void closeSecurityContext(Object contextId) {
        if (contextId != null)
            contexts.remove(contextId);
    }
}
