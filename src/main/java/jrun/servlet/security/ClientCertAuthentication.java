/*
 * Logs a user in from the client's SSL certificate: the CN of the first certificate's subject is
 * the user name, and the password the user manager keeps for that name is passed to
 * AuthUtil.login. A logged-in user is then checked against the roles, with a 403 when
 * unauthorized; no certificate, no CN, an unknown user or a failed login gives a 401. Any
 * exception is logged and, like every failure, returns false.
 */
package jrun.servlet.security;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Client certificate authentication: the common name (CN) of the certificate the client showed
 * over SSL is the user's name.
 */
public class ClientCertAuthentication
{
    public static boolean authenticate(WebAppSecurity appSecurity,
                                       HttpServletRequest request,
                                       HttpServletResponse response,
                                       Collection roles)
    {
        try {
            X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
            String username = null;
            if (certs != null && certs.length > 0) {
                Iterator rdns = new LdapName(certs[0].getSubjectX500Principal().getName()).getRdns().iterator();
                while (rdns.hasNext()) {
                    Rdn rdn = (Rdn) rdns.next();
                    // When the subject has several CN parts, the loop keeps the last one in the
                    // order getRdns lists them.
                    if ("CN".equalsIgnoreCase(rdn.getType()))
                        username = rdn.getValue().toString();
                }
            }
            String password = username == null ? null : AuthUtil.getPassword(username);
            AuthenticatedPrincipal user = password == null ? null :
                AuthUtil.login(appSecurity, username, password, request.getSession());
            if (user != null)
                return AuthUtil.authorize(appSecurity, user, roles, response);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (Exception e) {
            appSecurity.getLogger().logError(e);
        }
        return false;
    }
}
